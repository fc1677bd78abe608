/*
 * Tests for the options, about, help, tutorial, reset and tips screens. Each test starts from
 * empty record stores, with the tutorial marked as shown and hintStage 4 set by GameTest, unless
 * the test changes them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameTest {
	String key(int i) {
		return screen.dipText.keys_table[i];
	}

	@Test
	public void optionsChangeEachItemAndResetAsksFirst() throws Exception {
		// Levels 0 to 2 are solved, so progress[0] is 1 until the reset.
		saveProgress(i -> i < 3);
		menu();
		press(DOWN, FIRE);
		assertEquals(5, game.screenState);
		assertTrue(showsCentered(key(10), 94));
		press(RIGHT);
		assertFalse(screen.dipText.soundOn);
		assertTrue(showsCentered(key(12), 94));
		press(DOWN, RIGHT, RIGHT);
		// soundMode starts at 1. Two RIGHTs give 2 and then wrap to 0, and LEFT from 0 wraps back
		// to 2.
		assertEquals(0, screen.dipText.soundMode);
		press(LEFT);
		assertEquals(2, screen.dipText.soundMode);
		press(DOWN, RIGHT);
		assertFalse(screen.dipText.vibration);
		assertTrue(showsCentered(key(42), 110));
		assertTrue(showsCentered(key(13), 126));
		// LEFT on this row switches to language 1 and reloads the texts while state 5 stays shown.
		press(DOWN, LEFT);
		assertEquals(5, game.screenState);
		assertEquals("Deutsch", key(1));
		assertEquals("Optionen", key(6));
		press(DOWN, FIRE);
		assertEquals(6, game.screenState);
		assertTrue(game.aboutY > 10);
		// RSK leaves the about screen, and the second FIRE reaches state 20. RSK there goes back
		// to state 5 and keeps the progress.
		press(RSK, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(20, game.screenState);
		press(RSK);
		assertEquals(5, game.screenState);
		assertEquals(1, game.progress[0]);
		// LSK confirms here: the menu returns with progress and book percentages cleared.
		press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, LSK);
		assertEquals(4, game.screenState);
		assertEquals(0, game.progress[0]);
		assertEquals(0, game.pagePercent[0]);
	}

	@Test
	public void resetAfterSavedBoardIsStored() throws Exception {
		menu();
		play(7);
		press(FIRE, RSK, DOWN, DOWN, FIRE);
		press(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, LSK);
		assertEquals(4, game.screenState);
		RecordStore r = RecordStore.openRecordStore("pixudoku", false);
		assertEquals(2, r.getNumRecords());
		r.closeRecordStore();
		game = new PuzzleScreen(screen, false);
		assertEquals(-1, game.lastGridIndex);
		assertEquals(0, game.progress[7]);
	}

	@Test
	public void helpShowsSelectedLanguageAndScrolls() {
		menu();
		press(DOWN, DOWN, FIRE, FIRE);
		assertEquals(7, game.screenState);
		assertTrue(shows("How to play", 5, 7));
		assertTrue(game.helpOverflow);
		press(DOWN, DOWN);
		// Two DOWNs leave helpYPos at -10, and three UPs stop at 0 rather than going above the
		// top.
		assertEquals(-10, game.helpYPos);
		press(UP, UP, UP);
		assertEquals(0, game.helpYPos);
		press(RSK);
		// The language is switched on DisplayText directly; the help opened after loadMe shows the
		// German heading.
		screen.dipText.language = 1;
		screen.dipText.loadMe();
		press(FIRE);
		assertTrue(shows("Spielregeln", 5, 7));
	}

	@Test
	public void tutorialRunsToSolvedPictureAndQuits() {
		// The tutorial is not marked as shown, so Play followed by LSK starts it on a 5-column
		// grid, and each LSK moves it one step on. After the last LSK the state is 14, with
		// exactly the solution's cells filled.
		screen.dipText.tutorialShown = false;
		menu();
		press(FIRE, LSK);
		assertTrue(game.tutorialRunning);
		assertEquals(5, game.matrixCols);
		press(LSK, LSK, LSK, LSK);
		assertEquals(0, game.mx);
		int size = game.noBoxSize;
		assertEquals(0, rgb(game.originX + size / 2 + 4, game.originY + size + size / 2 + 2));
		press(LSK, LSK, LSK, LSK);
		assertEquals(14, game.screenState);
		for (int x = 0; x < 5; x++)
			for (int y = 0; y < 4; y++)
				assertEquals(game.solution[x][y] == 2 ? 1 : 0, Math.max(0, filled(x, y)));
		press(FIRE, FIRE);
		assertEquals(18, game.screenState);
		assertFalse(game.tutorialRunning);
		press(RSK, DOWN, DOWN, FIRE, DOWN, FIRE);
		assertTrue(game.tutorialRunning);
		// RSK during the tutorial started again from the menu leads to state 22 and frees the
		// board.
		press(RSK);
		assertEquals(22, game.screenState);
		assertNull(game.qMatrix);
	}

	@Test
	public void tipsShowOnceEach() throws Exception {
		// With hintStage 0 a tip opens for each level started. The first FIRE closes the tip
		// without filling the cell. After three levels the saved hintStage, read back by a new
		// DisplayText, is 4.
		screen.dipText.hintStage = 0;
		saveProgress(i -> i < 10);
		menu();
		play(0);
		assertTrue(game.tipShowing);
		assertEquals(0, game.tipIndex);
		press(FIRE);
		assertEquals(0, Math.max(0, filled(game.mx, game.my)));
		press(LSK, RSK, DOWN, DOWN, FIRE);
		play(0);
		assertEquals(1, game.tipIndex);
		press(LSK, RSK, DOWN, DOWN, FIRE);
		play(31);
		assertEquals(2, game.tipIndex);
		assertEquals(4, new DisplayText().hintStage);
	}
}
