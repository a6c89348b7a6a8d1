import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PreviewTest extends AppTest
{
    /**
     * The colours of the 64 x 48 image in the middle of the painted preview.
     */
    private static int shownColours(final QuantizerCanvas preview) throws Exception {
        final Image screen = paint(preview);
        final int[] argb = new int[64 * 48];
        // The preview centres the image: offsets (width - 64) / 2 and (height - 48) / 2.
        screen.getRGB(argb, 0, 64, (preview.getWidth() - 64) / 2, (preview.getHeight() - 48) / 2, 64, 48);
        return colours(argb);
    }
    
    /**
     * Lets input rest for a second. The next paint reduces the image again, the one after shows it.
     */
    private static int coloursAfterASecond(final QuantizerCanvas preview) throws Exception {
        // Just past the second that input must rest.
        Thread.sleep(1100);
        paint(preview);
        return shownColours(preview);
    }
    
    @Test
    public void opensAnImageReducedAndReducesItAgainToTheChosenCount() throws Exception {
        picture(new File(this.e, "pics"), "grad.gif");
        new File(this.e, "pics/empty.png").createNewFile();
        final FileBrowserCanvas fm = Main.midlet.fm;
        open(fm, "e/", "pics/");
        // An image that cannot be read shows an error and leaves the browser working.
        select(fm, "empty.png");
        press(fm, Canvas.FIRE);
        assertEquals("Error", shown(Alert.class).getTitle());
        // The test puts the browser back itself rather than waiting out the alert's two seconds.
        Main.midlet.dsp.setCurrent(fm);
        select(fm, "grad.gif");
        press(fm, Canvas.FIRE);
        final QuantizerCanvas preview = shown(QuantizerCanvas.class);
        // An image opens at 256 colours.
        assertEquals(256, number(preview, "levels"));
        assertTrue(shownColours(preview) <= 256);
        // UP and DOWN wrap within 1..256; a held key moves by 16.
        press(preview, Canvas.UP);
        assertEquals(1, number(preview, "levels"));
        press(preview, Canvas.DOWN);
        assertEquals(256, number(preview, "levels"));
        for (int i = 0; i < 15; ++i) {
            onEventThread(() -> preview.keyRepeated(preview.getKeyCode(Canvas.DOWN)));
        }
        for (int i = 0; i < 12; ++i) {
            press(preview, Canvas.DOWN);
        }
        // 256 - 15 × 16 = 16, then 12 single presses: 16 - 12 = 4.
        assertEquals(4, number(preview, "levels"));
        // Until input rests, the shown image is still the earlier reduction.
        assertTrue(shownColours(preview) > 4);
        assertTrue(coloursAfterASecond(preview) <= 4);
        
        // The slider: its top means 256, and its last pixel still leaves one colour or more.
        final int x = preview.getWidth() - preview.getWidth() / 10 + 2;
        final int top = UiDraw.softkeyHeight() + preview.getHeight() / 40;
        final int length = preview.getHeight() - 2 * UiDraw.softkeyHeight() - preview.getHeight() / 20;
        onEventThread(() -> {
            preview.pointerPressed(x, top + length / 2);
            preview.pointerReleased(x, top + length / 2);
        });
        // Half the track reads as about 128; the delta of 1 allows rounding.
        assertEquals(128, number(preview, "levels"), 1);
        // One pixel below the track's last; the count must still not fall under 1.
        onEventThread(() -> preview.pointerPressed(x, top + length));
        assertTrue(number(preview, "levels") >= 1);
        onEventThread(() -> {
            preview.pointerDragged(x, top + length - 1);
            preview.pointerReleased(x, top + length - 1);
        });
        final int levels = number(preview, "levels");
        assertTrue(levels >= 1 && levels < 4);
        // The reduction after the rest uses the count the drag left.
        assertTrue(coloursAfterASecond(preview) <= levels);
        
        key(preview, '#');
        // '#' returns to the same browser, not a new one.
        assertEquals(fm, shown(FileBrowserCanvas.class));
    }
}
