import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The screens reach the display, the file browser and the base name of the previewed
 * image, the default save name, through its one instance.
 */
public final class Main extends MIDlet
{
    public static Main midlet;
    public Display dsp;
    public FileBrowserCanvas fm;
    public String imgname;
    
    protected final void startApp() {
        // Set before anything else, as UiDraw and ImageFiles reach the display and the browser
        // only through it; a new call gives a new browser at "/".
        Main.midlet = this;
        this.dsp = Display.getDisplay(this);
        this.fm = new FileBrowserCanvas("/");
        this.dsp.setCurrent(this.fm);
    }
    
    protected final void pauseApp() {
    }
    
    protected final void destroyApp(final boolean unconditional) {
    }
}
