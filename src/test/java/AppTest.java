import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts Main in MicroEmulator's Headless, with user.home in a new temporary folder whose phone
 * roots c/ and e/ the test fills, and drives the screens that the program shows. The emulator is
 * started once a JVM; each later test starts the MIDlet again, which shows a new browser at "/".
 */
public abstract class AppTest
{
    protected File e;
    
    @Before
    public void startApp() throws Exception {
        final File home = Files.createTempDirectory("home").toFile();
        // The phone roots are folders under user.home's .microemulator/filesystem, so every test
        // gets empty c/ and e/.
        System.setProperty("user.home", home.getPath());
        new File(home, ".microemulator/filesystem/c").mkdirs();
        this.e = new File(home, ".microemulator/filesystem/e");
        this.e.mkdirs();
        if (Main.midlet == null) {
            // The system class loader makes the emulator load the test's own Main, so the test can
            // read Main.midlet; the FileSystem impl provides FileConnection.
            Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Main" });
        }
        else {
            // Later tests restart on the event thread, which makes a new browser at "/".
            onEventThread(() -> Main.midlet.startApp());
        }
        while (Main.midlet.dsp.getCurrent() != Main.midlet.fm) {
            Thread.sleep(20);
        }
    }
    
    /**
     * Waits for the display to show a screen of the type.
     */
    protected static <T extends Displayable> T shown(final Class<T> type) throws InterruptedException {
        // At most 100 × 50 ms, five seconds; a screen still of another type then makes the cast
        // throw ClassCastException.
        for (int i = 0; i < 100 && !type.isInstance(Main.midlet.dsp.getCurrent()); ++i) {
            Thread.sleep(50);
        }
        return type.cast(Main.midlet.dsp.getCurrent());
    }
    
    protected interface Step
    {
        void run() throws Exception;
    }
    
    /**
     * Runs the step on the emulator's event thread, which delivers input and paints, and waits
     * for it, so that the step and the emulator's own painting never overlap.
     */
    protected static void onEventThread(final Step step) throws Exception {
        // An array, so the lambda can hand the failure out.
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        Main.midlet.dsp.callSerially(() -> {
            try {
                step.run();
            }
            catch (Exception ex) {
                failure[0] = ex;
            }
            done.countDown();
        });
        // No timeout: a step that never ends stalls the test.
        done.await();
        if (failure[0] != null) {
            throw failure[0];
        }
    }
    
    protected static Image paint(final Canvas canvas) throws Exception {
        // A mutable image of the canvas size, so the test can read the painted pixels.
        final Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onEventThread(() -> {
            // The casts reach the subclasses' own paint and key methods, which this package can
            // call, unlike Canvas's protected ones.
            if (canvas instanceof FileBrowserCanvas) {
                ((FileBrowserCanvas)canvas).paint(screen.getGraphics());
            }
            else {
                ((QuantizerCanvas)canvas).paint(screen.getGraphics());
            }
        });
        return screen;
    }
    
    protected static void press(final Canvas canvas, final int gameAction) throws Exception {
        key(canvas, canvas.getKeyCode(gameAction));
    }
    
    protected static void key(final Canvas canvas, final int keyCode) throws Exception {
        onEventThread(() -> {
            // The preview also gets the release, so each call is one whole press.
            if (canvas instanceof FileBrowserCanvas) {
                ((FileBrowserCanvas)canvas).keyPressed(keyCode);
            }
            else {
                ((QuantizerCanvas)canvas).keyPressed(keyCode);
                ((QuantizerCanvas)canvas).keyReleased(keyCode);
            }
        });
    }
    
    protected static String[] entries(final FileBrowserCanvas fm) throws Exception {
        // Fields are read by name, so renaming one breaks the tests only at run time.
        return (String[])field(fm, "entries");
    }
    
    protected static int number(final Object owner, final String name) throws Exception {
        return ((Integer)field(owner, name)).intValue();
    }
    
    protected static void select(final FileBrowserCanvas fm, final String entry) throws Exception {
        // The entry must be listed, or DOWN is pressed forever.
        while (!entries(fm)[number(fm, "selectedIndex")].equals(entry)) {
            press(fm, Canvas.DOWN);
        }
    }
    
    /**
     * Selects and opens each entry in turn with '*', starting at the browser's current folder.
     */
    protected static void open(final FileBrowserCanvas fm, final String... path) throws Exception {
        for (int i = 0; i < path.length; ++i) {
            // Paints before each selection, as the tests do before reading entries once the folder
            // changes.
            paint(fm);
            select(fm, path[i]);
            key(fm, '*');
        }
        paint(fm);
    }
    
    /**
     * Writes a 64 x 48 image of 3072 colours in the format that the name's extension gives.
     */
    protected static File picture(final File folder, final String name) throws Exception {
        final BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; ++y) {
            for (int x = 0; x < 64; ++x) {
                // Red 0..252, green 0..235, blue 0..220; red and green alone tell all 3072 pixels
                // apart. (10, 3) gives 0x280F1A.
                picture.setRGB(x, y, x * 4 << 16 | y * 5 << 8 | (x + y) * 2);
            }
        }
        folder.mkdirs();
        final File file = new File(folder, name);
        // "grad.gif" gives the format "gif"; a name without '.' would give the whole name.
        ImageIO.write(picture, name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }
    
    protected static int colours(final int[] argb) {
        final Set<Integer> set = new HashSet<Integer>();
        for (int i = 0; i < argb.length; ++i) {
            // Alpha is masked off, so colours differing only there count once.
            set.add(argb[i] & 0xFFFFFF);
        }
        return set.size();
    }
    
    /**
     * The colours in a PNG file that the app wrote.
     */
    protected static int colours(final File png) throws Exception {
        final BufferedImage image = ImageIO.read(png);
        return colours(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
    }
    
    protected static Object field(final Object owner, final String name) throws Exception {
        // Only the object's own class is searched, not its superclasses.
        final Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
