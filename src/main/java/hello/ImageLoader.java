/*
 * Loads images from the application's resources, keeping one Image per name in a static Hashtable
 * that the constructor creates.
 */
package hello;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the MIDlet's resources. Bomber creates it once, before the canvas, so the
 * cache exists for every later load.
 */
public class ImageLoader {

    private static Hashtable cache;

    public ImageLoader() {
        cache = new Hashtable();
    }

    /** A new image from the resource "/" + name. */
    public static Image loadImage(String name) throws IOException {
        return Image.createImage("/" + name);
    }

    /** The same image for every call with one name. */
    public static Image load(String name) throws IOException {
        // A miss loads and stores the image. A failed load throws before anything is stored, so a
        // later call tries again.
        Image image = (Image) cache.get(name);
        if (image == null) {
            image = loadImage(name);
            cache.put(name, image);
        }
        return image;
    }
}
