/*
 * Loads bundled resources from the "/x/" folder on the classpath: images through the static
 * loadImage, and raw bytes through readResource on a lazily created shared instance. Both print
 * the failure and return null.
 */
package app.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage("/x/" + path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads in 100-byte chunks into a growing buffer until read returns -1. A missing resource
     * gives a null stream from getResourceAsStream, so the read fails, the catch runs and null is
     * returned.
     */
    public final byte[] readResource(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/x/" + path));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[100];
            while (true) {
                int bytesRead = in.read(chunk);
                if (bytesRead == -1) {
                    break;
                }
                buffer.write(chunk, 0, bytesRead);
            }
            in.close();
            return buffer.toByteArray();
        } catch (Exception e) {
            System.out.println("Err loading " + path + ": " + e.getMessage());
            return null;
        }
    }
}
