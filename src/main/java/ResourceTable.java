import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Images are /img/<id>.png and grids /grid/<id>.dat: 0..59 the levels, 60 the tutorial.
public class ResourceTable {
	public Image loadImage(byte id) {
		try {
			return Image.createImage("/img/" + id + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	public DataInputStream openStream(byte id) {
		return new DataInputStream(getClass().getResourceAsStream("/grid/" + id + ".dat"));
	}
}
