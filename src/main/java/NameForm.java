/*
 * Form that asks for the output name after quantizing and saves through ImageSaver into the
 * browser's current folder. In single mode the field holds a file name prefilled from
 * Main.midlet.imgname. In batch mode it holds a suffix that is added to each marked file's base
 * name and to the shown image's base name. Back returns to the previous screen; after a save,
 * showBrowser rereads the folder and shows the browser.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class NameForm extends Form implements CommandListener
{
    private String fileName;
    private String baseName;
    private Image image;
    private Command backCommand;
    private Command okCommand;
    private TextField nameField;
    private Displayable previous;
    private Vector files;
    /**
     * Colour count chosen in QuantizerCanvas, applied again to each marked file.
     */
    private int levels;
    /**
     * Set by the constructor: true only for the five-argument form.
     */
    private boolean batchMode;
    
    public NameForm(final Displayable previous, final Image img) {
        super("Image name");
        this.backCommand = new Command("Back", 2, 3);
        this.okCommand = new Command("Ok", 4, 1);
        this.fileName = Main.midlet.imgname;
        this.image = img;
        this.nameField = new TextField(this.getTitle(), this.fileName, 48, 0);
        this.previous = previous;
        this.batchMode = false;
        this.append(this.nameField);
        this.addCommand(this.backCommand);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }
    
    public NameForm(final Displayable previous, final Image img, final Vector files, final int levels, final String imgname) {
        super("Name added to image");
        this.backCommand = new Command("Back", 2, 3);
        this.okCommand = new Command("Ok", 4, 1);
        this.image = img;
        this.baseName = imgname;
        // The field starts with "_" as the default suffix.
        this.nameField = new TextField(this.getTitle(), "_", 48, 0);
        this.previous = previous;
        this.batchMode = true;
        this.levels = levels;
        this.files = files;
        this.append(this.nameField);
        this.addCommand(this.backCommand);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }
    
    public final void commandAction(final Command com, final Displayable disp) {
        if (com == this.backCommand) {
            Main.midlet.dsp.setCurrent(this.previous);
        }
        if (com == this.okCommand) {
            if (this.batchMode) {
                this.fileName = this.nameField.getString();
                // Quantize every marked file and save it next to the original with the suffix
                for (int i = 0; i < this.files.size(); ++i) {
                    final String n = (String)this.files.elementAt(i);
                    // Marked entries hold full paths, so the name argument is empty; files that
                    // fail to load are skipped.
                    final Image img = ImageFiles.load(n, "");
                    if (img == null) {
                        continue;
                    }
                    final Image image = ImageFiles.reduceColors(img, this.levels);
                    final String nn = n.substring(0, n.lastIndexOf(46));
                    final String s = new StringBuffer().append("file://").append(nn).append(this.fileName).append(".png").toString();
                    new ImageSaver(this.previous, s, image);
                }
                // The image on screen, which is the preview already reduced by QuantizerCanvas, is
                // saved as well, under its base name plus the suffix in the browser's current
                // folder.
                this.fileName = new StringBuffer().append("file://").append(Main.midlet.fm.currentPath).append(this.baseName).append(this.fileName).append(".png").toString();
                new ImageSaver(this.previous, this.fileName, this.image);
                Main.midlet.fm.clearMarked();
                showBrowser();
            }
            else {
                this.fileName = this.nameField.getString();
                // An empty name does nothing and leaves the form on screen.
                if (this.fileName.length() > 0) {
                    this.fileName = new StringBuffer().append(Main.midlet.fm.currentPath).append(this.fileName).append(".png").toString();
                    final boolean conflict = ImageFiles.exists(this.fileName);
                    this.fileName = new StringBuffer().append("file://").append(this.fileName).toString();
                    if (conflict) {
                        final Alert error = new Alert("Error", "---", null, AlertType.ERROR);
                        error.setTimeout(2000);
                        Main.midlet.dsp.setCurrent(error, this);
                    }
                    else {
                        new ImageSaver(this.previous, this.fileName, this.image);
                        showBrowser();
                    }
                }
            }
        }
    }
    
    /**
     * Rereads the browser's folder and shows it, unless a failed save put ImageSaver's alert up,
     * which the browser must not replace.
     */
    private void showBrowser() {
        Main.midlet.fm.reload();
        if (!(Main.midlet.dsp.getCurrent() instanceof Alert)) {
            Main.midlet.dsp.setCurrent(Main.midlet.fm);
        }
    }
}
