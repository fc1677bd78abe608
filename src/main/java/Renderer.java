/*
 * Base for a game screen: it keeps the screen size and images, and has helpers for text, numbers,
 * boxes, sound and vibration. The four abstract methods match the calls GameScreen makes on its
 * game. The text and number helpers clip to one glyph cell and shift a strip image so that only
 * that glyph shows, then reset the clip to the whole screen. Sound and vibration check
 * screen.dipText on each call.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class Renderer {
	public boolean loadingShown;
	public boolean askLanguage;
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	public int frameCount;
	public int splashIndex;
	public int splashTimer;
	public GameScreen screen;
	public ResourceTable resources;
	public Image fontImage;
	public Image digitImage;
	public Image[] splashImages;
	public Image[] firstMenuImages;
	public byte[] splashImageIds = new byte[4];
	public Random random = new Random();
	private Player player;

	public abstract void paintScreen(Graphics g);

	public abstract void onKey(int keyCode, int code);

	public abstract void tick();

	public abstract void updateSize(GameScreen gameScreen);

	// fontImage is one strip of 8x16 glyphs for the characters 32 to 255.
	public void drawText(Graphics g, String s, int x, int y) {
		for (int i = 0; i < s.length(); i++) {
			// The clip keeps one 8-pixel cell. The strip is moved left by (code - 32) * 8, so 'A'
			// (65) is drawn 264 pixels left of its cell. Anchor 20 is TOP | LEFT.
			g.setClip(x + i * 8, y, 8, 16);
			g.drawImage(fontImage, x + i * 8 - (s.charAt(i) - 32) * 8, y, 20);
		}
		// Without this reset, later drawing would stay inside the last glyph's cell.
		g.setClip(0, 0, width, height);
	}

	public int measureText(String s) {
		// Every character is 8 pixels wide, the same step drawText uses.
		return s.length() * 8;
	}

	public void drawTextCentered(Graphics g, String s, int y) {
		// For example, "1/20" is 32 pixels wide and starts at centerX - 16.
		drawText(g, s, centerX - (measureText(s) >> 1), y);
	}

	// digitImage holds the digits 0-9 in 4x6 cells, style 0 in the upper row and style 1 below.
	public void drawNumber(Graphics g, int n, int x, int y, int style) {
		String s = "" + n;
		for (int i = 0; i < s.length(); i++) {
			g.setClip(x + i * 4, y, 4, 6);
			// y - style * 6 lifts the strip by one row for style 1, so the lower row shows in the
			// cell.
			g.drawImage(digitImage, x + i * 4 - (s.charAt(i) - '0') * 4, y - style * 6, 20);
		}
		g.setClip(0, 0, width, height);
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h, int borderColour, int fillColour) {
		g.setColor(fillColour);
		g.fillRect(x, y, w, h);
		g.setColor(borderColour);
		// drawRect covers w + 1 by h + 1 pixels, so the border runs one pixel past the fill on the
		// right and at the bottom.
		g.drawRect(x, y, w, h);
	}

	public void fillBackground(int colour, Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
	}

	// loops -1 plays until stopped.
	public void sound_start(int id, int loops) {
		if (!screen.dipText.soundOn)
			return;
		// Only one player exists at a time; the one before it is closed first.
		sound_stop();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + id + ".mid"), "audio/midi");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// After a failure there is no player, so sound_stop does nothing.
			player = null;
		}
	}

	public void sound_stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public void vibrate(int ms) {
		if (screen.dipText.vibration)
			Display.getDisplay(screen.app).vibrate(ms);
	}

	// The splash screens and the first menu are not shown again.
	public void deleteImages() {
		splashImages = null;
		firstMenuImages = null;
	}
}
