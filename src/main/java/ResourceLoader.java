import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Cuts images out of the one packed resource file in the jar, /resources.bin.
 */
public final class ResourceLoader
{
    /**
     * Makes an Image of the length bytes at offset in the resource file.
     */
    public final Image loadImage(final int offset, final int length) {
        final byte[] data = new byte[length];
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/resources.bin"));
            in.skipBytes(offset);
            in.readFully(data);
            in.close();
        }
        catch (IOException ex) {
            // Any read failure, a file shorter than offset + length too, becomes unchecked, so
            // callers need no handler.
            throw new RuntimeException(ex.toString());
        }
        // Bytes that are not an image make createImage throw IllegalArgumentException.
        return Image.createImage(data, 0, length);
    }
}
