import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * File access and colour reduction for the screens. Paths are plain, as "/e/pics/"; "file://" is
 * put in front to open them.
 */
public final class ImageFiles
{
    /**
     * The names in the folder at path, folder names ending in '/'. At "/" these are the
     * file-system roots. A folder that cannot be read lists as empty.
     */
    public static Vector list(final String path) {
        final Vector names = new Vector();
        try {
            Enumeration e;
            // The roots come from FileSystemRegistry, not from a connection, and end in '/', as
            // "c/" and "e/".
            if (path.equals("/")) {
                e = FileSystemRegistry.listRoots();
            }
            else {
                final FileConnection fc = open(path);
                e = fc.list();
                fc.close();
            }
            while (e.hasMoreElements()) {
                names.addElement(e.nextElement());
            }
        }
        catch (IOException ex) {
            // Only the stack trace shows the failure; the caller gets an empty Vector.
            ex.printStackTrace();
        }
        return names;
    }
    
    /**
     * The image in the file, or null after an "Error" alert over the current screen when the
     * phone cannot read it, as for a format that it does not decode.
     */
    public static Image load(final String path, final String name) {
        try {
            final FileConnection fc = open(new StringBuffer().append(path).append(name).toString());
            final InputStream in = fc.openInputStream();
            // MIDP's createImage throws IOException for data it cannot decode, such as an empty
            // file, so that case also ends in the alert.
            final Image image = Image.createImage(in);
            in.close();
            fc.close();
            return image;
        }
        catch (IOException ex) {
            final Alert error = new Alert("Error", ex.toString(), null, AlertType.ERROR);
            error.setTimeout(2000);
            // The alert lasts two seconds and then gives the display back to the screen that was
            // current, so the browser keeps working.
            Main.midlet.dsp.setCurrent(error, Main.midlet.dsp.getCurrent());
            return null;
        }
    }
    
    /**
     * False both when the file is not there and when the path cannot be opened.
     */
    public static boolean exists(final String path) {
        try {
            final FileConnection fc = open(path);
            final boolean exists = fc.exists();
            fc.close();
            return exists;
        }
        catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * A new image of the same size whose pixels are the palette colours that the octree quantizer
     * gives for levels colours.
     */
    public static Image reduceColors(final Image image, final int levels) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[][] pixels = new int[height][width];
        for (int y = 0; y < height; ++y) {
            // One row per call fills the [y][x] layout that quantize takes.
            image.getRGB(pixels[y], 0, width, 0, y, width, 1);
        }
        // quantize rewrites pixels as palette indices.
        final int[] palette = OctreeQuantizer.quantize(pixels, levels);
        final int[] rgb = new int[width * height];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Row-major: at width 64, pixel (3, 2) goes to 2 * 64 + 3 = 131.
                rgb[y * width + x] = palette[pixels[y][x]];
            }
        }
        // processAlpha false makes every pixel opaque.
        return Image.createRGBImage(rgb, width, height, false);
    }
    
    private static FileConnection open(final String path) throws IOException {
        return (FileConnection)Connector.open(new StringBuffer().append("file://").append(path).toString(), Connector.READ);
    }
}
