/*
 * Tests that clues are the runs of filled cells, when a line is marked wrong, the cell size chosen
 * for a level, and the message for a finished book.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameTest {
	void leave() {
		press(RSK, DOWN, DOWN, FIRE);
	}

	@Test
	public void cluesAreRunsOfFilledCells() {
		menu();
		play(0);
		// Column 1 of level 0 has a run of 3 and then a run of 1. A column or row with no filled
		// cells has no clues.
		assertArrayEquals(new byte[] { 3, 1 }, game.colClues[1]);
		assertEquals(0, game.colClues[0].length);
		assertEquals(0, game.rowClues[3].length);
		leave();
		play(1);
		assertArrayEquals(new byte[] { 5 }, game.rowClues[2]);
		assertArrayEquals(new byte[] { 1 }, game.rowClues[0]);
		// the foot of the 1 over the last column
		assertEquals(0, rgb(game.originX + 1 + 4 * game.noBoxSize, game.originY - 2));
	}

	// Heart, row 1: .###.###. with clues 3 3
	@Test
	public void lineIsWrongOnlyWhenItsCountIsReachedOrPassed() {
		menu();
		play(5);
		// After x = 2 the first run of 3 is complete but the row's total of 6 is not, so there is
		// no mark. Filling x = 0 to 5 reaches 6 cells and sets mark 2. Two FIREs on x = 5 take it
		// back below 6 cells, which clears the mark.
		for (int x = 0; x < 6; x++) {
			moveTo(x, 1);
			if (filled(x, 1) != 1)
				press(FIRE);
			if (x == 2)
				assertEquals(0, game.highlightedRows[1]);
		}
		assertEquals(2, game.highlightedRows[1]);
		press(FIRE, FIRE);
		assertEquals(0, game.highlightedRows[1]);
	}

	@Test
	public void cellSizeIsLargestThatFits() throws Exception {
		saveProgress(i -> i < 30);
		menu();
		// Each row holds a level, the cell size expected for it, and 1 when clues are shown.
		int[][] expected = { { 0, 13, 1 }, { 13, 7, 1 }, { 31, 7, 0 }, { 59, 6, 0 } };
		for (int i = 0; i < expected.length; i++) {
			play(expected[i][0]);
			assertEquals(expected[i][1], game.noBoxSize);
			assertEquals(expected[i][2] == 1, game.showClues);
			leave();
		}
	}

	@Test
	public void finishingBookIsCongratulated() throws Exception {
		// Book 1 is complete at 100 percent and book 2 is at 19 of 20, or 95 percent. Solving 46
		// brings book 2 to 100 with no further book to unlock, so unlockedPage is -1.
		saveProgress(i -> i >= 20 && i != 46);
		menu();
		assertArrayEquals(new byte[] { 0, 100, 95 }, game.pagePercent);
		play(46);
		solve();
		assertEquals(14, game.screenState);
		assertEquals(100, game.pagePercent[2]);
		assertEquals(-1, game.unlockedPage);
		assertTrue(game.pageComplete);
		press(FIRE);
		assertTrue(showsCentered(screen.dipText.keys_table[39], game.centerY + 58));
	}
}
