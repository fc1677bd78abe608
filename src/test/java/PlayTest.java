/*
 * Tests for book and level choice, cursor wrapping, the cell cycle with its line marks, solving,
 * hints, the clue panels, and the game menu's continue, restart and save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTest {
	@Test
	public void nextBookOpensAtHalfOfPrevious() throws Exception {
		// Levels 0 to 8 are solved: 9 of 20 gives 45 percent for book 0. LEFT from book 0 wraps to
		// book 2, and FIRE on book 1 gives state 18 with text 28.
		saveProgress(i -> i < 9);
		menu();
		press(FIRE, LEFT);
		assertEquals(2, game.page);
		press(RIGHT, RIGHT);
		assertEquals(45, game.pagePercent[0]);
		press(FIRE);
		assertEquals(18, game.screenState);
		assertTrue(showsCentered(screen.dipText.keys_table[28], game.centerY + 59));
		clearStores();
		// With 10 of 20 solved (50 percent), FIRE on book 1 opens its level choice at level 20.
		saveProgress(i -> i < 10);
		menu();
		press(FIRE, RIGHT, FIRE);
		assertEquals(15, game.screenState);
		assertEquals(20, game.currentGridIndex);
	}

	@Test
	public void levelSelectShowsSolvedPreviewAndWraps() throws Exception {
		// Only level 0 is solved, so its preview is drawn. LEFT from level 0 wraps to 19, and
		// RIGHT wraps back to 0.
		saveProgress(i -> i == 0);
		menu();
		press(FIRE, FIRE);
		assertEquals(15, game.screenState);
		assertEquals(0, rgb(88, 41));
		assertEquals(0xffffff, rgb(81, 62));
		assertTrue(showsCentered("1/20", game.centerY - 4));
		assertTrue(showsCentered(screen.dipText.keys_table[27], game.centerY + 60));
		press(LEFT);
		assertEquals(19, game.currentGridIndex);
		press(RIGHT);
		assertEquals(0, game.currentGridIndex);
		press(RSK);
		assertEquals(18, game.screenState);
	}

	@Test
	public void cursorWrapsAndFireCyclesCellWithLineMarks() {
		menu();
		play(0);
		press(LEFT, LEFT);
		assertEquals(2, game.mx);
		press(DOWN, DOWN, DOWN);
		assertEquals(0, game.my);
		// FIRE cycles a cell from filled to marked empty to untouched. Column 0 of level 0 has no
		// clues, so one filled cell there passes its count and the column mark becomes 2.
		press(RIGHT, RIGHT, FIRE);
		assertEquals(1, filled(1, 0));
		assertEquals(1, game.highlightedRows[0]);
		press(FIRE);
		assertEquals(-1, filled(1, 0));
		assertEquals(0, game.highlightedRows[0]);
		press(FIRE);
		assertEquals(0, filled(1, 0));
		press(LEFT, FIRE);
		assertEquals(2, game.highlightedCols[0]);
	}

	@Test
	public void solvingShowsPictureCongratsAndUnlocksNextBook() throws Exception {
		// Levels 1 to 9 are solved, so solving level 0 makes 10 of 20 in book 0 and sets
		// unlockedPage to 1 before state 19.
		saveProgress(i -> i > 0 && i < 10);
		menu();
		play(0);
		solve();
		assertEquals(14, game.screenState);
		assertEquals(1, game.progress[0]);
		assertEquals(0, rgb(88, 84));
		press(FIRE);
		assertEquals(19, game.screenState);
		assertEquals(1, game.unlockedPage);
		assertTrue(showsCentered(screen.dipText.keys_table[25], game.centerY + 74));
		press(FIRE);
		assertEquals(15, game.screenState);
	}

	@Test
	public void hintRevealsRowAndColumnThreeTimes() {
		menu();
		play(5);
		// Four hints are asked for, but hints[5] stops at 3. The last STAR at (0, 0) therefore
		// leaves cell (0, 2) untouched, while the first hint fills or marks every cell of column
		// 4.
		int[][] at = { { 4, 5 }, { 6, 7 }, { 7, 8 }, { 0, 0 } };
		for (int h = 0; h < at.length; h++) {
			moveTo(at[h][0], at[h][1]);
			press(STAR);
		}
		assertEquals(3, game.hints[5]);
		for (int i = 0; i < 10; i++)
			assertEquals(game.solution[4][i] == 2 ? 1 : -1, filled(4, i));
		assertEquals(0, filled(0, 2));
	}

	@Test
	public void cluePanelsSlideInFromTheirOwnSize() throws Exception {
		saveProgress(i -> i < 10);
		menu();
		// onKey is called directly so that no frames run before the checks. The first LSK starts
		// the panel at clueAreaWidth, and three frames bring it to 0. The second starts at
		// clueAreaHeight, and the third closes the panels.
		play(31);
		assertFalse(game.showClues);
		game.onKey(LSK, 0);
		assertEquals(1, game.clueMode);
		assertEquals(game.clueAreaWidth, game.topPosition);
		frames(3);
		assertEquals(0, game.topPosition);
		game.onKey(LSK, 0);
		assertEquals(game.clueAreaHeight, game.topPosition);
		press(LSK);
		assertEquals(0, game.clueMode);
	}

	@Test
	public void gameMenuContinuesRestartsAndSaves() {
		menu();
		play(7);
		// FIRE fills (3, 5) before the game menu opens. Continue keeps the cell, restart clears
		// it, and the third item saves the board and returns to the menu with progress 2 for level
		// 7. After that, FIRE twice opens the level choice at 7 with text 29.
		press(FIRE, RSK);
		assertTrue(game.gameMenuOpen);
		press(FIRE);
		assertFalse(game.gameMenuOpen);
		assertEquals(1, filled(3, 5));
		press(RSK, DOWN, FIRE);
		assertEquals(0, filled(3, 5));
		press(FIRE, RSK, DOWN, DOWN, FIRE);
		assertEquals(4, game.screenState);
		assertEquals(2, game.progress[7]);
		press(FIRE, FIRE);
		assertEquals(15, game.screenState);
		assertEquals(7, game.currentGridIndex);
		assertTrue(showsCentered(screen.dipText.keys_table[29], game.centerY + 60));
	}

	@Test
	public void progressIsKeptForNewScreen() {
		// A board saved on one PuzzleScreen is found again by a new one: last level, progress and
		// filled cell.
		menu();
		play(7);
		press(FIRE, RSK, DOWN, DOWN, FIRE);
		menu();
		assertEquals(7, game.lastGridIndex);
		assertEquals(2, game.progress[7]);
		play(7);
		assertEquals(1, filled(3, 5));
	}
}
