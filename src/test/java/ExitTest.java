/*
 * Chooses the fourth main-menu entry and checks that the question shows keys_table[8] followed by
 * "?". RSK goes back to the menu, and LSK ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {
	@Test
	public void exitAsksAndEndsMidlet() throws Exception {
		menu();
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(8, game.screenState);
		assertTrue(showsCentered(screen.dipText.keys_table[8] + "?", game.centerY));
		press(RSK);
		assertEquals(4, game.screenState);
		press(RSK);
		assertEquals(8, game.screenState);
		press(LSK);
		// Waits for up to 100 pauses of 20 ms for the MIDlet to go away.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == screen.app; i++)
			Thread.sleep(20);
		assertNotSame(screen.app, MIDletBridge.getCurrentMIDlet());
	}
}
