/*
 * Runs the whole save path: open an image from the browser, set the colour count with the slider,
 * press the left soft key for the name form, type a name and fire the form's Ok command, then read
 * the PNG files that the app wrote. One test saves a single preview under a typed name, one saves
 * every marked image plus the preview with a suffix, and one checks that an existing target shows
 * an "Error" alert and leaves the file as it was.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SaveTest extends AppTest
{
    /**
     * Opens the selected image, sets the count to levels with the slider, lets the preview reduce
     * the image again and presses Ok.
     */
    private static NameForm previewAndOk(final FileBrowserCanvas fm, final int levels) throws Exception {
        press(fm, Canvas.FIRE);
        final QuantizerCanvas preview = shown(QuantizerCanvas.class);
        final int length = preview.getHeight() - 2 * UiDraw.softkeyHeight() - preview.getHeight() / 20;
        // The slider point for levels, rounded up: (256 - levels) * length / 256 pixels below the
        // track top, so with levels 6 and a length of 256 it is 250 pixels down.
        final int y = UiDraw.softkeyHeight() + preview.getHeight() / 40 + ((256 - levels) * length + 255) / 256;
        onEventThread(() -> {
            // The x is two pixels inside the track's left edge at 90% of the width.
            preview.pointerPressed(preview.getWidth() - preview.getWidth() / 10 + 2, y);
            // The release comes at x 0, and the count set by the press must still stand.
            preview.pointerReleased(0, y);
        });
        assertEquals(levels, number(preview, "levels"));
        // Over a second without input lets this paint reduce the image to the new count before Ok
        // is pressed.
        Thread.sleep(1100);
        paint(preview);
        key(preview, SoftKeys.leftSoftKey);
        return shown(NameForm.class);
    }
    
    private static void ok(final NameForm form, final String name) throws Exception {
        ((TextField)form.get(0)).setString(name);
        // The form's Ok command is read by reflection and handed to commandAction on the event
        // thread, as a press of Ok would be.
        final Command ok = (Command)field(form, "okCommand");
        onEventThread(() -> form.commandAction(ok, form));
    }
    
    @Test
    public void savesThePreviewUnderATypedName() throws Exception {
        picture(new File(this.e, "pics"), "grad.png");
        final FileBrowserCanvas fm = Main.midlet.fm;
        open(fm, "e/", "pics/");
        final NameForm form = previewAndOk(fm, 6);
        assertEquals("Image name", form.getTitle());
        // The default name is the image's name without its extension.
        assertEquals("grad", ((TextField)form.get(0)).getString());
        // An empty name keeps the form on screen and saves nothing.
        ok(form, "");
        assertEquals(form, Main.midlet.dsp.getCurrent());
        ok(form, "small");
        assertEquals(fm, shown(FileBrowserCanvas.class));
        assertTrue(colours(new File(this.e, "pics/small.png")) <= 6);
        assertTrue(Arrays.asList(entries(fm)).contains("small.png"));
    }
    
    @Test
    public void savesEveryMarkedImageAndThePreviewWithASuffix() throws Exception {
        // x.png in folder a and y.jpg in folder b get marked; z.png in b is the previewed image.
        picture(new File(this.e, "a"), "x.png");
        picture(new File(this.e, "b"), "y.jpg");
        picture(new File(this.e, "b"), "z.png");
        final FileBrowserCanvas fm = Main.midlet.fm;
        open(fm, "e/", "a/");
        select(fm, "x.png");
        key(fm, '0');
        assertEquals("Added", shown(Alert.class).getTitle());
        // '#' goes back up to /e/ so that b/ can be opened from there.
        key(fm, '#');
        open(fm, "b/");
        select(fm, "y.jpg");
        key(fm, '0');
        select(fm, "z.png");
        final NameForm form = previewAndOk(fm, 3);
        assertEquals("Name added to image", form.getTitle());
        // With marked files the form asks for a suffix, starting from "_".
        assertEquals("_", ((TextField)form.get(0)).getString());
        ok(form, "_q");
        assertEquals(fm, shown(FileBrowserCanvas.class));
        // Each marked image and the preview is saved beside its source as PNG, the suffix after
        // the base name, the JPEG included.
        final String[] saved = { "a/x_q.png", "b/y_q.png", "b/z_q.png" };
        for (int i = 0; i < saved.length; ++i) {
            assertTrue(colours(new File(this.e, saved[i])) <= 3);
        }
        // The marks are cleared after the batch is saved.
        assertTrue(((Vector)field(fm, "markedFiles")).isEmpty());
        final String[] listed = entries(fm).clone();
        Arrays.sort(listed);
        // The browser stays in b, and its listing shows the two new files.
        assertArrayEquals(new String[] { "y.jpg", "y_q.png", "z.png", "z_q.png" }, listed);
    }
    
    @Test
    public void aNameThatExistsOrAFileThatCannotBeWrittenShowsTheErrorAlert() throws Exception {
        final File taken = picture(new File(this.e, "pics"), "grad.png");
        final byte[] before = Files.readAllBytes(taken.toPath());
        final FileBrowserCanvas fm = Main.midlet.fm;
        open(fm, "e/", "pics/");
        final NameForm form = previewAndOk(fm, 6);
        ok(form, "grad");
        assertEquals("Error", ((Alert)Main.midlet.dsp.getCurrent()).getTitle());
        // The existing file's bytes are unchanged after the refused save.
        assertArrayEquals(before, Files.readAllBytes(taken.toPath()));
        
        // A batch target that exists already cannot be created.
        Main.midlet.dsp.setCurrent(fm);
        shown(FileBrowserCanvas.class);
        // Marks grad.png itself, still the selected entry, so with an empty suffix the batch
        // target is the existing grad.png.
        key(fm, '0');
        final NameForm batch = previewAndOk(fm, 6);
        ok(batch, "");
        Thread.sleep(200);
        assertEquals("Error", ((Alert)Main.midlet.dsp.getCurrent()).getTitle());
        // After the batch error the browser is not brought back.
        assertFalse(fm == Main.midlet.dsp.getCurrent());
    }
}
