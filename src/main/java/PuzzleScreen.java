/*
 * Runs a picture-logic grid puzzle on a MIDP canvas as one state machine keyed by screenState:
 * paintScreen draws the current state, onKey routes key presses, and tick advances timers and
 * deferred loads. Grids are read from resource streams, row and column clues are derived as the
 * lengths of runs of filled cells, and the player's marks live in qMatrix, which is checked
 * against solution after every change. Slow work uses a handshake: a request clears loadingShown
 * and picks a loading state, the next paint draws the loading text and sets the flag, and only
 * then does tick do the load. Per-level progress, hint counts and every board's cells are kept in
 * one record store that is rewritten whole on each save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PuzzleScreen extends Renderer {
	public boolean loaded;
	/**
	 * Selects what paintScreen, onKey and tick do: 0 splash, 2/10/12/23/24 deferred loads, 4 main
	 * menu, 5 options, 6 credits, 7 help text, 8 exit confirm, 9 language choice, 13 game, 14
	 * solved picture, 15 level preview, 16 first menu, 18 page cover, 19 congratulations, 20 reset
	 * confirm, 21 tutorial offer, 22 help options.
	 */
	public int screenState;
	/**
	 * Selection shared by every menu; most transitions reset it to 0, and in state 9 it becomes
	 * the language index.
	 */
	public int menuIndex;
	/**
	 * Set by drawCommand from the drawn item array, so key navigation bounds follow whatever menu
	 * was painted last.
	 */
	public int itemCount;
	/**
	 * Index into progress, hints and matrixSizes; -1 while the tutorial grid is open.
	 */
	public int currentGridIndex = 0;
	public int page = 0; // current page of levels (0..2)
	public boolean showClues = true;
	public boolean tipShowing = false;
	public int tipIndex = 0; // the tip shown in the banner
	public int bannerX;
	public boolean tutorialFromHelp;
	/**
	 * Which clue panel slides in when clues are hidden: 0 none, 1 the row clues at the left, 2 the
	 * column clues at the top.
	 */
	public byte clueMode = 0;
	public Image[] tileSets;
	public Image tileSet;
	public Image logo;
	public Image[] softkey;
	public Image rightArrow;
	public Image bar;
	public Image[] levelpic;
	public Image arrow;
	public Image stamp;
	public Image triangleScroll;
	public Image lockedLevelpic;
	public Image bar2;
	public Image sideBar;
	public Image pointer;
	public Image upbar;
	/**
	 * Page opened by the last solve, or -1; set by updatePagePercent(true) and cleared by
	 * initLevel.
	 */
	public int unlockedPage = -1;
	public boolean gameMenuOpen = false;
	/**
	 * Grid saved with the in-game save item, or -1; the main menu's first item jumps to its page
	 * and index.
	 */
	public int lastGridIndex;
	public boolean pageComplete = false;

	//Board field
	public byte[][] solution;
	/**
	 * Read as unsigned bytes in loadGridIndex; the largest size in matrixSizes is 24, which fits a
	 * byte.
	 */
	public byte matrixCols;
	public byte matrixRows;
	/**
	 * Player marks indexed [column][row]; values are the cell codes described above isFilled.
	 */
	public byte[][] qMatrix;
	/**
	 * One array per row holding its run lengths in left-to-right order; empty for a row with no
	 * filled cells.
	 */
	public byte[][] rowClues;
	public byte[][] colClues;
	public int clueAreaHeight;
	public int clueAreaWidth;
	/**
	 * Per-line check result from checkLines: 0 undecided, 1 matches its clues, 2 wrong; drawBoard
	 * turns these into coloured bars.
	 */
	public byte[] highlightedCols;
	public byte[] highlightedRows;
	/**
	 * Slide offset shared by the clue panels and the tip banner; set to the panel size, then
	 * reduced by 10 each frame down to 0.
	 */
	public int topPosition = 0;
	/**
	 * Set to 6 after a cell changes and counted down in drawOverlay; drawBoard picks the animation
	 * row of the tile set from it.
	 */
	public int shakeTimer = 0;
	/**
	 * Reveal animation counters, started at cols + 2 and rows + 2 in initLevel and decremented
	 * once per drawBoard.
	 */
	public int realMx;
	public int realMy;
	/**
	 * Line counts from the previous checkLines, used to play feedback only when the number of
	 * correct or wrong lines grows.
	 */
	public int lastCorrectCount = 0;
	public int lastWrongCount = 0;
	public boolean tutorialRunning = false;
	public int tutorialStep = 0;
	/**
	 * Allows one cursor move or mark per drawn frame; handleGameKey clears it and drawBoard sets
	 * it again.
	 */
	public boolean inputReady = true;
	/**
	 * Two dimensions per level, in level order; their products give each level's cell count and
	 * its offset inside complete.
	 */
	public static final int[] matrixSizes = {3, 5, 5, 5, 6, 9, 7, 13, 7, 5, 9, 10, 8, 9, 7, 10, 5, 8, 12, 7, 8, 5, 13, 9, 13,
			10, 17, 20, 6, 7, 7, 13, 9, 12, 14, 7, 9, 6, 9, 11, 10, 10, 16, 7, 12, 12, 9, 9, 9, 13, 12, 11, 7, 16, 10,
			14, 16, 16, 12, 9, 11, 11, 20, 8, 15, 9, 17, 12, 16, 16, 11, 11, 14, 15, 14, 16, 12, 10, 12, 17, 16, 13, 16,
			15, 12, 20, 8, 22, 16, 20, 15, 20, 9, 15, 16, 16, 17, 10, 16, 16, 12, 15, 7, 23, 16, 24, 20, 18, 24, 24, 11,
			23, 10, 21, 16, 18, 14, 19, 24, 23};
	/**
	 * 120 entries give 60 levels.
	 */
	public static int num_levels = matrixSizes.length >> 1;
	/**
	 * 60 levels over three pages gives 20 levels per page.
	 */
	public static int levels_per_page = num_levels / 3;
	public byte[] progress = new byte[num_levels]; // 0 = not started, 1 = solved, 2 = saved in progress
	/**
	 * Star-key uses per level, 0 to 3; randomizeBoard resets it outside the tutorial.
	 */
	public byte[] hints = new byte[num_levels];
	/**
	 * Cells of every level laid end to end in level order, so one level's cells start at
	 * cellOffset(level); this is the saved board record.
	 */
	public byte[] complete;
	public int totalLen;
	/**
	 * Position of the scrolling tutorial text; scrollTutorialText moves px1 left each tick.
	 */
	public int px1;
	public int py1;
	/**
	 * Screen height above the left softkey image, recomputed by updateSize.
	 */
	public int bh;
	/**
	 * Integer percentage of solved levels on each page, recomputed from progress by
	 * updatePagePercent.
	 */
	public byte[] pagePercent = new byte[3];
	/**
	 * Grid that state 24 starts through initLevel; -1 means the tutorial.
	 */
	public int next_start = -1;
	/**
	 * Cell size in pixels chosen by initLevel; it must be one of 5, 6, 7, 9, 11 or 13 to have a
	 * matching tile set.
	 */
	public int noBoxSize = 5;
	public int mx = 0;
	public int prevX;
	public int my = 0;
	public int prevY;
	public int boardX;
	public int boardY;
	public int originX;
	public int originY;
	public boolean mustUpdate = true;
	/**
	 * Off-screen image the board is drawn into; drawGame copies it to the screen each frame.
	 */
	public Image backBuffer;
	public Graphics backGraphics;

	/**
	 * Lines for the credits roll; a leading '^' marks a heading drawn with a highlight bar, and
	 * entry 1 is rewritten with the version on each draw.
	 */
	public static final String[] aboutTxt = {
		"^Pixudoku", "ver. ", "\u00a9  2005", "Acme Mobile", " ", "^Published by", "Acme Mobile", " ",
		"^Co-developed with", "Northwind Games", " ", "^Producer", "Alex Carter", " ",
		"^Programming", "Sam Porter", "Chris Dalton", " ", "^Graphics", "Robin Hale", " ",
		"^Music and SFX", "Jamie Reed", " ", "^Special Thanks", " ", "^Originator", "Pat Collins", " ",
		"^Grids design", "Kim Ellis", "Dana Moss", " "
	};

	/**
	 * Scroll offset of the credits roll, raised by scrollCredits each tick.
	 */
	public int aboutY;
	public byte helpIndex;
	/**
	 * Vertical scroll of the help text; 0 is the top and it only goes negative, in steps of 5.
	 */
	public int helpYPos;
	public boolean helpOverflow;
	/**
	 * Guard that makes the paragraph wrapper return at once if it is entered while already
	 * running.
	 */
	private boolean paginating;
	public boolean hasMore;
	private String helpText;
	public boolean languageChosen;
	/**
	 * Grid that state 23 loads for the level preview.
	 */
	public int pendingGridIndex;

	public PuzzleScreen(GameScreen thescreen, boolean askLanguage) {
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		aboutY = 0;
		helpIndex = 0;
		helpYPos = 0;
		helpOverflow = false;
		paginating = false;
		hasMore = false;
		languageChosen = false;
		pendingGridIndex = 0;
		// Inherited flag read by updateSplash and skipSplash to decide whether the language choice
		// comes before the main menu.
		this.askLanguage = askLanguage;

		loaded = false;
		loadingShown = false;
		resources = new ResourceTable();
		// Resource ids are indexes into ResourceTable; these images are loaded here because the
		// splash, first menu and softkeys are drawn before loadMe runs.
		fontImage = resources.loadImage((byte) 3);
		digitImage = resources.loadImage((byte) 13);
		arrow = resources.loadImage((byte) 30);
		softkey = new Image[2];
		softkey[0] = resources.loadImage((byte) 23);
		softkey[1] = resources.loadImage((byte) 24);
		rightArrow = resources.loadImage((byte) 12);
		triangleScroll = resources.loadImage((byte) 22);

		screen = thescreen;
		System.gc();

		// Ids of the four splash images shown in order by drawSplash.
		splashImageIds[0] = 2;
		splashImageIds[1] = 25;
		splashImageIds[2] = 9;
		splashImageIds[3] = 29;
		splashImages = new Image[4];
		for (int k = 0; k < splashImages.length; k++)
			splashImages[k] = resources.loadImage(splashImageIds[k]);

		firstMenuImages = new Image[3];
		firstMenuImages[0] = resources.loadImage((byte) 26);
		firstMenuImages[1] = resources.loadImage((byte) 27);
		firstMenuImages[2] = resources.loadImage((byte) 28);

		splashIndex = 0;
		// The first screen shown is the first menu; its confirm leads to the splash sequence.
		screenState = 16;
		// Needs softkey already loaded, since it reads the softkey height for bh.
		updateSize(thescreen);
		// Tutorial text starts just off the right edge and py1 puts it 32 pixels above the softkey
		// area.
		px1 = width;
		py1 = bh - 32;
		totalLen = 0;
		// complete must be sized before loadProgress, which reads exactly totalLen bytes into it.
		for (int i = 0; i < matrixSizes.length; i += 2)
			totalLen += matrixSizes[i] * matrixSizes[i + 1];

		//clean grid
		complete = new byte[totalLen];

		// On a successful load only the page percentages remain to be derived; the zeroing below
		// is for a missing or unreadable store.
		if (loadProgress()) {
			updatePagePercent(false);
			return;
		}
		for (int i = 0; i < num_levels; i++) {
			progress[i] = 0;
			hints[i] = 0;
		}
		pagePercent[0] = 0;
		pagePercent[1] = 0;
		pagePercent[2] = 0;
		for (int i = 0; i < totalLen; i++)
			complete[i] = 0;
		lastGridIndex = -1;
	}

	// Recomputes the solved percentage of each page; optionally flags newly unlocked pages.
	private void updatePagePercent(boolean flagUnlocks) {
		// Example: with 20 levels per page and 9 solved, the page shows 9 * 100 / 20 = 45; the
		// 10th solve makes it 50 and, when flagging, unlocks the next page.
		for (int j = 0; j < 3; j++) {
			int _t = 0;
			for (int i = 0; i < levels_per_page; i++)
				if (progress[i + levels_per_page * j] == 1)
					_t++;
			byte old_remainder = pagePercent[j];
			pagePercent[j] = (byte) (_t * 100 / levels_per_page);
			if (flagUnlocks) {
				// Crossing 50% on page j opens page j + 1. unlockedPage can become 3 when the
				// last page crosses 50%; drawCongrats then shows no unlock text, since there is no
				// fourth page.
				if (pagePercent[j] > 49 && old_remainder < 50) {
					unlockedPage = j + 1;
				} else if (pagePercent[j] > 99 && old_remainder < 100)
					pageComplete = true;
			}
		}
	}

	/**
	 * Turns every untouched cell into a marked-empty cell, so the saved board and later previews
	 * show only the solution's filled cells.
	 */
	private void markSolved(int level) {
		for (int i = 0; i < matrixRows; i++) {
			for (int j = 0; j < matrixCols; j++) {
				if (isEmptyCell(qMatrix[j][i]))
					qMatrix[j][i] = 1;
			}
		}
		// The board is saved before the page percentages change; only progress, hints and cells
		// are stored, so the order does not affect the record.
		progress[level] = 1;
		lastGridIndex = -1;
		saveProgress();
		updatePagePercent(true);
	}

	/**
	 * Header record: an int lastGridIndex, then one byte of progress and one byte of hints per
	 * level (4 + 60 * 2 = 124 bytes). Board record: totalLen cell bytes. Any failure returns
	 * false, and the constructor then zeroes all progress, including fields this method had
	 * already overwritten.
	 */
	private boolean loadProgress() {
		// Opening with create set to false throws when no store exists, which lands in the outer
		// catch and returns false.
		boolean ok;
		try {
			RecordStore r = RecordStore.openRecordStore("pixudoku", false);

			// saveProgress always deletes the store and then adds exactly two records. So the
			// header is the next-to-last id and the board data is the last one (ids 1 and 2, next
			// id 3).
			int recId = r.getNextRecordID() - 2;
			byte[] record = r.getRecord(recId);

			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			try {
				lastGridIndex = dis.readInt();
				for (int i = 0; i < num_levels; i++) {
					progress[i] = dis.readByte();
					hints[i] = dis.readByte();
				}
				r.closeRecordStore();
				dis.close();
				bais.close();

				// The store is reopened before reading the board record, since it was closed after
				// the header.
				r = RecordStore.openRecordStore("pixudoku", false);
				recId = r.getNextRecordID() - 1;

				record = r.getRecord(recId);
				bais = new ByteArrayInputStream(record);
				dis = new DataInputStream(bais);

				// Reads exactly totalLen bytes; a shorter record throws and the whole load counts
				// as failed.
				for (int i = 0; i < totalLen; i++)
					complete[i] = dis.readByte();
				ok = true;
			} catch (Exception e) {
				ok = false;
			}
			r.closeRecordStore();
			dis.close();
			bais.close();
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Writes the header record first so it takes the lower id and the board record the higher one,
	 * the order loadProgress reads them in.
	 */
	private void saveProgress() {
		try {
			try {
				// Deleting first keeps the record ids at 1 and 2, which loadProgress relies on. A
				// missing store throws here and is ignored.
				RecordStore.deleteRecordStore("pixudoku");
			} catch (Exception e) {
			}
			RecordStore r = RecordStore.openRecordStore("pixudoku", true);

			byte[] record;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeInt(lastGridIndex);
				for (int i = 0; i < num_levels; i++) {
					dos.writeByte(progress[i]);
					dos.writeByte(hints[i]);
				}
				// The open board, if any, is copied into complete at its own offset before
				// writing. So qMatrix and matrixRows/matrixCols must still belong to
				// currentGridIndex when this runs.
				int newI = cellOffset(currentGridIndex);
				// When no board is open qMatrix is null and complete is saved as it stands.
				for (int i = 0; qMatrix != null && i < matrixRows; i++)
					for (int j = 0; j < matrixCols; j++)
						complete[newI++] = qMatrix[j][i];

				record = baos.toByteArray();
				// Failures while writing are swallowed; the store may then hold fewer than two
				// records and the next loadProgress fails and starts fresh.
				r.addRecord(record, 0, record.length);
				r.addRecord(complete, 0, complete.length);
			} catch (IOException e) {
			}
			r.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Clears memory first, then deletes a separate store named lastgrid; if that store is missing
	 * the exception skips nothing that matters, since all zeroing already ran.
	 */
	private void resetProgress() {
		try {
			for (int i = 0; i < totalLen; i++)
				complete[i] = 0;
			for (int i = 0; i < num_levels; i++) {
				hints[i] = 0;
				progress[i] = 0;
			}
			lastGridIndex = -1;
			RecordStore.deleteRecordStore("lastgrid");
		} catch (Exception e) {
		}
		// Percentages are recomputed without flagging unlocks, then the zeroed state overwrites
		// the saved records.
		updatePagePercent(false);
		saveProgress();
	}

	// Offset of a grid's cells inside the saved board data.
	private static int cellOffset(int p) {
		// Sums the cell counts of every level before p; p of 0 gives 0 and the tutorial is never
		// passed here.
		int index = 0;
		for (int i = 0; i < p << 1; i += 2)
			index += matrixSizes[i] * matrixSizes[i + 1];
		return index;
	}

	public final void paintScreen(Graphics g) {
		// frameCount drives every blink in the drawing code through frameCount % 3.
		frameCount++;
		try {
			// Any exception during a draw is swallowed, leaving that frame partly drawn.
			switch (screenState) {
			case 0:
				drawSplash(g);
				break;
			case 2:
			case 10:
			case 12:
			case 23:
			case 24:
				drawLoading(g);
				// Setting loadingShown here is what lets tick run the pending work. Callers clear it and
				// switch state, the next paint shows the loading text, and only then does tick
				// start the slow load. So the loading text is on screen before the load blocks.
				loadingShown = true;
				break;
			// States 3 and 17 show the loading text without setting loadingShown; state 3 moves on
			// in tick without waiting for it.
			case 3:
			case 17:
				drawLoading(g);
				break;
			case 4:
				drawMainMenu(g);
				break;
			case 5:
				drawOpt(g);
				break;
			case 6:
				drawCredits(g);
				break;
			case 7:
				drawHelpMenu(g);
				break;
			case 8:
				drawConfirm(g, screen.dipText.keys_table[8] + "?");
				break;
			case 9:
				drawLanguageChoice(g);
				break;
			case 13:
				drawGame(g);
				break;
			case 14:
				drawEnding(g);
				break;
			case 15:
				drawSelectLevel(g);
				break;
			case 16:
				drawFirstMenu(g);
				break;
			case 18:
				drawCover(g);
				break;
			case 19:
				drawCongrats(g);
				break;
			case 20:
				drawConfirm(g, screen.dipText.keys_table[38]);
				break;
			case 21:
				drawConfirm(g, screen.dipText.keys_table[43]);
				break;
			case 22:
				drawHelpOptions(g);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * keyCode is the raw key and code the game action; handlers compare keyCode with -6 and -7 and
	 * code with Canvas actions.
	 */
	public final void onKey(int keyCode, int code) {
		switch (screenState) {
		case 0:
			skipSplash();
			break;
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 22:
			handleDialogKeys(keyCode, code);
			break;
		case 5:
			handleOptKeys(keyCode, code);
			break;
		case 13:
			handleGameKey(keyCode, code);
			break;
		// Any key leaves the solved picture for the congratulations screen, playing the unlock and
		// page-complete sounds if those flags were set by the solve.
		case 14:
			screenState = 19;
			if (unlockedPage != -1 && screen.dipText.soundMode != 0) {
				sound_start(9, 1);
			}
			if (pageComplete && screen.dipText.soundMode != 0) {
				sound_start(10, 1);
			}
			break;
		case 15:
			handlePreviewKeys(keyCode, code);
			break;
		case 16:
			handleFirstMenuKeys(keyCode, code);
			break;
		case 18:
			handleCoverKeys(keyCode, code);
			break;
		// closeBoard frees the board and sets state 4, which the branches below replace with the
		// tutorial's return screen or the preview load.
		case 19:
			closeBoard();
			if (tutorialRunning) {
				if (tutorialFromHelp) {
					menuIndex = 0;
					closeBoard();
					screenState = 22;
				} else {
					screenState = 18;
					currentGridIndex = 0;
				}
				tutorialRunning = false;
				break;
			}
			// Returns to the level preview of the grid just solved by reloading its solution
			// through state 23.
			requestGrid(currentGridIndex);
			break;
		case 20:
			handleResetConfirm(keyCode);
			break;
		case 21:
			handleTutorialOfferKeys(keyCode);
			break;
		default:
			break;
		}
	}

	public final void tick() {
		switch (screenState) {
		case 0:
			updateSplash();
			break;
		// loadMe loads the menu images, then state 3 calls goMainMenu, which now finds loaded set
		// and opens the main menu.
		case 2:
			if (loadingShown) {
				loadMe();
				screenState = 3;
			}
			break;
		case 3:
			goMainMenu();
			break;
		case 6:
			scrollCredits();
			break;
		// Reloads the texts in the newly chosen language and returns to the options.
		case 10:
			if (loadingShown) {
				screen.dipText.loadMe();
				screenState = 5;
			}
			break;
		// Runs after the splash; texts are reloaded and saved only when the language was just
		// chosen in state 9.
		case 12:
			if (loadingShown) {
				if (languageChosen) {
					screen.dipText.loadMe();
					screen.dipText.saveMe();
				}
				deleteImages();
				goMainMenu();
			}
			break;
		case 13:
			if (tutorialRunning)
				scrollTutorialText();
			break;
		case 23:
			if (loadingShown) {
				loadGridIndex(pendingGridIndex);
				screenState = 15;
			}
			break;
		// initLevel switches to state 13 itself; for the tutorial it also restarts at step 0 with
		// the pointer hidden by mx of -1.
		case 24:
			if (loadingShown) {
				initLevel(next_start);
				if (next_start == -1) {
					tutorialStep = 0;
					mx = -1;
					my = -1;
				}
			}
			break;
		default:
			break;
		}
	}

	// Shows the solved picture.
	private void drawEnding(Graphics g) {
		// Draws the solution at the current cell size, centred on screen; a solution value of 2
		// marks a filled cell.
		drawNoIntro(g, false);
		int xr = centerX - (matrixCols * noBoxSize >> 1);
		int yr = centerY - (matrixRows * noBoxSize >> 1);
		for (int i = 0; i < matrixRows; i++) {
			for (int k = 0; k < matrixCols; k++) {
				int color = 16777215;
				if (solution[k][i] == 2)
					color = 0;
				Renderer.drawBox(g, xr + k * noBoxSize, yr + i * noBoxSize, noBoxSize, noBoxSize, 0, color);
			}
		}
		drawSoftKey(g, "Ok", 0);
	}

	private void drawCongrats(Graphics g) {
		drawNoIntro(g, false);
		// Anchor 20 is TOP | LEFT, so the stamp's bottom edge sits on the vertical centre.
		g.drawImage(stamp, centerX - (stamp.getWidth() >> 1), centerY - stamp.getHeight(), 20);
		int xxv = centerY + 10;
		drawTextCentered(g, screen.dipText.keys_table[30], xxv);

		if (unlockedPage != -1) {
			// unlockedPage 3 comes from the last page and has no page text to show.
			if (unlockedPage < 3) {
				drawTextCentered(g, screen.dipText.keys_table[31], xxv + 32);
				drawTextCentered(g, screen.dipText.keys_table[32], xxv + 48);
				drawTextCentered(g, screen.dipText.keys_table[24 + unlockedPage], xxv + 64);
			}
		} else if (pageComplete) {
			drawTextCentered(g, screen.dipText.keys_table[31], xxv + 32);
			drawTextCentered(g, screen.dipText.keys_table[39], xxv + 48);
		}
		drawSoftKey(g, "Ok", 0);
	}

	/**
	 * Shows the page picture, its solved percentage and, when the previous page is under 50%, the
	 * locked message that matches the gate in handleCoverKeys.
	 */
	private void drawCover(Graphics g) {
		drawNoIntro(g, false);
		int xxv = centerY;
		g.drawImage(levelpic[page], centerX - (levelpic[page].getWidth() >> 1), xxv - 10 - levelpic[page].getHeight(), 20);
		xxv -= 5;
		String s = screen.dipText.keys_table[24 + page];
		int textY = xxv + 16;
		drawTextCentered(g, s, textY);
		draw_arrow(g, s, textY);
		drawTextCentered(g, "" + pagePercent[page] + "% " + screen.dipText.keys_table[27], xxv + 48);
		if (page != 0 && pagePercent[page - 1] < 50)
			drawTextCentered(g, screen.dipText.keys_table[28], xxv + 64);
		drawSoftKey(g, screen.dipText.keys_table[18], 0);
		drawSoftKey(g, screen.dipText.keys_table[19], 1);
	}

	// Blinking arrows on both sides of a centered text.
	private void draw_arrow(Graphics g, String s, int i) {
		// Skips every third frame so the arrows blink; each arrow is clipped to 16 x 16, and the
		// left one is drawn 16 pixels higher so it shows the image's second 16-pixel frame.
		if (frameCount % 3 != 1) {
			int d = measureText(s) >> 1;
			int xxx = centerX - d - 5 - rightArrow.getWidth();
			int xxv = centerX + d + 5;
			g.setClip(xxx, i, 16, 16);
			g.drawImage(rightArrow, xxx, i - 16, 20);
			g.setClip(xxv, i, 16, 16);
			g.drawImage(rightArrow, xxv, i, 20);
		}
	}

	private void drawSelectLevel(Graphics g) {
		drawNoIntro(g, false);
		int y1 = centerY;
		// Only solved grids have a preview picture, drawn from the solution loaded through state
		// 23; others show the locked image.
		if (progress[currentGridIndex] == 1) {
			// Shrinks the cell from 7 until the picture is at most 70 pixels tall and narrower
			// than the screen; for 20 rows this stops at 3 since 3 * 20 = 60.
			int cel = 7;
			while (true) {
				if (matrixRows * cel > 70)
					cel--;
				else
					break;
			}
			while (true) {
				if (matrixCols * cel < width)
					break;
				else
					cel--;
			}
			int xr = centerX - (matrixCols * cel >> 1);
			int yr = (centerY >> 1) - (matrixRows * cel >> 1);
			for (int i = 0; i < matrixRows; i++) {
				for (int k = 0; k < matrixCols; k++) {
					int color = 16777215;
					if (solution[k][i] == 2)
						color = 0;
					Renderer.drawBox(g, xr + k * cel, yr + i * cel, cel, cel, 0, color);
				}
			}
		} else {
			g.drawImage(lockedLevelpic, centerX - (levelpic[page].getWidth() >> 1), y1 - 10 - levelpic[page].getHeight(), 20);
		}
		y1 -= 20;
		// Position within the page, counting from 1; grid 25 on page 1 shows 25 - 20 + 1 = 6, as
		// "6/20".
		String s = "" + (currentGridIndex - levels_per_page * page + 1) + "/" + levels_per_page;
		int textY = y1 + 16;
		drawTextCentered(g, s, textY);
		draw_arrow(g, s, textY);
		drawTextCentered(g, getLevelName(currentGridIndex), y1 + 32);
		drawTextCentered(g, "" + matrixSizes[currentGridIndex << 1] + " x " + matrixSizes[(currentGridIndex << 1) + 1], y1 + 48);
		// Status text depends on progress: 1 solved, 2 saved and unfinished, 0 none.
		if (progress[currentGridIndex] == 1)
			drawTextCentered(g, screen.dipText.keys_table[27], y1 + 80);
		else if (progress[currentGridIndex] == 2)
			drawTextCentered(g, screen.dipText.keys_table[29], y1 + 80);

		drawSoftKey(g, screen.dipText.keys_table[18], 0);
		drawSoftKey(g, screen.dipText.keys_table[19], 1);
	}

	// -1 is the tutorial grid.
	private String getLevelName(int index) {
		if (index == -1) {
			return screen.dipText.keys_table[44];
		}
		return screen.dipText.levelText[index];
	}

	private void drawGame(Graphics g) {
		// The board goes through the back buffer so drawBoard can repaint only changed cells
		// between full redraws; clues and overlays are drawn straight onto the screen every frame
		// so they can slide and blink.
		drawBoard(backGraphics);
		g.setClip(0, 0, width, height);
		g.drawImage(backBuffer, 0, 0, 20);
		if (!gameMenuOpen) {
			drawClues(g);
			drawOverlay(g);
		}
	}

	private void drawOverlay(Graphics g) {
		g.setClip(0, 0, width, height);
		if (tutorialRunning) {
			// Tutorial steps 1 and 2 blink double lines over the clues; step 2 limits them to row
			// and column 1.
			if (tutorialStep == 1 || tutorialStep == 2) {
				if (frameCount % 3 != 0)
					g.setColor(7829299);
				else
					g.setColor(16777215);
				int size = noBoxSize;
				if (size < 6)
					size = 6;
				for (int i = 0; i < matrixRows; i++) {
					for (int j = 0; j < rowClues[i].length; j++) {
						if (tutorialStep != 2 || i == 1) {
							// Row clues are laid out 10 pixels apart and column clues 6 pixels
							// apart, the same spacing drawClues uses.
							int lx = originX - rowClues[i].length * 10 + j * 10 - topPosition;
							int ly = originY + i * size + 1;
							g.drawLine(lx - 1, ly + 5, lx + 10 - 1, ly + 5);
							g.drawLine(lx - 1, ly + 6, lx + 10 - 1, ly + 6);
						}
					}
				}
				for (int i = 0; i < matrixCols; i++) {
					for (int j = 0; j < colClues[i].length; j++) {
						if (tutorialStep != 2 || i == 1) {
							int lx = 1 + originX + i * size;
							int ly = originY - colClues[i].length * 6 + j * 6 - topPosition;
							g.drawLine(lx - 1, ly, lx - 1, ly + 5);
							g.drawLine(lx - 2, ly, lx - 2, ly + 5);
						}
					}
				}
			}
			drawText(g, screen.dipText.tutorialText[tutorialStep], px1, py1);
			if (mx > -1) {
				// Anchor 36 is BOTTOM | RIGHT, so the pointer's tip sits just past the centre of
				// the cursor cell.
				g.drawImage(pointer, originX + mx * noBoxSize + 2 + (noBoxSize >> 1), originY + my * noBoxSize + 8 + (noBoxSize >> 1), 36);
			}
		} else {
			if (tipShowing) {
				drawTipBanner(g, tipIndex);
				drawSoftKey(g, screen.dipText.keys_table[45], 0);
			} else {
				if (!showClues)
					drawSoftKey(g, screen.dipText.keys_table[23], 0);
				drawSoftKey(g, screen.dipText.keys_table[22], 1);
			}
			// While the shake timer runs, the pointer is redrawn at a random offset;
			// Random.nextInt can be negative, so the offset is within half a cell on either side.
			if (shakeTimer > 0) {
				shakeTimer--;
				int px = originX + mx * noBoxSize + 2 + (noBoxSize >> 1);
				int py = originY + my * noBoxSize + 8 + (noBoxSize >> 1);
				if (clueMode == 0) {
					g.drawImage(pointer, px + random.nextInt() % (noBoxSize >> 1), py + random.nextInt() % (noBoxSize >> 1), 36);
					return;
				}
				// With a clue panel open the pointer is drawn only when it lies past the panel
				// edge, so it does not cover the panel.
				if (clueMode == 1) {
					int sx = 12 + px - originX;
					if (sx + (noBoxSize >> 1) > clueAreaWidth + noBoxSize) {
						g.drawImage(pointer, sx + random.nextInt() % (noBoxSize >> 1), py + random.nextInt() % (noBoxSize >> 1), 36);
					}
				} else if (clueMode == 2) {
					int sy = 13 + py - originY;
					if (sy + (noBoxSize >> 1) > clueAreaHeight + noBoxSize + 12) {
						g.drawImage(pointer, px + random.nextInt() % (noBoxSize >> 1), sy + random.nextInt() % (noBoxSize >> 1), 36);
					}
				}
			}
		}
	}

	private void drawBoard(Graphics g1) {
		// With the game menu open the back buffer holds the menu instead of the board, and
		// drawGame skips the clues and overlay.
		if (gameMenuOpen) {
			drawCommand(g1, new int[] { 33, 34, 8 }, false);
			drawTextCentered(g1, screen.dipText.keys_table[35], 20);
			drawTextCentered(g1, getLevelName(currentGridIndex), 52);
			return;
		}
		g1.setClip(0, 0, width, height);
		// While the reveal counters are non-negative every frame is a full redraw, so the covering
		// tiles can shrink.
		if (realMx >= 0 && realMy >= 0)
			mustUpdate = true;
		if (mustUpdate)
			drawNoIntro(g1, false);
		originX = boardX;
		originY = boardY;
		// With clues hidden the board moves to 12, 13 and thin strips show only the cursor row's
		// clues across the top and the cursor column's clues down the left.
		if (!showClues) {
			// An incremental frame does not repaint the background, so the strips and their grid
			// lines are repainted here before new clue numbers are drawn.
			if (!mustUpdate) {
				g1.setClip(0, 0, width, height);

				g1.setColor(16777215);
				g1.fillRect(0, 0, width, 13);
				g1.fillRect(0, 0, 12, bh);
				int dim = width / 13 + 1;
				int dim1 = bh / 13 + 1;
				g1.setColor(13555707);
				int ul;
				for (int i = 0; i < dim; i++) {
					ul = i * 13 - 3;
					if (ul < 12)
						g1.drawLine(ul, 0, ul, bh);
					else
						g1.drawLine(ul, 0, ul, 12);
				}

				for (int k = 0; k < dim1; k++) {
					ul = k * 13 - 6;
					if (ul < 13)
						g1.drawLine(0, ul, width, ul);
					else
						g1.drawLine(0, ul, 11, ul);
				}
			}

			g1.drawImage(bar, 1, 1, 20);
			originY = 13;
			originX = 12;
			for (int j = 0; j < rowClues[my].length; j++)
				drawNumber(g1, rowClues[my][j], originX + j * 9 + 2, 2, 0);

			for (int k = 0; k < colClues[mx].length; k++)
				drawNumber(g1, colClues[mx][k], 2, originY + k * 7 + 2, 0);
		}
		g1.setClip(0, 0, width, height);
		g1.setColor(16777215);
		if (mustUpdate) {
			g1.fillRect(originX, originY, matrixCols * noBoxSize, matrixRows * noBoxSize);
			for (int i = 0; i < matrixRows; i++) {
				int rowY = i * noBoxSize;
				for (int k = 0; k < matrixCols; k++) {
					// A marked-empty cell is left as the plain fill; every other value draws a
					// 16-pixel tile chosen by column and row in the tile set.
					if (qMatrix[k][i] != 1) {
						int tile = get_image_byBoxType(qMatrix[k][i]);
						int hfj = 2;
						// The tile row is the animation frame: shakeTimer 6 gives row 0, 5 to 3
						// give row 1, and 2 or 1 give row 2, the resting row.
						if (shakeTimer > 0 && k == mx && i == my)
							hfj = 2 - (shakeTimer / 3);
						g1.setClip(originX + k * noBoxSize, originY + rowY, noBoxSize, noBoxSize);
						g1.drawImage(tileSet, originX + k * noBoxSize - tile * noBoxSize, originY + rowY - hfj * noBoxSize, 20);
						g1.setClip(0, 0, width, height);
						g1.setColor(0);
						g1.drawRect(originX + k * noBoxSize, originY + rowY, noBoxSize, noBoxSize);
					}
					// cells still covered by the reveal animation
					if (realMx > k && realMy > i) {
						g1.setClip(originX + k * noBoxSize, originY + rowY, noBoxSize, noBoxSize);
						g1.drawImage(tileSet, originX + k * noBoxSize - 1 * noBoxSize, originY + rowY - 2 * noBoxSize, 20);
					}
				}
			}
			g1.setClip(0, 0, width, height);
			g1.setColor(10066329);
			for (int k = 0; k < matrixCols; k++)
				g1.drawLine(originX + k * noBoxSize, originY, originX + k * noBoxSize, originY + matrixRows * noBoxSize);

			for (int i = 0; i < matrixRows; i++)
				g1.drawLine(originX, originY + i * noBoxSize, originX + matrixCols * noBoxSize, originY + i * noBoxSize);

			// Setting inputReady here lets the next key act only after this frame is drawn.
			mustUpdate = false;
			inputReady = true;
		} else if (!tutorialRunning) {
			drawTile(g1, mx, my, true);
			drawTile(g1, 0, my, false);
			drawTile(g1, mx, 0, false);
			g1.setClip(0, 0, width, height);
			g1.setColor(10066329);
			g1.drawLine(originX + prevX * noBoxSize, originY + prevY * noBoxSize, originX + (prevX + 1) * noBoxSize, originY + prevY * noBoxSize);
			g1.drawLine(originX + prevX * noBoxSize, originY + prevY * noBoxSize, originX + prevX * noBoxSize, originY + (prevY + 1) * noBoxSize);
			g1.drawLine(originX + prevX * noBoxSize, originY + (prevY + 1) * noBoxSize, originX + (prevX + 1) * noBoxSize, originY + (prevY + 1) * noBoxSize);
			g1.drawLine(originX + (prevX + 1) * noBoxSize, originY + prevY * noBoxSize, originX + (prevX + 1) * noBoxSize, originY + (prevY + 1) * noBoxSize);
			if (qMatrix[prevX][prevY] != 1) {
				int tile = get_image_byBoxType(qMatrix[prevX][prevY]);
				int hfj = 2;
				if (shakeTimer > 0 && prevX == mx && prevY == my)
					hfj = 2 - (shakeTimer / 3);
				g1.setClip(originX + prevX * noBoxSize, originY + prevY * noBoxSize, noBoxSize, noBoxSize);
				g1.drawImage(tileSet, originX + prevX * noBoxSize - tile * noBoxSize, originY + prevY * noBoxSize - hfj * noBoxSize, 20);
				g1.setClip(0, 0, width, height);
				g1.setColor(10066329);
				g1.drawRect(originX + prevX * noBoxSize, originY + prevY * noBoxSize, noBoxSize, noBoxSize);
			} else {
				g1.setColor(16777215);
				g1.setClip(originX + prevX * noBoxSize, originY + prevY * noBoxSize, noBoxSize, noBoxSize);
				g1.fillRect(originX + prevX * noBoxSize, originY + prevY * noBoxSize, noBoxSize, noBoxSize);
				g1.setColor(10066329);
				g1.drawRect(originX + prevX * noBoxSize, originY + prevY * noBoxSize, noBoxSize, noBoxSize);
			}
			inputReady = true;
			g1.setClip(0, 0, width, height);
		}

		g1.setColor(0);
		g1.drawRect(originX, originY, matrixCols * noBoxSize, matrixRows * noBoxSize);
		// Bars mark each checked line at the top or left board edge, or at the bottom or right
		// edge when the matching clue panel covers that side.
		for (int i = 0; i < matrixRows; i++) {
			int ul = i * noBoxSize;
			for (int k = 0; k < matrixCols; k++) {
				if (highlightedCols[k] != 0) {
					if (highlightedCols[k] == 2)
						g1.setColor(16711680);
					else
						g1.setColor(65280);
					if (showClues || clueMode != 2) {
						g1.fillRect(originX + k * noBoxSize, originY, noBoxSize, 2);
					} else {
						g1.fillRect(originX + k * noBoxSize, originY + matrixRows * noBoxSize, noBoxSize, 1);
					}
				}
			}
			if (highlightedRows[i] != 0) {
				if (highlightedRows[i] == 2)
					g1.setColor(16711680);
				else
					g1.setColor(65280);
				if (showClues || clueMode != 1) {
					g1.fillRect(originX, originY + ul, 2, noBoxSize);
				} else {
					g1.fillRect(originX + matrixCols * noBoxSize, originY + ul, 1, noBoxSize);
				}
			}
		}
		if (mx > -1) {
			g1.setColor(16777215);
			// The cursor frame is inset by one pixel on board edges so it stays inside the board
			// outline.
			if (mx == 0) {
				if (my == 0)
					g1.drawRect(originX + mx * noBoxSize + 1, originY + my * noBoxSize + 1, noBoxSize - 1, noBoxSize - 1);
				else {
					if (my == matrixRows - 1)
						g1.drawRect(originX + mx * noBoxSize + 1, originY + my * noBoxSize, noBoxSize - 1, noBoxSize - 1);
					else
						g1.drawRect(originX + mx * noBoxSize + 1, originY + my * noBoxSize, noBoxSize - 1, noBoxSize);
				}
			} else if (mx == matrixCols - 1) {
				if (my == 0)
					g1.drawRect(originX + mx * noBoxSize, originY + my * noBoxSize + 1, noBoxSize - 1, noBoxSize - 1);
				else {
					if (my == matrixRows - 1)
						g1.drawRect(originX + mx * noBoxSize, originY + my * noBoxSize, noBoxSize - 1, noBoxSize - 1);
					else
						g1.drawRect(originX + mx * noBoxSize, originY + my * noBoxSize, noBoxSize - 1, noBoxSize);
				}
			} else {
				if (my == 0)
					g1.drawRect(originX + mx * noBoxSize, originY + my * noBoxSize + 1, noBoxSize, noBoxSize - 1);
				else if (my == matrixRows - 1)
					g1.drawRect(originX + mx * noBoxSize, originY + my * noBoxSize, noBoxSize, noBoxSize - 1);
				else
					g1.drawRect(originX + mx * noBoxSize, originY + my * noBoxSize, noBoxSize, noBoxSize);
			}
			g1.setColor(16711680);
			g1.drawRect(originX + mx * noBoxSize + 1, originY + my * noBoxSize + 1, noBoxSize - 2, noBoxSize - 2);
			g1.setColor(16777215);
			g1.drawRect(originX + mx * noBoxSize + 2, originY + my * noBoxSize + 2, noBoxSize - 4, noBoxSize - 4);
		}
		g1.setClip(0, 0, width, height);
		// The level name is drawn only when more than 21 pixels are free above the clue area.
		if (showClues && originY - clueAreaHeight > 21) {
			drawTextCentered(g1, getLevelName(currentGridIndex), 5);
		}

		if (tutorialRunning) {
			drawTutorialBar(g1);
		} else {
			// Three 16 x 16 slots above the right softkey show hints; a used hint draws the next
			// 16-pixel frame of upbar.
			int yu = height - 10 - softkey[1].getHeight();
			for (int ik = 0; ik < 3; ik++) {
				g1.setClip(width - 16 - 2, yu - 16 - ik * 16, 16, 16);
				if (ik < hints[currentGridIndex]) {
					g1.drawImage(upbar, width - 16 - 2, yu - 16 - ik * 16 - 16, 20);
				} else {
					g1.drawImage(upbar, width - 16 - 2, yu - 16 - ik * 16, 20);
				}
			}
		}
		// The counters keep decreasing below zero on every frame; only their sign and size against
		// cell indexes matter.
		realMx--;
		realMy--;
	}

	/**
	 * visible selects whether the shake frame applies, so only the cursor cell animates.
	 */
	private void drawTile(Graphics g, int r_x, int r_y, boolean visible) {
		if (qMatrix[r_x][r_y] != 1) {
			int tile = get_image_byBoxType(qMatrix[r_x][r_y]);
			int hfj = 2;
			if (shakeTimer > 0 && visible) {
				hfj = 2 - (shakeTimer / 3);
			}
			g.setClip(originX + r_x * noBoxSize, originY + r_y * noBoxSize, noBoxSize, noBoxSize);
			g.drawImage(tileSet, originX + r_x * noBoxSize - tile * noBoxSize, originY + r_y * noBoxSize - hfj * noBoxSize, 20);
			g.setClip(0, 0, width, height);
			g.setColor(10066329);
			g.drawRect(originX + r_x * noBoxSize, originY + r_y * noBoxSize, noBoxSize, noBoxSize);
			return;
		}
		g.setColor(16777215);
		g.setClip(originX + r_x * noBoxSize, originY + r_y * noBoxSize, noBoxSize, noBoxSize);
		g.fillRect(originX + r_x * noBoxSize, originY + r_y * noBoxSize, noBoxSize, noBoxSize);
		g.setColor(10066329);
		g.drawRect(originX + r_x * noBoxSize, originY + r_y * noBoxSize, noBoxSize, noBoxSize);
	}

	/**
	 * Clue panels slide in as topPosition falls by 10 per frame; a panel 30 pixels high reaches
	 * place after three frames.
	 */
	private void drawClues(Graphics g) {
		if (clueMode == 2) {
			topPosition -= 10;
			if (topPosition < 0) {
				topPosition = 0;
			}
			g.setClip(0, 0, width, height);
			int count = width / bar2.getWidth() + 1;
			g.setColor(16777215);
			g.fillRect(0, 0, width, clueAreaHeight - topPosition);
			for (int k = 0; k < count; k++) {
				g.drawImage(bar2, k * bar2.getWidth(), clueAreaHeight - topPosition, 20);
			}
		} else if (clueMode == 1) {
			topPosition -= 10;
			if (topPosition < 0) {
				topPosition = 0;
			}
			g.setClip(0, 0, width - topPosition, height);
			int count = height / sideBar.getHeight() + 1;
			g.setColor(16777215);
			g.fillRect(0, 0, clueAreaWidth - topPosition, height);
			for (int k = 0; k < count; k++) {
				g.drawImage(sideBar, clueAreaWidth - topPosition, k * sideBar.getHeight(), 20);
			}
		}
		// The origin moves to the panel edge so the clues drawn below line up against it.
		if (clueMode == 1) {
			originX = clueAreaWidth;
		} else if (clueMode == 2) {
			originY = clueAreaHeight;
		}
		if (showClues || clueMode == 1) {
			int size = noBoxSize;
			if (size < 6) {
				size = 6;
			}
			for (int i = 0; i < matrixRows; i++) {
				int ly = originY + i * size + 1;
				int length = rowClues[i].length;
				for (int j = 0; j < length; j++) {
					// Row clues are right-aligned 10 pixels apart to the left of the board; the
					// cursor row uses digit style 1.
					int lx = originX - (length - j) * 10 - topPosition;
					if (i == my) {
						drawNumber(g, rowClues[i][j], lx, ly, 1);
					} else {
						drawNumber(g, rowClues[i][j], lx, ly, 0);
					}
					g.setClip(0, 0, width, height);
					g.setColor(0);
					// A single pixel is drawn after each row clue, further right for two-digit
					// values.
					if (rowClues[i][j] > 9) {
						g.drawLine(lx + 8, ly + 4, lx + 8, ly + 4);
					} else {
						g.drawLine(lx + 4, ly + 4, lx + 4, ly + 4);
					}
				}
			}
		}
		// Column clues stack upward 6 pixels apart above the board; the cursor column uses digit
		// style 1.
		if (showClues || clueMode == 2) {
			int size = noBoxSize;
			if (size < 7) {
				size = 7;
			}
			for (int i = 0; i < matrixCols; i++) {
				int length = colClues[i].length;
				for (int j = 0; j < length; j++) {
					if (i == mx) {
						drawNumber(g, colClues[i][j], 1 + originX + i * size, originY - (length - j) * 6 - topPosition, 1);
					} else {
						drawNumber(g, colClues[i][j], 1 + originX + i * size, originY - (length - j) * 6 - topPosition, 0);
					}
				}
			}
		}
	}

	// Scrolling tip banner at the top of the board.
	private void drawTipBanner(Graphics g, int tip) {
		// The banner first slides down 32 pixels; once in place its text scrolls left 5 pixels per
		// frame and restarts at the right edge after leaving the screen.
		topPosition -= 10;
		if (topPosition < 0) {
			topPosition = 0;
			bannerX -= 5;
			if (bannerX < -measureText(screen.dipText.keys_table[46 + tip])) {
				bannerX = width;
			}
		}
		g.setClip(0, 0, width, height);
		int count = width / bar2.getWidth() + 1;
		g.setColor(16777215);
		g.fillRect(0, 0, width, 32 - topPosition);
		// Subtraction binds tighter than the shift, so once the banner is in place the text sits
		// at (32 - 16) >> 1 = 8.
		drawText(g, screen.dipText.keys_table[46 + tip], bannerX, 32 - topPosition - 16 >> 1);
		for (int k = 0; k < count; k++) {
			g.drawImage(bar2, k * bar2.getWidth(), 32 - topPosition, 20);
		}
	}

	// Column of the tile set for a cell value.
	private static int get_image_byBoxType(byte r) {
		// Filled codes 2, 3, 4 map to columns 0, 1, 2 and untouched codes 0, 5, 6 to columns 3, 4,
		// 5; callers handle the marked-empty code 1 before calling.
		switch (r) {
		case 0:
			return 3;
		case 2:
			return 0;
		case 3:
			return 1;
		case 4:
			return 2;
		case 5:
			return 4;
		case 6:
			return 5;
		default:
			return -1;
		}
	}

	private void drawFirstMenu(Graphics g) {
		drawNoIntro(g, false);
		// Centres two items with a 10-pixel gap; the highlight is drawn before the items so they
		// sit on top of it.
		int xxv = centerY - ((firstMenuImages[1].getHeight() << 1) + 10 >> 1);
		int selY = xxv + 1;
		// The highlight frame sits on the first item or the second, depending on soundOn.
		if (screen.dipText.soundOn) {
			selY = xxv + firstMenuImages[1].getHeight() + 11;
		}
		// Anchor 17 is HCENTER | TOP, so these images are centred on centerX.
		g.drawImage(firstMenuImages[0], centerX, selY, 17);
		g.drawImage(firstMenuImages[1], centerX, xxv, 17);
		g.drawImage(firstMenuImages[2], centerX, xxv + firstMenuImages[1].getHeight() + 10, 17);
	}

	private void drawSplash(Graphics g) {
		drawNoIntro(g, false);
		int yy = 0;
		// The first splash image is drawn from the top; the others are centred vertically.
		if (splashIndex != 0)
			yy = centerY - (splashImages[splashIndex].getHeight() >> 1);
		g.drawImage(splashImages[splashIndex], centerX - (splashImages[splashIndex].getWidth() >> 1), yy, 20);
	}

	private void drawLoading(Graphics g) {
		drawNoIntro(g, false);
		drawTextCentered(g, screen.dipText.keys_table[17], centerY);
	}

	private void drawMainMenu(Graphics g) {
		int menuItems[] = {21, 6, 7, 8};
		drawCommand(g, menuItems, true);
	}

	// White background with a grid pattern, optionally with the logo.
	private void drawNoIntro(Graphics g, boolean withLogo) {
		fillBackground(16777215, g);
		// Grid lines every 13 pixels offset by -3 and -6; drawBoard and drawTutorialBar repeat the
		// same offsets so partial repaints line up.
		int dim = width / 13 + 1;
		int dim1 = height / 13 + 1;
		g.setColor(13555707);
		int ul;
		for (int i = 0; i < dim; i++) {
			ul = i * 13 - 3;
			g.drawLine(ul, 0, ul, height);
		}

		for (int k = 0; k < dim1; k++) {
			ul = k * 13 - 6;
			g.drawLine(0, ul, width, ul);
		}
		if (withLogo) {
			g.drawImage(logo, centerX - (logo.getWidth() >> 1), 5, 20);
		}
	}

	// Highlight bar behind a centered text.
	private void draw_other_arrow(Graphics g, String s, int yx) {
		// The bar is as many arrow tiles as the text is wide plus two; the first tile shows frame
		// 0, the last frame 3, and the middle tiles alternate frames 1 and 2.
		int col = measureText(s) / arrow.getWidth() + 2;
		int xx = centerX - (col * arrow.getWidth() >> 1);
		for (int j = 0; j < col; j++) {
			g.setClip(xx + j * 16, yx, 16, 16);
			if (j == 0)
				g.drawImage(arrow, xx + j * 16, yx, 20);
			else if (j == col - 1)
				g.drawImage(arrow, xx + j * 16, yx - 48, 20);
			else if (j % 2 == 0)
				g.drawImage(arrow, xx + j * 16, yx - 32, 20);
			else
				g.drawImage(arrow, xx + j * 16, yx - 16, 20);
		}
	}

	private void drawCommand(Graphics g, int menuItems[], boolean Logo) {
		drawNoIntro(g, Logo);
		if (menuItems == null) {
			return;
		}
		itemCount = menuItems.length;
		// Items are bottom-aligned 16 pixels apart; with height 208 and four items they start at
		// 208 - 30 - 64 = 114.
		int startY = height - 30 - itemCount * 16;

		draw_other_arrow(g, screen.dipText.keys_table[menuItems[menuIndex]], startY + menuIndex * 16);

		for (int i = 0; i < itemCount; i++)
			drawTextCentered(g, screen.dipText.keys_table[menuItems[i]], startY + i * 16);

		// In the options only the two last items, credits and reset, are acted on by select, so
		// only they show the select softkey.
		if (screenState != 5 || menuIndex == itemCount - 1 || menuIndex == itemCount - 2)
			drawSoftKey(g, screen.dipText.keys_table[18], 0);

		// The main menu's right softkey leads to the exit confirm; other menus use it to go back.
		if (screenState == 4)
			drawSoftKey(g, screen.dipText.keys_table[8], 1);
		else
			drawSoftKey(g, screen.dipText.keys_table[19], 1);
	}

	private void drawSoftKey(Graphics g, String s, int sx) {
		if (sx == 0) {
			g.drawImage(softkey[0], 0, bh, 20);
			drawText(g, s, 5, height - 16 - 2);
		} else {
			g.drawImage(softkey[1], width - softkey[1].getWidth(), height - softkey[1].getHeight(), 20);
			drawText(g, s, width - 5 - measureText(s), height - 16 - 2);
		}
	}

	private void drawHelpOptions(Graphics g) {
		drawCommand(g, new int[]{7, 44, 19}, true);
	}

	private void drawOpt(Graphics g) {
		// Labels follow the current settings: sound mode picks key 40 plus the mode, and the
		// language index doubles as the key of its own name.
		int n1[] = {10, 40 + screen.dipText.soundMode, 11, screen.dipText.language, 9, 37};
		if (!screen.dipText.vibration)
			n1[2] = 13;
		if (!screen.dipText.soundOn)
			n1[0] = 12;
		drawCommand(g, n1, false);
		// Blinking arrows mark the items that left and right adjust.
		if (menuIndex != itemCount - 1 && menuIndex != itemCount - 2) {
			int yy = height - 30 - itemCount * 16 + menuIndex * 16;
			draw_arrow(g, screen.dipText.keys_table[n1[menuIndex]], yy);
		}
	}

	private void drawCredits(Graphics g) {
		// Each line sits at i * 16 - aboutY + height, so growing aboutY rolls the list upward;
		// only lines above the softkey are drawn.
		aboutTxt[1] = "ver. " + screen.app.version;
		int limit = bh - 16 - 2;
		drawNoIntro(g, false);
		for (int i = 0; i < aboutTxt.length; i++) {
			if (i * 16 - aboutY + height - 2 < limit) {
				if (aboutTxt[i].charAt(0) == '^') {
					draw_other_arrow(g, aboutTxt[i].substring(1), i * 16 - aboutY + height);
					drawTextCentered(g, aboutTxt[i].substring(1), i * 16 - aboutY + height);
				} else {
					drawTextCentered(g, aboutTxt[i], i * 16 - aboutY + height);
				}
			}
		}
		// Once the last line has gone above the top, aboutY is reset to 10 and the roll starts
		// again from the bottom.
		if (aboutTxt.length * 16 - aboutY + height < 0) {
			aboutY = 10;
		}
		drawSoftKey(g, screen.dipText.keys_table[19], 1);
	}

	// Reads the help section of the selected language; sections end with '^' followed by two bytes.
	private void loadHelpText() {
		// helpIndex is used as the loop flag and ends at 2 after the chosen section is read.
		helpText = "";
		helpYPos = 0;
		helpIndex = 0;
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/help.txt"));
			int section = 0;
			// Sections are counted from 0 up to language. Each skipped section ends at '^'
			// followed by two more bytes. A missing section ends the stream with an exception,
			// leaving helpText partial.
			while (helpIndex == 0) {
				if (section == screen.dipText.language) {
					for (char c = (char) stream.readUnsignedByte(); c != '^'; c = (char) stream.readUnsignedByte()) {
						helpText = helpText + c;
					}
					helpIndex = 1;
					continue;
				}
				for (char c = (char) stream.readUnsignedByte(); c != '^'; c = (char) stream.readUnsignedByte()) {
				}
				stream.readUnsignedByte();
				stream.readUnsignedByte();
				section++;
			}
			helpIndex++;
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawHelpMenu(Graphics g) {
		drawNoIntro(g, false);
		drawText(g, helpText);
		drawSoftKey(g, screen.dipText.keys_table[19], 1);
	}

	// Word-wraps one paragraph and returns the y of its last line.
	private int drawText(Graphics g, int x, String s) {
		// x is the y of the first line; lines break at the last space within 21 characters, and
		// only lines between y 6 and usable are drawn.
		int usable = height - softkey[0].getHeight() - 12;
		int next = x;
		if (paginating)
			return next;

		paginating = true;
		int cStart = 0;
		try {
			int cActual;
			// Wrapping continues only while more than 21 characters remain after cStart; the rest
			// is drawn as the final line below.
			while ((cActual = s.lastIndexOf(' ', cStart + 21)) != -1 && cStart <= s.length()
					&& cStart + 21 <= s.length() - 1) {
				String out = s.substring(cStart, cActual);
				// hasMore ends true only when the final line fell below the usable area, which
				// lets help scroll further down.
				if (next < usable) {
					if (next > 5)
						drawText(g, out, 5, next);
					hasMore = false;
				} else
					hasMore = true;
				cStart = cActual + 1;
				next += 16;
			}
			String out = s.substring(cStart, s.length());
			if (next < usable) {
				if (next > 5)
					drawText(g, out, 5, next);
				hasMore = false;
			} else
				hasMore = true;
		} catch (Exception e) {
		}
		paginating = false;
		return next;
	}

	// Draws the help text; '%' separates paragraphs.
	private void drawText(Graphics g, String s) {
		// Paragraphs split at '%' and each is wrapped in turn with 16 extra pixels between them,
		// starting 7 pixels below helpYPos.
		int next = helpYPos;
		hasMore = false;
		try {
			next += 7;
			int cStart = 0;
			int cActual = 0;
			while (true) {
				cActual = s.indexOf('%', cStart);

				if (cActual == -1) {
					//last piece
					drawText(g, next, s.substring(cStart, s.length()));
					break;
				}

				String out = s.substring(cStart, cActual);
				next = drawText(g, next, out);
				cStart = cActual + 1;
				next += 16;
			}
		} catch (Exception e) {
		}
		// An up indicator shows once the text is scrolled, and a down indicator while text remains
		// below.
		if (helpYPos < 0) {
			g.setClip(width - 15, 2, 13, 7);
			g.drawImage(triangleScroll, width - 15, 2, 20);
		}
		if (hasMore) {
			g.setClip(width - 15, height - 9 - softkey[1].getHeight(), 13, 7);
			g.drawImage(triangleScroll, width - 15, height - 16 - softkey[1].getHeight(), 20);
		}

		g.setClip(0, 0, width, height);

		// Copied so handleDialogKeys allows scrolling down only while text is still cut off.
		helpOverflow = hasMore;
	}

	/**
	 * Releases the help text when leaving it; loadHelpText reads it again next time.
	 */
	private void clearHelpText() {
		helpText = null;
		System.gc();
	}

	private void drawConfirm(Graphics g, String s) {
		drawNoIntro(g, false);
		drawTextCentered(g, s, centerY);
		drawSoftKey(g, screen.dipText.keys_table[15], 0);
		drawSoftKey(g, screen.dipText.keys_table[16], 1);
	}

	private void drawLanguageChoice(Graphics g) {
		drawNoIntro(g, false);
		// The two items are keys_table entries 0 and 1, and the selected index becomes the
		// language in selectMenuItem.
		draw_other_arrow(g, screen.dipText.keys_table[menuIndex], 20 + menuIndex * 17);
		for (int i = 0; i < 2; i++)
			drawText(g, screen.dipText.keys_table[i], centerX - 28, 20 + (i * 17));
		drawSoftKey(g, "Ok", 0);
	}

	private void scrollCredits() {
		aboutY += 2;
	}

	private void updateSplash() {
		// Each tick adds 90; after 34 ticks the timer passes 3000 and the next tick advances to
		// the next image.
		if (splashTimer > 3000) {
			splashTimer = 0;
			splashIndex++;
		} else {
			splashTimer += 90;
		}
		// After the fourth image, either the language choice opens or state 12 loads and goes to
		// the main menu.
		if (splashImages != null && splashIndex >= 4) {
			// When askLanguage is set, the two-item choice appears first. Its index becomes
			// language, and languageChosen has state 12 save it.
			if (askLanguage) {
				itemCount = 2;
				menuIndex = 0;
				screenState = 9;
				return;
			}
			loadingShown = false;
			screenState = 12;
		}
	}

	private void scrollTutorialText() {
		// Moves 7 pixels per tick and restarts at the right edge once the text is fully off the
		// left.
		px1 -= 7;
		if (px1 < -measureText(screen.dipText.tutorialText[tutorialStep])) {
			px1 = width;
		}
	}

	private void handleFirstMenuKeys(int keyCode, int code) {
		// Up or down toggles the sound setting; confirming saves it and starts the splash.
		if (code == Canvas.DOWN || code == Canvas.UP) {
			screen.dipText.soundOn = !screen.dipText.soundOn;
		}
		if (code == Canvas.FIRE || keyCode == -7 || keyCode == -6) {
			screen.dipText.saveMe();
			screenState = 0;
		}
	}

	/**
	 * Any key skips the current splash image, with the same ending as updateSplash.
	 */
	private void skipSplash() {
		splashIndex++;
		if (splashIndex >= 4) {
			if (askLanguage) {
				itemCount = 2;
				menuIndex = 0;
				screenState = 9;
				return;
			}
			loadingShown = false;
			screenState = 12;
		}
	}

	/**
	 * keyCode -7 skips the tutorial for the page cover; -6 starts it on grid -1 through state 24.
	 */
	private void handleTutorialOfferKeys(int keyCode) {
		if (keyCode == -7) {
			screenState = 18;
			return;
		}
		if (keyCode == -6) {
			px1 = width;
			tutorialFromHelp = false;
			tutorialRunning = true;
			requestLevel(-1);
		}
	}

	/**
	 * keyCode -6 confirms the reset and returns to the main menu; -7 returns to the options.
	 */
	private void handleResetConfirm(int keyCode) {
		if (keyCode == -7) {
			screenState = 5;
			return;
		}
		if (keyCode == -6) {
			resetProgress();
			screenState = 4;
		}
	}

	/**
	 * Key precedence: tutorial, then tip dismissal, then the game menu toggle, the game menu
	 * itself, clue panel cycling, and finally cursor moves and marks.
	 */
	private void handleGameKey(int keyCode, int code) {
		if (tutorialRunning) {
			handleTutorialKey(keyCode);
			return;
		}
		if (tipShowing) {
			if (keyCode == -6) {
				tipShowing = false;
			}
			return;
		}
		if (keyCode == -7) {
			gameMenuOpen = !gameMenuOpen;
			mustUpdate = true;
			menuIndex = 0;
			return;
		}
		if (gameMenuOpen) {
			handleDialogKeys(keyCode, code);
			return;
		}
		// Cycles clue panels only when clues are hidden; topPosition starts at the panel size so
		// it slides in.
		if (keyCode == -6 && !showClues) {
			clueMode++;
			if (clueMode > 2) {
				clueMode = 0;
			}
			if (clueMode == 2) {
				topPosition = clueAreaHeight;
				return;
			}
			if (clueMode == 1) {
				topPosition = clueAreaWidth;
			}
			return;
		}
		// Only one key is acted on per drawn frame; drawBoard re-enables input.
		if (inputReady) {
			inputReady = false;
			if (code == Canvas.DOWN) {
				prevX = mx;
				prevY = my;
				my++;
				shakeTimer = 0;
			}
			if (code == Canvas.UP) {
				prevX = mx;
				prevY = my;
				my--;
				shakeTimer = 0;
			}
			if (code == Canvas.RIGHT) {
				prevX = mx;
				prevY = my;
				mx++;
				shakeTimer = 0;
			}
			if (code == Canvas.LEFT) {
				prevX = mx;
				prevY = my;
				mx--;
				shakeTimer = 0;
			}
			// The cursor wraps to the opposite edge in both directions.
			if (my > matrixRows - 1) {
				my = 0;
			}
			if (my < 0) {
				my = matrixRows - 1;
			}
			if (mx > matrixCols - 1) {
				mx = 0;
			}
			if (mx < 0) {
				mx = matrixCols - 1;
			}
			// One of three look-alike variants is picked per key, used whichever cell value is
			// written.
			int variant = Math.abs(random.nextInt() % 3);
			// Select cycles a cell: marked empty becomes untouched, untouched becomes filled, and
			// filled becomes marked empty.
			if (code == Canvas.FIRE) {
				boolean wasMarked = false;
				if (isMarkedEmpty(qMatrix[mx][my])) {
					if (variant == 0) {
						qMatrix[mx][my] = 0;
					} else if (variant == 1) {
						qMatrix[mx][my] = 5;
					} else if (variant == 2) {
						qMatrix[mx][my] = 6;
					}
					shakeTimer = 6;
					wasMarked = true;
				} else if (isEmptyCell(qMatrix[mx][my])) {
					if (variant == 0) {
						qMatrix[mx][my] = 2;
					} else if (variant == 1) {
						qMatrix[mx][my] = 3;
					} else if (variant == 2) {
						qMatrix[mx][my] = 4;
					}
					if (screen.dipText.soundMode != 0) {
						sound_start(1, 1);
					}
					shakeTimer = 6;
				} else {
					qMatrix[mx][my] = 1;
				}
				// Lines are checked before the solved test so feedback reflects the new mark;
				// checkSolved may switch to state 14.
				checkLines(false);
				checkSolved();
				if (wasMarked) {
					if (screen.dipText.soundMode != 0) {
						sound_start(3, 1);
					}
				} else if (screen.dipText.soundMode != 0) {
					sound_start(2, 1);
				}
				inputReady = false;
				return;
			}
			// '*' reveals the cursor's row and column
			if (keyCode == Canvas.KEY_STAR && hints[currentGridIndex] < 3) {
				hints[currentGridIndex]++;
				for (int i = 0; i < matrixCols; i++) {
					qMatrix[i][my] = solution[i][my];
				}
				for (int i = 0; i < matrixRows; i++) {
					qMatrix[mx][i] = solution[mx][i];
				}
				// Many cells change at once, so the next frame is a full redraw.
				mustUpdate = true;
				checkLines(false);
				checkSolved();
			}
			inputReady = false;
		}
	}

	/**
	 * keyCode -7 returns to the main menu and restarts sound 0 unless sound mode is 2; left and
	 * right cycle through pages 0 to 2.
	 */
	private void handleCoverKeys(int keyCode, int code) {
		if (keyCode == -7) {
			screenState = 4;
			if (screen.dipText.soundMode != 2) {
				sound_start(0, -1);
			}
			return;
		}
		if (code != Canvas.FIRE && keyCode != -6) {
			if (code == Canvas.RIGHT) {
				page++;
			}
			if (code == Canvas.LEFT) {
				page--;
			}
			if (page > 2) {
				page = 0;
			}
			if (page < 0) {
				page = 2;
			}
			return;
		}
		// Page 0 is always open; any other page needs more than 49% of the page before it.
		if (page == 0 || pagePercent[page - 1] > 49) {
			// An index outside the page moves to the page's first level.
			if (currentGridIndex < page * levels_per_page || currentGridIndex > (page + 1) * levels_per_page - 1) {
				currentGridIndex = page * levels_per_page;
			}
			requestGrid(currentGridIndex);
		}
	}

	/**
	 * Left and right wrap within the page, for example from 39 to 20 on page 1; select starts the
	 * level through state 24.
	 */
	private void handlePreviewKeys(int keyCode, int code) {
		if (keyCode == -7) {
			screenState = 18;
			return;
		}
		if (code != Canvas.FIRE && keyCode != -6) {
			int previous = currentGridIndex;
			if (code == Canvas.RIGHT) {
				currentGridIndex++;
			}
			if (code == Canvas.LEFT) {
				currentGridIndex--;
			}
			if (currentGridIndex > (page + 1) * levels_per_page - 1) {
				currentGridIndex = page * levels_per_page;
			}
			if (currentGridIndex < page * levels_per_page) {
				currentGridIndex = (page + 1) * levels_per_page - 1;
			}
			// Only a solved grid needs its solution loaded for the preview picture; state 23 loads
			// it and returns here.
			if (previous != currentGridIndex && progress[currentGridIndex] == 1) {
				requestGrid(currentGridIndex);
			}
			return;
		}
		requestLevel(currentGridIndex);
	}

	private void handleOptKeys(int keyCode, int code) {
		// The item is captured before any up or down move, so actions use the item that was
		// selected when the key arrived.
		int selected = menuIndex;
		if (keyCode == -7) {
			goBack();
			return;
		}
		if (code == Canvas.DOWN) {
			if (menuIndex < itemCount - 1) {
				menuIndex++;
			}
		} else if (code == Canvas.UP) {
			if (menuIndex > 0) {
				menuIndex--;
			}
		} else {
			// Items 4 and 5 open the credits and the reset confirm; select does nothing on the
			// other items.
			if (keyCode == -6 || code == Canvas.FIRE) {
				switch (selected) {
				case 4:
					menuIndex = 0;
					aboutY = 10;
					screenState = 6;
					return;
				case 5:
					menuIndex = 0;
					screenState = 20;
					break;
				default:
					break;
				}
				return;
			}
			// Left and right adjust items 0 to 3: sound on or off, sound mode, vibration and
			// language.
			if (code == Canvas.LEFT || code == Canvas.RIGHT) {
				switch (selected) {
				case 0:
					screen.dipText.soundOn = !screen.dipText.soundOn;
					if (!screen.dipText.soundOn) {
						sound_stop();
						return;
					}
					break;
				case 1:
					if (!screen.dipText.soundOn) {
						sound_stop();
					}
					if (code == Canvas.RIGHT) {
						screen.dipText.soundMode++;
					} else {
						screen.dipText.soundMode--;
					}
					if (screen.dipText.soundMode < 0) {
						screen.dipText.soundMode = 2;
					} else if (screen.dipText.soundMode > 2) {
						screen.dipText.soundMode = 0;
					}
					// soundMode cycles 0 to 2. Elsewhere, 0 suppresses the short sounds and 2
					// suppresses sound 0.
					if (screen.dipText.soundMode == 2) {
						sound_stop();
						return;
					}
					sound_start(0, -1);
					return;
				case 2:
					screen.dipText.vibration = !screen.dipText.vibration;
					vibrate(200);
					return;
				case 3:
					if (code == Canvas.RIGHT) {
						screen.dipText.language++;
					} else {
						screen.dipText.language--;
					}
					if (screen.dipText.language < 0) {
						screen.dipText.language = 1;
					} else if (screen.dipText.language > 1) {
						screen.dipText.language = 0;
					}
					// Changing language reloads the texts through state 10 before returning to
					// the options.
					loadingShown = false;
					screenState = 10;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Shared by the main menu, credits, help, exit confirm, language choice and help options;
	 * selection goes through selectMenuItem.
	 */
	private void handleDialogKeys(int keyCode, int code) {
		if (keyCode == -7) {
			goBack();
		} else if (keyCode != -6 && code != Canvas.FIRE) {
			if (code == Canvas.DOWN) {
				if (menuIndex < itemCount - 1) {
					menuIndex++;
				}
			} else if (code == Canvas.UP && menuIndex > 0) {
				menuIndex--;
			}
		} else {
			selectMenuItem();
		}
		// In the help text, down scrolls 5 pixels only while text is cut off and up only while
		// scrolled.
		if (screenState == 7) {
			if (code == Canvas.DOWN) {
				if (helpOverflow) {
					helpYPos -= 5;
				}
			} else if (code == Canvas.UP && helpYPos < 0) {
				helpYPos += 5;
			}
		}
	}

	private void goMainMenu() {
		// Before the menu images are loaded this detours through state 2, whose state 3 comes back
		// here.
		if (!loaded) {
			loadingShown = false;
			screenState = 2;
			return;
		}
		menuIndex = 0;
		screenState = 4;
		if (screen.dipText.soundMode != 2) {
			sound_start(0, -1);
		}
	}

	private void selectMenuItem() {
		int selected = menuIndex;
		if (screenState == 4) {
			switch (selected) {
			case 0:
				// Continue reopens the page and index of the last saved grid; the first time it
				// offers the tutorial instead of the cover.
				if (lastGridIndex != -1) {
					page = lastGridIndex / levels_per_page;
					currentGridIndex = lastGridIndex;
				}
				screenState = 18;
				if (!screen.dipText.tutorialShown) {
					screenState = 21;
					screen.dipText.tutorialShown = true;
					screen.dipText.saveMe();
				}
				break;
			case 1:
				menuIndex = 0;
				screenState = 5;
				break;
			case 2:
				menuIndex = 0;
				screenState = 22;
				break;
			case 3:
				menuIndex = 0;
				screenState = 8;
				break;
			default:
				break;
			}
			return;
		}
		if (screenState == 22) {
			switch (selected) {
			case 0:
				loadHelpText();
				menuIndex = 0;
				screenState = 7;
				break;
			case 1:
				screen.dipText.tutorialShown = true;
				screen.dipText.saveMe();
				px1 = width;
				tutorialRunning = true;
				tutorialFromHelp = true;
				requestLevel(-1);
				break;
			case 2:
				menuIndex = 0;
				screenState = 4;
				break;
			default:
				break;
			}
			return;
		}
		// The index chosen here becomes language. languageChosen makes state 12 reload and save
		// the texts.
		if (screenState == 9) {
			screen.dipText.language = menuIndex;
			languageChosen = true;
			loadingShown = false;
			screenState = 12;
			return;
		}
		// The exit confirm's select stops sound and exits the application.
		if (screenState == 8) {
			menuIndex = 0;
			sound_stop();
			complete = null;
			screen.exit();
			return;
		}
		// In-game menu items: 0 resumes, 1 restarts with a fresh scrambled board, 2 saves and
		// leaves.
		if (screenState == 13) {
			if (menuIndex == 0) {
				gameMenuOpen = false;
				mustUpdate = true;
				return;
			}
			if (menuIndex == 1) {
				randomizeBoard();
				gameMenuOpen = false;
				mustUpdate = true;
				return;
			}
			// saveProgress reads qMatrix, so it must run before closeBoard clears it. Progress
			// value 2 marks a saved, unfinished grid; a solved grid keeps 1.
			if (menuIndex == 2) {
				if (progress[currentGridIndex] != 1) {
					progress[currentGridIndex] = 2;
				}
				lastGridIndex = currentGridIndex;
				saveProgress();
				closeBoard();
				menuIndex = 0;
				if (screen.dipText.soundMode != 0) {
					sound_start(8, 1);
				}
			}
		}
	}

	private void goBack() {
		if (screenState == 4) {
			menuIndex = 0;
			screenState = 8;
			return;
		}
		// Leaving the options saves the settings first.
		if (screenState == 5) {
			screen.dipText.saveMe();
			goMainMenu();
			return;
		}
		if (screenState == 8) {
			goMainMenu();
			return;
		}
		if (screenState == 6) {
			goMainMenu();
			return;
		}
		if (screenState == 22) {
			goMainMenu();
			return;
		}
		// Leaving the help text frees it and returns to the help options.
		if (screenState == 7) {
			clearHelpText();
			menuIndex = 0;
			screenState = 22;
		}
	}

	private void loadMe() {
		// Loads the menu images only once; logo doubles as the loaded check.
		if (logo == null) {
			logo = resources.loadImage((byte) 10);
			levelpic = new Image[3];
			levelpic[0] = resources.loadImage((byte) 1);
			levelpic[1] = resources.loadImage((byte) 11);
			levelpic[2] = resources.loadImage((byte) 7);
			lockedLevelpic = resources.loadImage((byte) 21);
		}
		loaded = true;
	}

	// Cell values: 2, 3, 4 filled; 1 marked empty; 0, 5, 6 untouched.
	private static boolean isFilled(byte value) {
		if (value != 2 && value != 3 && value != 4) {
			return false;
		}
		return true;
	}

	private static boolean isMarkedEmpty(byte value) {
		if (value == 1) {
			return true;
		}
		return false;
	}

	private static boolean isEmptyCell(byte value) {
		if (value != 0 && value != 5 && value != 6) {
			return false;
		}
		return true;
	}

	private boolean isNotFilled(byte value) {
		if (!isEmptyCell(value) && !isMarkedEmpty(value)) {
			return false;
		}
		return true;
	}

	/**
	 * The preview load runs in state 23 after the loading text has been painted.
	 */
	private void requestGrid(int index) {
		pendingGridIndex = index;
		loadingShown = false;
		screenState = 23;
	}

	/**
	 * Grid data is a column count byte, a row count byte, then each row's cells from left to
	 * right; resource 60 serves the tutorial's index -1.
	 */
	private void loadGridIndex(int index) {
		if (solution != null) {
			solution = null;
			System.gc();
		}
		try {
			DataInputStream stream;
			if (index == -1) {
				stream = resources.openStream((byte) 60);
			} else {
				stream = resources.openStream((byte) index);
			}
			matrixCols = (byte) stream.readUnsignedByte();
			matrixRows = (byte) stream.readUnsignedByte();
			solution = new byte[matrixCols][matrixRows];
			for (int i = 0; i < matrixRows; i++) {
				for (int j = 0; j < matrixCols; j++) {
					solution[j][i] = (byte) stream.readUnsignedByte();
				}
			}
			stream.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * The level starts in state 24 after the loading text has been painted.
	 */
	private void requestLevel(int index) {
		next_start = index;
		screenState = 24;
		loadingShown = false;
	}

	private void initLevel(int grid) {
		currentGridIndex = grid;
		clueMode = 0;
		unlockedPage = -1;
		pageComplete = false;
		gameMenuOpen = false;
		topPosition = 0;
		shakeTimer = 0;
		loadGridIndex(grid);
		qMatrix = new byte[matrixCols][matrixRows];
		rowClues = new byte[matrixRows][];
		colClues = new byte[matrixCols][];
		highlightedCols = new byte[matrixCols];
		highlightedRows = new byte[matrixRows];
		// clues are the lengths of the runs of filled cells
		for (int i = 0; i < matrixRows; i++) {
			int runs = 0;
			for (int j = 0; j < matrixCols; j++) {
				if (solution[j][i] == 2 && (j == 0 || solution[j - 1][i] == 1)) {
					runs++;
				}
			}
			rowClues[i] = new byte[runs];
			int run = 0;
			for (int j = 0; j < matrixCols; j++) {
				if (solution[j][i] == 2) {
					rowClues[i][run]++;
				}
				if (solution[j][i] == 1 && j != 0 && solution[j - 1][i] == 2) {
					run++;
				}
			}
		}
		for (int i = 0; i < matrixCols; i++) {
			int runs = 0;
			for (int j = 0; j < matrixRows; j++) {
				if (solution[i][j] == 2 && (j == 0 || solution[i][j - 1] == 1)) {
					runs++;
				}
			}
			colClues[i] = new byte[runs];
			int run = 0;
			for (int j = 0; j < matrixRows; j++) {
				if (solution[i][j] == 2) {
					colClues[i][run]++;
				}
				if (solution[i][j] == 1 && j != 0 && solution[i][j - 1] == 2) {
					run++;
				}
			}
		}
		// Clue area width is 11 pixels per clue of the row with the most clues; its height is 6
		// pixels per clue of the tallest column plus one, for example 24 for three clues.
		int widest = 0;
		for (int i = 0; i < matrixRows; i++) {
			int w = clueWidth(rowClues[i]);
			if (w >= widest) {
				widest = w;
			}
		}
		clueAreaWidth = widest;
		int tallest = 0;
		for (int i = 0; i < matrixCols; i++) {
			if (tallest < colClues[i].length) {
				tallest = colClues[i].length;
			}
		}
		clueAreaHeight = (tallest + 1) * 6;
		// pick the largest cell size that fits, first with clues around the board, then without
		showClues = true;
		if (fitsScreen(13, showClues)) {
			noBoxSize = 13;
		} else if (fitsScreen(11, showClues)) {
			noBoxSize = 11;
		} else if (fitsScreen(9, showClues)) {
			noBoxSize = 9;
		} else if (fitsScreen(7, showClues)) {
			noBoxSize = 7;
		} else {
			showClues = false;
			if (fitsScreen(13, showClues)) {
				noBoxSize = 13;
			} else if (fitsScreen(11, showClues)) {
				noBoxSize = 11;
			} else if (fitsScreen(9, showClues)) {
				noBoxSize = 9;
			} else if (fitsScreen(7, showClues)) {
				noBoxSize = 7;
			} else if (fitsScreen(6, showClues)) {
				noBoxSize = 6;
			} else {
				noBoxSize = 5;
			}
		}
		if (!showClues) {
			boardX = 1;
			boardY = 1;
		} else {
			// Centres board and clues in the width left of the hint column, offset right by the
			// row clue area; vertically the column clue area counts too.
			boardX = (width - 16 - 2 - (clueAreaWidth + noBoxSize * matrixCols) >> 1) + clueAreaWidth;
			boardY = centerY - (clueAreaHeight + noBoxSize * matrixRows >> 1) + (clueAreaHeight >> 1);
		}
		// Board images must be loaded before the tile set matching the cell size is picked.
		loadBoardImages();
		switch (noBoxSize) {
		case 5:
			tileSet = tileSets[0];
			break;
		case 6:
			tileSet = tileSets[1];
			break;
		case 7:
			tileSet = tileSets[2];
			break;
		case 9:
			tileSet = tileSets[3];
			break;
		case 11:
			tileSet = tileSets[4];
			break;
		case 13:
			tileSet = tileSets[5];
			break;
		default:
			break;
		}
		mx = matrixCols >> 1;
		my = matrixRows >> 1;
		prevX = mx;
		prevY = my;
		// Started or solved grids restore their cells from complete; new grids and the tutorial
		// get a scrambled untouched board.
		if (grid != -1 && progress[grid] != 0) {
			int index = cellOffset(grid);
			for (int i = 0; i < matrixRows; i++) {
				for (int j = 0; j < matrixCols; j++) {
					qMatrix[j][i] = complete[index];
					index++;
				}
			}
			// Silent, so opening a grid plays no feedback but sets the line count baseline.
			checkLines(true);
		} else {
			randomizeBoard();
		}
		if (screen.dipText.soundMode != 0) {
			sound_stop();
		}
		if (screen.dipText.soundMode != 2) {
			sound_start(0, -1);
		}
		// Starts the reveal animation that uncovers the board over the next frames.
		realMx = matrixCols + 2;
		realMy = matrixRows + 2;
		screenState = 13;
		mustUpdate = true;
		// one-time tips, each shown the first time its situation occurs
		if (screen.dipText.hintStage != 4 && !tutorialRunning) {
			if (screen.dipText.hintStage == 0) {
				tipIndex = 0;
				screen.dipText.hintStage = 1;
				screen.dipText.saveMe();
				bannerX = width;
				tipShowing = true;
				topPosition = 32;
			} else if (screen.dipText.hintStage == 1) {
				if (pagePercent[0] != 0) {
					tipIndex = 1;
					screen.dipText.hintStage = 2;
					screen.dipText.saveMe();
					bannerX = width;
					tipShowing = true;
					topPosition = 32;
				} else if (!showClues) {
					tipIndex = 2;
					screen.dipText.hintStage = 3;
					screen.dipText.saveMe();
					bannerX = width;
					tipShowing = true;
					topPosition = 32;
				}
			} else if (screen.dipText.hintStage == 2) {
				if (!showClues) {
					tipIndex = 2;
					screen.dipText.hintStage = 4;
					screen.dipText.saveMe();
					bannerX = width;
					tipShowing = true;
					topPosition = 32;
				}
			} else if (pagePercent[0] != 0) {
				tipIndex = 1;
				screen.dipText.hintStage = 4;
				screen.dipText.saveMe();
				bannerX = width;
				tipShowing = true;
				topPosition = 32;
			}
		}
		if (screen.dipText.soundMode != 0) {
			sound_start(4, 1);
		}
	}

	/**
	 * Room is the screen width minus the 18-pixel hint column and the height minus 30; without
	 * clues the 12 x 13 strips are added instead. Example: 15 x 15 at size 7 with a 44-pixel clue
	 * area is 149 wide.
	 */
	private boolean fitsScreen(int size, boolean withClues) {
		int w = size * matrixCols;
		int h = size * matrixRows;
		if (withClues) {
			w += clueAreaWidth;
			h += clueAreaHeight;
		} else {
			w += 12;
			h += 13;
		}
		if (w <= width - 16 - 2 && h < height - 30) {
			return true;
		}
		return false;
	}

	/**
	 * 11 pixels per clue whatever its value.
	 */
	private static int clueWidth(byte[] clues) {
		int w = 0;
		for (int i = 0; i < clues.length; i++) {
			w += 10;
			w++;
		}
		return w;
	}

	/**
	 * Loads the board images and back buffer once; freeBoardImages releases them, and the back
	 * buffer takes the screen size at that moment.
	 */
	private void loadBoardImages() {
		if (tileSets == null) {
			tileSets = new Image[6];
			tileSets[0] = resources.loadImage((byte) 16);
			tileSets[1] = resources.loadImage((byte) 17);
			tileSets[2] = resources.loadImage((byte) 18);
			tileSets[3] = resources.loadImage((byte) 19);
			tileSets[4] = resources.loadImage((byte) 14);
			tileSets[5] = resources.loadImage((byte) 15);
			bar = resources.loadImage((byte) 0);
			stamp = resources.loadImage((byte) 6);
			bar2 = resources.loadImage((byte) 4);
			sideBar = resources.loadImage((byte) 5);
			pointer = resources.loadImage((byte) 20);
			upbar = resources.loadImage((byte) 8);
			backBuffer = Image.createImage(width, height);
			backGraphics = backBuffer.getGraphics();
		}
		bar2.getWidth();
		sideBar.getHeight();
	}

	private void freeBoardImages() {
		if (tileSets != null) {
			for (int i = 0; i < 6; i++) {
				tileSets[i] = null;
			}
		}
		tileSets = null;
		bar = null;
		stamp = null;
		bar2 = null;
		sideBar = null;
		pointer = null;
		upbar = null;
		backBuffer = null;
		backGraphics = null;
		System.gc();
	}

	/**
	 * Sets state 4; callers that go elsewhere assign the state after this call.
	 */
	private void closeBoard() {
		solution = null;
		qMatrix = null;
		rowClues = null;
		colClues = null;
		highlightedCols = null;
		highlightedRows = null;
		freeBoardImages();
		System.gc();
		screenState = 4;
	}

	private void randomizeBoard() {
		// Every cell becomes one of the untouched codes, so the board starts blank.
		for (int i = 0; i < matrixCols; i++) {
			for (int j = 0; j < matrixRows; j++) {
				int variant = Math.abs(random.nextInt() % 3);
				if (variant == 0) {
					qMatrix[i][j] = 0;
				} else if (variant == 1) {
					qMatrix[i][j] = 5;
				} else {
					qMatrix[i][j] = 6;
				}
			}
		}
		checkLines(true);
		// Hints reset only for real levels, since the tutorial index is -1.
		if (!tutorialRunning) {
			hints[currentGridIndex] = 0;
		}
	}

	// Marks each row and column as matching its clues (1) or wrong (2); plays feedback unless silent.
	private void checkLines(boolean silent) {
		// For each line: more filled cells than the solution has is wrong; otherwise the runs are
		// compared with the clues.
		for (int i = 0; i < matrixRows; i++) {
			int expected = 0;
			int filled = 0;
			int runs = 0;
			for (int j = 0; j < matrixCols; j++) {
				if (isFilled(qMatrix[j][i])) {
					filled++;
				}
				if (solution[j][i] == 2) {
					expected++;
				}
				if (isFilled(qMatrix[j][i]) && (j == 0 || isNotFilled(qMatrix[j - 1][i]))) {
					runs++;
				}
			}
			highlightedRows[i] = 0;
			if (filled > expected) {
				highlightedRows[i] = 2;
			} else {
				byte[] found = new byte[runs];
				int run = 0;
				for (int j = 0; j < matrixCols; j++) {
					if (isFilled(qMatrix[j][i])) {
						found[run]++;
					}
					if (isNotFilled(qMatrix[j][i]) && j != 0 && isFilled(qMatrix[j - 1][i])) {
						run++;
					}
				}
				boolean match = false;
				if (found.length == rowClues[i].length) {
					match = true;
					for (int k = 0; k < found.length; k++) {
						if (found[k] != rowClues[i][k]) {
							match = false;
							break;
						}
					}
				}
				// Matching runs give 1; with the right filled count but a different number of runs
				// it is 2; otherwise 0. Example: clue 2,1 against runs 1,2 stays 0.
				if (match) {
					highlightedRows[i] = 1;
				} else if (filled == expected && found.length != rowClues[i].length) {
					highlightedRows[i] = 2;
				}
			}
		}
		for (int i = 0; i < matrixCols; i++) {
			int expected = 0;
			int filled = 0;
			int runs = 0;
			for (int j = 0; j < matrixRows; j++) {
				if (isFilled(qMatrix[i][j])) {
					filled++;
				}
				if (solution[i][j] == 2) {
					expected++;
				}
				if (isFilled(qMatrix[i][j]) && (j == 0 || isNotFilled(qMatrix[i][j - 1]))) {
					runs++;
				}
			}
			highlightedCols[i] = 0;
			if (filled > expected) {
				highlightedCols[i] = 2;
			} else {
				byte[] found = new byte[runs];
				int run = 0;
				for (int j = 0; j < matrixRows; j++) {
					if (isFilled(qMatrix[i][j])) {
						found[run]++;
					}
					if (isNotFilled(qMatrix[i][j]) && j != 0 && isFilled(qMatrix[i][j - 1])) {
						run++;
					}
				}
				boolean match = false;
				if (found.length == colClues[i].length) {
					match = true;
					for (int k = 0; k < found.length; k++) {
						if (found[k] != colClues[i][k]) {
							match = false;
							break;
						}
					}
				}
				if (match) {
					highlightedCols[i] = 1;
				} else if (filled == expected && found.length != colClues[i].length) {
					highlightedCols[i] = 2;
				}
			}
		}
		int correct = 0;
		int wrong = 0;
		for (int i = 0; i < matrixCols; i++) {
			if (highlightedCols[i] == 1) {
				correct++;
			} else if (highlightedCols[i] == 2) {
				wrong++;
			}
		}
		for (int i = 0; i < matrixRows; i++) {
			if (highlightedRows[i] == 1) {
				correct++;
			} else if (highlightedRows[i] == 2) {
				wrong++;
			}
		}
		// A gain in correct lines plays sound 5; otherwise a gain in wrong lines vibrates and
		// plays sound 6.
		if (!silent) {
			if (correct > lastCorrectCount) {
				if (screen.dipText.soundMode != 0) {
					sound_start(5, 1);
				}
			} else if (wrong > lastWrongCount) {
				vibrate(300);
				if (screen.dipText.soundMode != 0) {
					sound_start(6, 1);
				}
			}
		}
		lastCorrectCount = correct;
		lastWrongCount = wrong;
	}

	private void checkSolved() {
		boolean solved = true;
		// Every cell must be filled where the solution has 2 and marked or untouched where it has
		// 1; break only leaves the inner loop, but solved stays false.
		for (int i = 0; i < matrixCols; i++) {
			for (int j = 0; j < matrixRows; j++) {
				if ((!isFilled(qMatrix[i][j]) || solution[i][j] != 2) && (!isMarkedEmpty(qMatrix[i][j]) || solution[i][j] != 1)
						&& (!isEmptyCell(qMatrix[i][j]) || solution[i][j] != 1)) {
					solved = false;
					break;
				}
			}
		}
		if (solved) {
			// The board is saved as solved before the ending screen appears.
			markSolved(currentGridIndex);
			screenState = 14;
			vibrate(400);
			sound_start(7, 1);
		}
	}

	/**
	 * Repaints the background strip behind the tutorial text only on full redraws.
	 */
	private void drawTutorialBar(Graphics g) {
		if (mustUpdate) {
			g.setClip(0, 0, width, height);
			g.setColor(16777215);
			g.fillRect(0, py1, width, 20);
			int dim = width / 13 + 1;
			int dim1 = bh / 13 + 1;
			g.setColor(13555707);
			for (int i = 0; i < dim; i++) {
				int ul = i * 13 - 3;
				g.drawLine(ul, py1, ul, py1 + 18 + 1);
			}
			for (int k = 0; k < dim1; k++) {
				int ul = k * 13 - 6;
				if (ul <= py1 + 18 + 1 && ul >= py1) {
					g.drawLine(0, ul, width, ul);
				}
			}
		}
		drawSoftKey(g, screen.dipText.keys_table[20], 0);
		drawSoftKey(g, screen.dipText.keys_table[8], 1);
	}

	private void nextTutorialStep() {
		px1 = width;
		// Steps 2 to 6 place scripted marks on the tutorial grid and move the pointer; step 7
		// shows the solved picture; steps 0 and 1 only advance.
		if (tutorialStep != 0 && tutorialStep != 1) {
			if (tutorialStep == 2) {
				for (int i = 0; i < matrixRows; i++) {
					qMatrix[1][i] = 2;
				}
				mx = 1;
				my = 3;
			} else if (tutorialStep == 3) {
				qMatrix[0][1] = 3;
				mx = 0;
				my = 1;
			} else if (tutorialStep == 4) {
				qMatrix[2][2] = 3;
				qMatrix[2][1] = 4;
				mx = 2;
				my = 2;
			} else if (tutorialStep == 5) {
				qMatrix[3][2] = 2;
				qMatrix[4][1] = 3;
				mx = 4;
				my = 1;
			} else if (tutorialStep == 6) {
				qMatrix[3][3] = 4;
				qMatrix[2][1] = 0;
				mx = -1;
			} else if (tutorialStep == 7) {
				screenState = 14;
				vibrate(400);
				sound_start(7, 1);
			}
		}
		// Not silent, so each scripted step plays line feedback; the step counter then points at
		// the next text.
		checkLines(false);
		tutorialStep++;
		mustUpdate = true;
	}

	/**
	 * keyCode -6 advances; -7 leaves for the help options or the page cover, depending on where
	 * the tutorial started.
	 */
	private void handleTutorialKey(int keyCode) {
		if (keyCode == -6) {
			nextTutorialStep();
			return;
		}
		if (keyCode == -7) {
			tutorialRunning = false;
			closeBoard();
			menuIndex = 0;
			if (tutorialFromHelp) {
				screenState = 22;
				return;
			}
			screenState = 18;
			currentGridIndex = 0;
		}
	}

	public final void updateSize(GameScreen gameScreen) {
		width = gameScreen.getWidth();
		height = gameScreen.getHeight();
		centerX = width >> 1;
		centerY = height >> 1;
		// Reads softkey[0], so softkey must be loaded before this is called.
		bh = height - softkey[0].getHeight();
	}
}
