/*
 * Makes the one GameScreen and reads the MIDlet-Version property on the first startApp; later
 * calls only show that same screen again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PuzzleMidlet extends MIDlet {
	public String version;
	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			version = getAppProperty("MIDlet-Version");
			screen = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
