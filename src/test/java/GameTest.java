import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless runner and drives PuzzleScreens made on its GameScreen.
public abstract class GameTest {
	static final int LSK = -6, RSK = -7, STAR = 42;
	static int FIRE, UP, DOWN, LEFT, RIGHT;
	static GameScreen screen;
	static Image image;
	PuzzleScreen game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "PuzzleMidlet" });
		while (!(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen))
			Thread.sleep(20);
		screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		FIRE = screen.getKeyCode(Canvas.FIRE);
		UP = screen.getKeyCode(Canvas.UP);
		DOWN = screen.getKeyCode(Canvas.DOWN);
		LEFT = screen.getKeyCode(Canvas.LEFT);
		RIGHT = screen.getKeyCode(Canvas.RIGHT);
		image = Image.createImage(screen.getWidth(), screen.getHeight());
	}

	@Before
	public void clearStores() throws Exception {
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
			RecordStore.deleteRecordStore(stores[i]);
		screen.dipText = new DisplayText();
		screen.dipText.tutorialShown = true;
		screen.dipText.hintStage = 4;
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.tick();
			game.paintScreen(image.getGraphics());
		}
	}

	void press(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			game.onKey(keys[i], screen.getGameAction(keys[i]));
			frames(4);
		}
	}

	// A new PuzzleScreen taken through the sound question and the splash to the main menu.
	void menu() {
		game = new PuzzleScreen(screen, false);
		press(FIRE, FIRE, FIRE, FIRE, FIRE);
		assertEquals(4, game.screenState);
	}

	// From the main menu: Play, the level's book, the level.
	void play(int level) {
		press(FIRE);
		for (int i = 0; i < 3 && game.page != level / 20; i++)
			press(RIGHT);
		press(FIRE);
		for (int i = 0; i < 20 && game.currentGridIndex != level; i++)
			press(RIGHT);
		press(FIRE);
		assertEquals(13, game.screenState);
	}

	void moveTo(int x, int y) {
		for (int i = 0; i < 24 && game.mx != x; i++)
			press(RIGHT);
		for (int i = 0; i < 24 && game.my != y; i++)
			press(DOWN);
	}

	// Fills each cell of the picture that is not filled yet.
	void solve() {
		byte[][] solution = game.solution;
		for (int y = 0; y < solution[0].length; y++)
			for (int x = 0; x < solution.length; x++)
				if (solution[x][y] == 2 && game.screenState == 13 && filled(x, y) != 1) {
					moveTo(x, y);
					press(FIRE);
				}
	}

	// 1 for a filled cell, 0 for an untouched one, -1 for one marked empty
	int filled(int x, int y) {
		byte v = game.qMatrix[x][y];
		return v == 1 ? -1 : v >= 2 && v <= 4 ? 1 : 0;
	}

	// Saved progress in the layout PuzzleScreen stores: the levels that pass are solved.
	static void saveProgress(IntPredicate solved) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(-1);
		for (int i = 0; i < 60; i++) {
			out.writeByte(solved.test(i) ? 1 : 0);
			out.writeByte(0);
		}
		RecordStore r = RecordStore.openRecordStore("pixudoku", true);
		r.addRecord(bytes.toByteArray(), 0, bytes.size());
		r.addRecord(new byte[20000], 0, 20000);
		r.closeRecordStore();
	}

	// True when every pixel of s, drawn at (x, y) by the game's font, is on the last painted frame.
	boolean shows(String s, int x, int y) {
		Image text = Image.createImage(image.getWidth(), image.getHeight());
		game.drawText(text.getGraphics(), s, x, y);
		int[] want = new int[image.getWidth() * 16];
		int[] have = new int[want.length];
		text.getRGB(want, 0, image.getWidth(), 0, y, image.getWidth(), 16);
		image.getRGB(have, 0, image.getWidth(), 0, y, image.getWidth(), 16);
		for (int i = 0; i < want.length; i++)
			if ((want[i] & 0xffffff) == 0 && (have[i] & 0xffffff) != 0)
				return false;
		return true;
	}

	int rgb(int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	boolean showsCentered(String s, int y) {
		return shows(s, game.centerX - game.measureText(s) / 2, y);
	}
}
