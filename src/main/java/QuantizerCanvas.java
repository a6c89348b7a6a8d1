/*
 * Preview screen for colour reduction: it shows the image reduced to a colour count between 1 and
 * 256, with a slider, and lets keys or the pointer change that count. It requantizes only after
 * input has paused for a second. Ok hands the current preview and count to a NameForm, in single
 * or batch mode as the constructor chose, and Cancel returns to the previous screen. paint also
 * serves as the timer, because it always requests another repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuantizerCanvas extends Canvas
{
    private Image displayImage;
    private Image sourceImage;
    /**
     * Time of the last key or pointer release; together with pendingRefresh it starts the
     * one-second wait before requantizing.
     */
    private long lastInputTime;
    private boolean pendingRefresh;
    /**
     * True when built with the marked-file list, so Ok opens the batch NameForm.
     */
    private boolean multiMode;
    private int levels;
    private int width;
    private int height;
    private Displayable previous;
    private Vector selectedFiles;
    private String imageName;
    private String title;
    
    public QuantizerCanvas(final Image image, final Displayable previous) {
        this.displayImage = null;
        this.levels = 256;
        this.setFullScreenMode(true);
        this.sourceImage = image;
        this.displayImage = image;
        // The preview is reduced at once at 256 levels, before the first paint.
        this.rebuildImage();
        this.multiMode = false;
        this.previous = previous;
        this.pendingRefresh = false;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.title = "Quantizer";
    }
    
    public QuantizerCanvas(final Image image, final Vector files, final Displayable previous, final String imgname) {
        this.displayImage = null;
        this.levels = 256;
        this.setFullScreenMode(true);
        this.sourceImage = image;
        this.displayImage = image;
        this.selectedFiles = files;
        this.imageName = imgname;
        this.rebuildImage();
        this.previous = previous;
        this.multiMode = true;
        this.pendingRefresh = false;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.title = "Quantizer";
    }
    
    public final void paint(final Graphics g) {
        this.setFullScreenMode(true);
        g.setColor(16777215);
        g.fillRect(0, 0, this.width, this.height);
        g.drawImage(this.displayImage, this.width / 2, this.height / 2, 3);
        UiDraw.drawInfo(g, "2+,8-", String.valueOf(this.levels), "");
        UiDraw.drawSlider(g, this.levels, 256);
        UiDraw.drawTitle(g, this.title);
        UiDraw.drawSoftkeys(g, "Ok", "Cancel");
        // Requantize once input has been idle for a second
        if (this.pendingRefresh && System.currentTimeMillis() - this.lastInputTime > 1000L) {
            this.rebuildImage();
            this.repaint();
            this.pendingRefresh = false;
        }
        // Requesting another repaint every time keeps paint running, which lets the idle check
        // above fire even without new input.
        this.repaint();
    }
    
    public final void keyPressed(final int i) {
        final int akey = this.getGameAction(i);
        // Up and down change the count by one and wrap: 256 up becomes 1, and 1 down becomes 256.
        // The slider shows the new count at once, but the preview waits for the release.
        if (akey == 1) {
            this.levels = increaseLevel(this.levels, 256, 1, 1);
        }
        if (akey == 6) {
            this.levels = decreaseLevel(this.levels, 256, 1, 1);
        }
        // The preview passed on is the last rebuilt image; batch mode also passes the count to
        // apply to the marked files.
        if (akey == 8 || i == SoftKeys.leftSoftKey || i == 42) {
            if (this.multiMode) {
                Main.midlet.dsp.setCurrent(new NameForm(this, this.displayImage, this.selectedFiles, this.levels, this.imageName));
            }
            else {
                Main.midlet.dsp.setCurrent(new NameForm(this, this.displayImage));
            }
        }
        if (i == SoftKeys.rightSoftKey || i == 35) {
            Main.midlet.dsp.setCurrent(this.previous);
        }
    }
    
    protected final void pointerPressed(final int x, final int y) {
        final int bh = UiDraw.softkeyHeight();
        if (x < 2 * bh && y > this.height - bh) {
            if (this.multiMode) {
                Main.midlet.dsp.setCurrent(new NameForm(this, this.displayImage, this.selectedFiles, this.levels, this.imageName));
            }
            else {
                Main.midlet.dsp.setCurrent(new NameForm(this, this.displayImage));
            }
            // Returning after a soft-key hit keeps the tap from also moving the slider.
            return;
        }
        if (x > this.width - 2 * bh && y > this.height - bh) {
            Main.midlet.dsp.setCurrent(this.previous);
            return;
        }
        // The slider track starts bh + height/40 below the top, is height - 2*bh - height/20 long,
        // and lies between 90% and 95% of the width. With height 320 and bh 20, a tap at y 152
        // gives y4 124 and y3 264, so the count becomes 256 - 31744 / 264 = 136.
        final int y2 = this.height / 20;
        final int y3 = this.height - 2 * bh - y2;
        final int y4 = y - (bh + this.height / 40);
        if (x > this.width - this.width / 10 && y4 > 0 && x < this.width - this.width / 20 && y4 < y3) {
            // Since 0 < y4 < y3, the result stays between 1 and 256, with the top of the track
            // giving 256.
            this.levels = 256 - (y4 << 8) / y3;
        }
    }
    
    /**
     * Uses the same slider mapping as pointerPressed but ignores the soft keys, so dragging along
     * the track follows the finger.
     */
    protected final void pointerDragged(final int x, final int y) {
        final int bh = UiDraw.softkeyHeight();
        final int y2 = this.height / 20;
        final int y3 = this.height - 2 * bh - y2;
        final int y4 = y - (bh + this.height / 40);
        if (x > this.width - this.width / 10 && y4 > 0 && x < this.width - this.width / 20 && y4 < y3) {
            this.levels = 256 - (y4 << 8) / y3;
        }
    }
    
    /**
     * Any released key, soft keys included, restarts the one-second wait.
     */
    public final void keyReleased(final int i) {
        this.lastInputTime = System.currentTimeMillis();
        this.pendingRefresh = true;
    }
    
    public final void pointerReleased(final int x, final int y) {
        this.lastInputTime = System.currentTimeMillis();
        this.pendingRefresh = true;
    }
    
    /**
     * Held keys step by 16 and wrap instead of clamping: 250 up becomes 1, and 10 down becomes
     * 256.
     */
    public final void keyRepeated(final int i) {
        final int akey = this.getGameAction(i);
        if (akey == 1) {
            this.levels = increaseLevel(this.levels, 256, 1, 16);
        }
        if (akey == 6) {
            this.levels = decreaseLevel(this.levels, 256, 1, 16);
        }
    }
    
    private void rebuildImage() {
        this.displayImage = ImageFiles.reduceColors(this.sourceImage, this.levels);
    }
    
    private static int increaseLevel(final int value, final int max, final int min, final int step) {
        int val = value + step;
        if (val > max) {
            val = min;
        }
        return val;
    }
    
    private static int decreaseLevel(final int value, final int max, final int min, final int step) {
        int val = value - step;
        if (val <= min - 1) {
            val = max;
        }
        return val;
    }
}
