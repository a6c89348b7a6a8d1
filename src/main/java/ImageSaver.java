/*
 * Writes an image as a PNG file at a file URL through the file connection API, all inside its
 * constructor. On failure it closes whatever was opened and shows an error alert for two seconds,
 * which then returns to the given screen.
 */
import java.io.DataOutputStream;

import codec.png.PngEncoder;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ImageSaver
{
    public ImageSaver(final Displayable displayable, final String name, final Image midlimg) {
        FileConnection fc = null;
        DataOutputStream dos = null;
        try {
            fc = (FileConnection)Connector.open(name);
            // create throws if the file already exists, so an existing file leads to the error
            // alert and is not overwritten.
            fc.create();
            dos = fc.openDataOutputStream();
            final PngEncoder png = new PngEncoder();
            png.encode(midlimg, dos);
            if (dos != null) {
                dos.close();
            }
            if (fc != null) {
                fc.close();
            }
        }
        catch (Exception ex) {
            // A failure part way still closes what was opened.
            try {
                if (dos != null) {
                    dos.close();
                }
                if (fc != null) {
                    fc.close();
                }
            }
            catch (Exception ex2) {}
            final Alert errorf = new Alert("Error", ex.toString(), null, AlertType.ERROR);
            errorf.setTimeout(2000);
            Main.midlet.dsp.setCurrent(errorf, displayable);
            ex.printStackTrace();
        }
    }
    
    /**
     * Does nothing and writes no file.
     */
    ImageSaver() {
    }
}
