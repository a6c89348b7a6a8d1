/*
 * Creates files under the emulator's e/ root and drives the browser through AppTest's helpers,
 * reading its private fields by reflection. The first test covers the roots listing, the colour of
 * both bands, folders listed before files, the ways to open a folder or go up (soft keys, '*',
 * '#', RIGHT, LEFT, FIRE, taps on the soft key corners), and that an empty folder ignores opening
 * and marking. The second test fills e/ with 30 files and checks that the selection wraps at both
 * ends and that the list scrolls so the highlight stays on screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BrowseTest extends AppTest
{
    @Test
    public void listsRootsThenFoldersFirstAndOpensAndGoesUpByKeysAndTaps() throws Exception {
        new File(this.e, "a.png").createNewFile();
        new File(this.e, "pics").mkdir();
        new File(this.e, "notes.txt").createNewFile();
        new File(this.e, "docs").mkdir();
        final FileBrowserCanvas fm = Main.midlet.fm;
        final Image screen = paint(fm);
        // entries returns the browser's own array, so it is cloned before sorting; sorting it in
        // place would reorder the browser's listing.
        final String[] roots = entries(fm).clone();
        Arrays.sort(roots);
        assertArrayEquals(new String[] { "c/", "e/" }, roots);
        // The title band at the top and the soft key band at the bottom
        final int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // 0x282828 is UiDraw's band colour 2631720 in hex; here it is read at the title band's
        // top-left pixel, and below at the middle of the screen's last row.
        assertEquals(0x282828, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, fm.getWidth() / 2, fm.getHeight() - 1, 1, 1);
        assertEquals(0x282828, pixel[0] & 0xFFFFFF);
        
        select(fm, "e/");
        key(fm, SoftKeys.leftSoftKey);
        paint(fm);
        assertEquals("/e/", fm.currentPath);
        final String[] listed = entries(fm);
        // Two folders and two files, so the first two entries must be the folders and the last two
        // the files.
        assertEquals(4, listed.length);
        assertTrue(listed[0].endsWith("/") && listed[1].endsWith("/"));
        assertTrue(!listed[2].endsWith("/") && !listed[3].endsWith("/"));
        
        select(fm, "pics/");
        key(fm, '*');
        assertEquals("/e/pics/", fm.currentPath);
        // The right soft key goes back up to /e/, which is why docs/ can then be selected.
        key(fm, SoftKeys.rightSoftKey);
        paint(fm);
        select(fm, "docs/");
        press(fm, Canvas.RIGHT);
        assertEquals("/e/docs/", fm.currentPath);
        // The folder is empty: opening or marking does nothing.
        paint(fm);
        key(fm, SoftKeys.leftSoftKey);
        press(fm, Canvas.FIRE);
        key(fm, '0');
        // A tap on the bottom-left corner falls in the soft key band on the left side, and like
        // the keys before it must leave an empty folder open.
        onEventThread(() -> fm.pointerPressed(0, fm.getHeight() - 1));
        assertEquals("/e/docs/", fm.currentPath);
        press(fm, Canvas.LEFT);
        paint(fm);
        final String first = entries(fm)[0];
        press(fm, Canvas.FIRE);
        // Folders are listed first, so entries[0] of /e/ is a folder and FIRE opens it.
        assertEquals("/e/" + first, fm.currentPath);
        key(fm, '#');
        assertEquals("/e/", fm.currentPath);
        // A tap on the bottom-right corner goes up like the right soft key, here from /e/ to the
        // roots.
        onEventThread(() -> fm.pointerPressed(fm.getWidth() - 1, fm.getHeight() - 1));
        assertEquals("/", fm.currentPath);
        // At the roots there is nothing above, so '#' leaves the path at "/".
        key(fm, '#');
        assertEquals("/", fm.currentPath);
        paint(fm);
        select(fm, "e/");
        onEventThread(() -> fm.pointerPressed(0, fm.getHeight() - 1));
        assertEquals("/e/", fm.currentPath);
    }
    
    /**
     * The highlighted row is the selected entry, and it stays between the title and soft key bands.
     */
    private static void assertHighlightOnScreen(final FileBrowserCanvas fm) throws Exception {
        final int row = number(fm, "rowHeight");
        final int y = number(fm, "selectionY");
        // selectionY is measured below topOffset, so dividing it by the row height gives the row's
        // place among the visible entries.
        assertEquals(number(fm, "selectedIndex") - number(fm, "firstIndex"), y / row);
        // The row's bottom edge must not reach into the soft key band.
        assertTrue(y >= 0 && number(fm, "topOffset") + y + row <= fm.getHeight() - UiDraw.softkeyHeight());
    }
    
    @Test
    public void wrapsAtBothEndsAndScrollsALongListing() throws Exception {
        for (int i = 0; i < 30; ++i) {
            new File(this.e, "f" + i + ".txt").createNewFile();
        }
        final FileBrowserCanvas fm = Main.midlet.fm;
        open(fm, "e/");
        // UP from the first of the 30 entries wraps to the last, index 29.
        press(fm, Canvas.UP);
        assertEquals(29, number(fm, "selectedIndex"));
        assertHighlightOnScreen(fm);
        // DOWN from the last wraps back to index 0, and the view scrolls back to the top.
        press(fm, Canvas.DOWN);
        assertEquals(0, number(fm, "selectedIndex"));
        assertEquals(0, number(fm, "firstIndex"));
        for (int i = 1; i < 30; ++i) {
            press(fm, Canvas.DOWN);
            assertEquals(i, number(fm, "selectedIndex"));
            assertHighlightOnScreen(fm);
        }
        // 30 rows need scrolling, so stepping down to the end must have moved firstIndex.
        assertTrue(number(fm, "firstIndex") > 0);
        for (int i = 28; i >= 0; --i) {
            press(fm, Canvas.UP);
            assertEquals(i, number(fm, "selectedIndex"));
            assertHighlightOnScreen(fm);
        }
        assertEquals(0, number(fm, "firstIndex"));
    }
}
