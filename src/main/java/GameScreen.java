import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The full-screen canvas: it passes paint, keys and size changes to the PuzzleScreen and ticks it.
public class GameScreen extends Canvas implements Runnable {
	public DisplayText dipText;
	public PuzzleMidlet app;
	public PuzzleScreen game;
	private boolean running = true;

	public GameScreen(PuzzleMidlet midlet) {
		app = midlet;
		setFullScreenMode(true);
		dipText = new DisplayText();
		// The language is asked once, when no settings have been saved yet.
		game = new PuzzleScreen(this, !dipText.saved);
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			game.tick();
			repaint();
			try {
				Thread.sleep(90);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		game.paintScreen(g);
	}

	protected void keyPressed(int keyCode) {
		game.onKey(keyCode, getGameAction(keyCode));
	}

	protected void sizeChanged(int w, int h) {
		if (game != null)
			game.updateSize(this);
	}

	public void exit() {
		running = false;
		app.notifyDestroyed();
	}
}
