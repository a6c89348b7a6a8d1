/*
 * Full-screen file browser that lists a folder through ImageFiles, shows folders first with an
 * icon for each kind of entry, and lets the user move a highlight, enter folders, go up, mark
 * image files and open an image in a QuantizerCanvas. Key and pointer handlers change only the
 * path and the scroll fields (currentPath, firstIndex, selectedIndex, selectionY) and then request
 * a repaint. paint rereads the folder when needsReload is set and draws everything into an
 * off-screen buffer before copying it to the screen. NameForm later uses currentPath, clearMarked
 * and reload, so the marked list and the path outlive each QuantizerCanvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowserCanvas extends Canvas
{
    /**
     * Full paths (folder plus entry) of images marked with key 0, in marking order; marking the
     * same file twice adds it twice.
     */
    private Vector markedFiles;
    /**
     * Folder listing as left by loadEntries; any name containing "/" is treated as a folder.
     */
    private String[] entries;
    /**
     * Folder being shown, ending with "/" so entry names and saved file names can be appended to
     * it directly.
     */
    public String currentPath;
    private Image icons;
    private Image imageIcon;
    private Image folderIcon;
    private Image fileIcon;
    private String[] imageExtensions;
    private int canvasHeight;
    private int canvasWidth;
    private Font itemFont;
    private Font softkeyFont;
    private String[] softkeyLabels;
    private int textColor;
    private int selectedTextColor;
    private int itemColor;
    private int borderColor;
    private int highlightColor;
    private int selectedItemColor;
    private int rowHeight;
    /**
     * Height kept free above the list for the title; the scroll math subtracts it twice from the
     * screen height to get the list area.
     */
    private int topOffset;
    /**
     * Set when the path changes so the next paint rereads the folder; paint clears it.
     */
    private boolean needsReload;
    /**
     * Scratch y of the row being drawn, used only inside paint.
     */
    private int rowY;
    /**
     * Pixel offset of the highlight below the list top; the handlers keep it equal to
     * (selectedIndex - firstIndex) * rowHeight.
     */
    private int selectionY;
    /**
     * Index of the entry drawn in the top row.
     */
    private int firstIndex;
    private int selectedIndex;
    /**
     * Canvas-sized off-screen image; each paint draws here first so the screen receives one
     * finished frame.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    
    public FileBrowserCanvas(final String startPath) {
        this.imageExtensions = new String[] { "gif", "jpeg", "jpg", "bmp", "png", "ico", "wbmp", "bmx", "tga", "psd", "ppm", "pbm", "pgm" };
        this.itemFont = Font.getFont(0, 1, 8);
        this.softkeyFont = Font.getFont(0, 1, 8);
        this.textColor = 15658734;
        this.selectedTextColor = 10673145;
        this.itemColor = 9613824;
        this.borderColor = 9613824;
        this.highlightColor = 39213;
        this.selectedItemColor = 2631720;
        this.rowY = 0;
        this.selectionY = 0;
        this.firstIndex = 0;
        this.selectedIndex = 0;
        this.currentPath = startPath;
        this.markedFiles = new Vector();
        this.needsReload = true;
        // Full-screen mode is switched on before the size is read, so the buffer covers the whole
        // display.
        this.setFullScreenMode(true);
        this.canvasHeight = this.getHeight();
        this.canvasWidth = this.getWidth();
        this.buffer = Image.createImage(this.canvasWidth, this.canvasHeight);
        this.bufferGraphics = this.buffer.getGraphics();
        // The three icons sit side by side on one 15-pixel-high sheet and are cut out at x 0, 16
        // and 30; if cutting fails, the exception is dropped and the icons stay null.
        this.icons = new ResourceLoader().loadImage(0, 763);
        try {
            this.imageIcon = Image.createImage(this.icons, 0, 0, 16, 15, 0);
            this.folderIcon = Image.createImage(this.icons, 16, 0, 14, 15, 0);
            this.fileIcon = Image.createImage(this.icons, 30, 0, 13, 15, 0);
        }
        catch (Exception ex) {}
        // Each row gets 2 pixels beyond the item font height; the top gap follows the soft-key
        // font, which the title is drawn in.
        this.rowHeight = this.itemFont.getHeight() + 2;
        this.topOffset = this.softkeyFont.getHeight() + 3;
        this.softkeyLabels = new String[] { "Open", "Back" };
    }
    
    /**
     * The folder is reread first, so entries is set before its length is used; rows are then drawn
     * from firstIndex to the end, and rows past the bottom edge are clipped.
     */
    public final void paint(final Graphics g) {
        this.setFullScreenMode(true);
        final Graphics gfx = this.bufferGraphics;
        this.loadEntries();
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        gfx.setFont(this.itemFont);
        gfx.setColor(this.textColor);
        // Shifting the origin lets rows and the highlight use list-relative y values such as
        // selectionY.
        gfx.translate(0, this.topOffset);
        if (this.entries.length > 0) {
            // The highlight is filled before any text, so the row's icon and name are drawn over
            // it.
            gfx.setColor(this.highlightColor);
            gfx.fillRect(-1, this.selectionY, this.getWidth(), this.rowHeight - 1);
            gfx.setColor(this.borderColor);
            gfx.drawRect(-1, this.selectionY - 1, this.getWidth(), this.rowHeight);
        }
        this.rowY = 0;
        int index = this.firstIndex;
        while (index < this.entries.length) {
            gfx.setColor(this.itemColor);
            if (this.rowY == this.selectionY) {
                // Shadow text under the selected row
                gfx.setColor(this.selectedItemColor);
                gfx.drawString(this.entries[index], 19, this.rowY + 1, 0);
                gfx.setColor(this.selectedTextColor);
            }
            // A slash marks a folder; otherwise the extension picks the image icon or the
            // plain-file icon.
            if (this.entries[index].indexOf("/") != -1) {
                gfx.drawImage(this.folderIcon, 1, this.rowY + 1, 0);
            }
            else if (hasExtension(this.imageExtensions, this.entries[index])) {
                gfx.drawImage(this.imageIcon, 1, this.rowY + 1, 0);
            }
            else {
                gfx.drawImage(this.fileIcon, 1, this.rowY + 1, 0);
            }
            gfx.drawString(this.entries[index], 18, this.rowY, 0);
            this.rowY += this.rowHeight;
            ++index;
        }
        // Undoing the shift before the title and soft keys keeps those in screen coordinates.
        gfx.translate(0, -this.topOffset);
        UiDraw.drawTitle(this.bufferGraphics, this.currentPath);
        UiDraw.drawSoftkeys(this.bufferGraphics, this.softkeyLabels[0], this.softkeyLabels[1]);
        this.needsReload = false;
        // Anchor 3 is horizontal plus vertical centre, so the buffer centred on the screen
        // midpoint covers the screen exactly.
        g.drawImage(this.buffer, this.canvasWidth / 2, this.canvasHeight / 2, 3);
    }
    
    /**
     * Does nothing unless needsReload is set; otherwise it copies the listing into an array and
     * reorders it in two passes that keep listing order within each group, e.g. a.png, img/,
     * b.txt, docs/ becomes img/, docs/, a.png, b.txt.
     */
    private void loadEntries() {
        if (this.needsReload) {
            final Vector files = ImageFiles.list(this.currentPath);
            String[] ss = new String[files.size()];
            for (int i = 0; i < files.size(); ++i) {
                ss[i] = (String)files.elementAt(i);
            }
            this.entries = ss;
            // Folders first, then files
            final String[] unsorted = this.entries;
            final String[] list = new String[unsorted.length];
            int nextindex = 0;
            for (int fi = 0; fi < unsorted.length; ++fi) {
                if (unsorted[fi].indexOf("/") != -1) {
                    list[nextindex] = unsorted[fi];
                    ++nextindex;
                }
            }
            for (int fi = 0; fi < unsorted.length; ++fi) {
                if (unsorted[fi].indexOf("/") == -1) {
                    list[nextindex] = unsorted[fi];
                    ++nextindex;
                }
            }
            this.entries = list;
        }
    }
    
    /**
     * The search for '/' starts one character before the end to skip the trailing slash: for
     * /e/pics/ it finds index 2 and the path becomes /e/. When no slash is found, as for "/", the
     * path is set to "/" and the selection resets.
     */
    private void goUp() {
        int sas = this.currentPath.lastIndexOf(47, this.currentPath.length() - 2);
        if (sas != -1) {
            this.currentPath = this.currentPath.substring(0, sas + 1);
            this.needsReload = true;
            this.selectionY = 0;
            this.selectedIndex = 0;
            this.firstIndex = 0;
        }
        else {
            this.currentPath = "/";
            this.selectionY = 0;
            this.selectedIndex = 0;
            this.firstIndex = 0;
        }
    }
    
    /**
     * Folder entries are appended to the path and the view returns to the top. Image entries are
     * loaded and opened in QuantizerCanvas, in single mode when nothing is marked and in batch
     * mode with the marked paths otherwise. Any other entry does nothing, and a null image leaves
     * the browser on screen.
     */
    private void open(final String option) {
        int index = option.indexOf("/");
        if (index != -1) {
            this.currentPath = new StringBuffer().append(this.currentPath).append(option).toString();
            this.needsReload = true;
            this.selectedIndex = 0;
            this.firstIndex = 0;
            this.selectionY = 0;
        }
        else if (hasExtension(this.imageExtensions, option)) {
            if (this.markedFiles.isEmpty()) {
                final Image image = ImageFiles.load(this.currentPath, option);
                // hasExtension guarantees a dot, so the text before the last '.' is the base name;
                // single mode leaves it in Main.midlet.imgname as NameForm's default.
                index = option.lastIndexOf(46);
                final String name = option.substring(0, index);
                Main.midlet.imgname = name;
                if (image != null) {
                    Main.midlet.dsp.setCurrent(new QuantizerCanvas(image, this));
                }
            }
            else {
                final Image image = ImageFiles.load(this.currentPath, option);
                index = option.lastIndexOf(46);
                final String name = option.substring(0, index);
                if (image != null) {
                    // Batch mode passes the base name on, and NameForm adds the suffix to it when
                    // naming the shown image.
                    Main.midlet.dsp.setCurrent(new QuantizerCanvas(image, this.markedFiles, this, name));
                }
            }
        }
    }
    
    /**
     * Each check below runs in turn, so one key can match several of them; the final repaint shows
     * every change. Open responds to the left soft key, key code 42 and the right or fire game
     * actions; going up responds to the left game action, the right soft key and key code 35.
     */
    public final void keyPressed(final int i) {
        final int akey = this.getGameAction(i);
        if ((i == SoftKeys.leftSoftKey || i == 42) && this.entries.length > 0) {
            this.open(this.entries[this.selectedIndex]);
        }
        if (akey == 2 || i == SoftKeys.rightSoftKey || i == 35) {
            this.goUp();
        }
        switch (akey) {
            case 1: {
                if (this.entries.length > 0) {
                    if (this.selectedIndex == 0) {
                        // Wrap around to the last entry
                        this.selectedIndex = this.entries.length - 1;
                        // (height - 2 * topOffset) / rowHeight is the number of rows that fit:
                        // height 320, topOffset 15 and rowHeight 14 give 20. With 25 entries,
                        // wrapping up selects index 24 with firstIndex 6 and selectionY 18 * 14 =
                        // 252.
                        if (this.entries.length > (this.getHeight() - 2 * this.topOffset) / this.rowHeight) {
                            this.firstIndex = this.entries.length - (this.getHeight() - 2 * this.topOffset) / this.rowHeight + 1;
                            this.selectionY = (this.entries.length - 1 - this.firstIndex) * this.rowHeight;
                            break;
                        }
                        this.selectionY = (this.entries.length - 1) * this.rowHeight;
                        break;
                    }
                    else if (this.selectionY == 0 & this.selectedIndex > 0) {
                        --this.firstIndex;
                        --this.selectedIndex;
                        break;
                    }
                    else if (this.selectionY > 0) {
                        this.selectionY -= this.rowHeight;
                        --this.selectedIndex;
                        break;
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 6: {
                this.moveDown();
                break;
            }
            case 5:
            case 8: {
                if (this.entries.length > 0) {
                    this.open(this.entries[this.selectedIndex]);
                }
                break;
            }
        }
        switch (i) {
            // Key '0' marks an image for batch processing
            case 48: {
                if (this.entries.length > 0 && hasExtension(this.imageExtensions, this.entries[this.selectedIndex])) {
                    // The full path is stored so NameForm can load and save each marked file
                    // without knowing the folder it was marked in.
                    this.markedFiles.addElement(new StringBuffer().append(this.currentPath).append(this.entries[this.selectedIndex]).toString());
                    final Alert added = new Alert("Added", this.entries[this.selectedIndex], null, AlertType.INFO);
                    added.setTimeout(1000);
                    // The alert closes after one second and returns to this canvas; the highlight
                    // then moves on, so repeated presses mark consecutive files.
                    Main.midlet.dsp.setCurrent(added, this);
                    this.moveDown();
                }
                break;
            }
        }
        this.repaint();
    }
    
    /**
     * Taps in the bottom soft-key strip, softkeyHeight high and twice that wide at each corner,
     * act as Open on the left and Back on the right; any other tap only repaints.
     */
    protected final void pointerPressed(final int x, final int y) {
        final int bh = UiDraw.softkeyHeight();
        if (x < 2 * bh && y > this.canvasHeight - bh && this.entries.length > 0) {
            this.open(this.entries[this.selectedIndex]);
        }
        else if (x > this.canvasWidth - 2 * bh && y > this.canvasHeight - bh) {
            this.goUp();
        }
        this.repaint();
    }
    
    /**
     * A held key repeats its press action, so holding down scrolls continuously.
     */
    public final void keyRepeated(final int keyCode) {
        this.keyPressed(keyCode);
    }
    
    /**
     * Moves the highlight one entry down and wraps from the last entry to the top. Near the bottom
     * it scrolls instead: with the 20-row example, once selectedIndex passes 17, the list scrolls
     * when selectionY is at least 290 - 28 = 262, i.e. from row 19 (selectionY 266).
     */
    private void moveDown() {
        if (this.entries.length > 0) {
            if (this.selectedIndex == this.entries.length - 1) {
                this.selectionY = 0;
                this.selectedIndex = 0;
                this.firstIndex = 0;
            }
            else if (this.selectedIndex > (this.getHeight() - 2 * this.topOffset) / this.rowHeight - 3) {
                if (this.selectionY >= this.getHeight() - 2 * this.topOffset - 2 * this.rowHeight) {
                    ++this.firstIndex;
                    ++this.selectedIndex;
                }
                else {
                    ++this.selectedIndex;
                    this.selectionY += this.rowHeight;
                }
            }
            else {
                this.selectionY += this.rowHeight;
                ++this.selectedIndex;
            }
        }
    }
    
    private static boolean hasExtension(final String[] extensions, final String filename) {
        for (int i = 0; i < extensions.length; ++i) {
            // Case-insensitive suffix test with the dot, so every match has a base name to cut.
            if (filename.toLowerCase().endsWith(new StringBuffer().append(".").append(extensions[i]).toString())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * After this, open runs in single mode again, because the mode depends on whether the list is
     * empty.
     */
    public final void clearMarked() {
        this.markedFiles.removeAllElements();
    }
    
    /**
     * Rereads the folder now rather than on the next paint, so entries includes files just saved;
     * the scroll position is left as it was.
     */
    public final void reload() {
        this.needsReload = true;
        this.loadEntries();
    }
}
