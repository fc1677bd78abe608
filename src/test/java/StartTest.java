/*
 * Tests the first start driven by the MIDlet's own thread, and that settings saved through the
 * options are read by a new GameScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {
	// The MIDlet's own screen, ticked by its thread: sound question, splash, language, main menu.
	@Test
	public void firstRunAsksSoundThenLanguageAndReachesMenu() throws Exception {
		game = screen.game;
		assertTrue(game.askLanguage);
		assertEquals(16, game.screenState);
		// UP then FIRE on the sound question turns sound off and moves to state 0.
		screen.keyPressed(UP);
		screen.keyPressed(FIRE);
		assertFalse(screen.dipText.soundOn);
		assertEquals(0, game.screenState);
		for (int i = 0; i < 4; i++)
			screen.keyPressed(FIRE);
		assertEquals(9, game.screenState);
		// DOWN picks language 1. The MIDlet's thread then ticks on to the menu, while the loop
		// only paints and waits.
		screen.keyPressed(DOWN);
		screen.keyPressed(FIRE);
		for (int i = 0; i < 500 && game.screenState != 4; i++) {
			screen.paint(image.getGraphics());
			Thread.sleep(10);
		}
		assertEquals(4, game.screenState);
		assertEquals(1, screen.dipText.language);
		assertEquals("Spielen", screen.dipText.keys_table[21]);
		// A new DisplayText finds the settings saved during this first run.
		assertTrue(new DisplayText().saved);
	}

	@Test
	public void optionsSurviveRestart() {
		menu();
		press(DOWN, FIRE);
		press(RIGHT);
		press(DOWN, RIGHT);
		press(DOWN, RIGHT);
		press(DOWN, RIGHT);
		press(RSK);
		// This screen reads the saved record, so it doesn't ask for the language and it loads the
		// German texts.
		GameScreen again = new GameScreen(screen.app);
		DisplayText settings = again.dipText;
		assertFalse(again.game.askLanguage);
		assertFalse(settings.soundOn);
		assertEquals(2, settings.soundMode);
		assertFalse(settings.vibration);
		assertEquals(1, settings.language);
		assertTrue(settings.tutorialShown);
		assertEquals(4, settings.hintStage);
		assertEquals("Optionen", settings.keys_table[6]);
	}
}
