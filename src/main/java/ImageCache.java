/*
 * Loads each image resource by name once and returns the same Image on later requests, keyed by
 * name in a Hashtable.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	private Hashtable cache = new Hashtable();

	public final Image loadImage(String name) throws IOException {
		if (cache.containsKey(name)) {
			return (Image)cache.get(name);
		} else {
			Image img = Image.createImage(name);
			cache.put(name, img);
			return img;
		}
	}
}
