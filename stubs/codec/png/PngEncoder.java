/*
 * Stand-in for the outside PNG encoder that ImageSaver uses, which no package registry serves.
 * MicroEmulator runs the MIDlet on a JVM, so the encoding is handed on to the JDK's javax.imageio.
 */
package codec.png;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

public class PngEncoder
{
    /**
     * Writes the image's pixels to out as a PNG.
     */
    public void encode(final Image image, final DataOutputStream out) throws IOException {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        final BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(0, 0, width, height, argb, 0, width);
        ImageIO.write(png, "png", out);
    }
}
