import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing shared by the full-screen canvases, which have the browser's size. The title band at the
 * top and the soft key band at the bottom are softkeyHeight() tall.
 */
public final class UiDraw
{
    /**
     * System face, bold, small: FACE_SYSTEM, STYLE_BOLD, SIZE_SMALL.
     */
    private static final Font font = Font.getFont(0, 1, 8);
    /**
     * 0x282828, the colour BrowseTest reads in both bands.
     */
    private static final int bandColor = 2631720;
    private static final int textColor = 15658734;
    
    /**
     * The soft key font's height plus three pixels, as FileBrowserCanvas.topOffset.
     */
    public static int softkeyHeight() {
        return UiDraw.font.getHeight() + 3;
    }
    
    public static void drawTitle(final Graphics g, final String title) {
        drawBand(g, 0);
        // Anchor 17 is HCENTER | TOP. Sizes come from the browser, so Main.midlet.fm must exist
        // before any drawing.
        g.drawString(title, Main.midlet.fm.getWidth() / 2, 1, 17);
    }
    
    public static void drawSoftkeys(final Graphics g, final String left, final String right) {
        final int top = Main.midlet.fm.getHeight() - softkeyHeight();
        drawBand(g, top);
        // 20 is TOP | LEFT, 24 below is TOP | RIGHT.
        g.drawString(left, 2, top + 1, 20);
        g.drawString(right, Main.midlet.fm.getWidth() - 2, top + 1, 24);
    }
    
    /**
     * Shows the key hint and the colour count below the title band, followed by note.
     */
    public static void drawInfo(final Graphics g, final String hint, final String count, final String note) {
        g.setFont(UiDraw.font);
        g.setColor(0);
        g.drawString(new StringBuffer().append(hint).append("  ").append(count).append(" ").append(note).toString(), 2, softkeyHeight() + 1, 20);
    }
    
    /**
     * The vertical track that QuantizerCanvas reads pointer positions against: x from 90% to 95%
     * of the width, its top meaning max, with a mark at value.
     */
    public static void drawSlider(final Graphics g, final int value, final int max) {
        final int width = Main.midlet.fm.getWidth();
        final int height = Main.midlet.fm.getHeight();
        final int top = softkeyHeight() + height / 40;
        // At height 320 with bands 15 tall: top 15 + 8 = 23, length 320 - 30 - 16 = 274.
        final int length = height - 2 * softkeyHeight() - height / 20;
        final int x = width - width / 10;
        g.setColor(10066329);
        g.fillRect(x, top, width / 20, length);
        g.setColor(39213);
        // A 3-pixel mark, top at max, bottom at 0; max must not be 0. Value 128 of 256 on 274
        // pixels: 23 + 137 - 1 = 159.
        g.fillRect(x - 2, top + (max - value) * length / max - 1, width / 20 + 4, 3);
    }
    
    private static void drawBand(final Graphics g, final int top) {
        g.setColor(UiDraw.bandColor);
        g.fillRect(0, top, Main.midlet.fm.getWidth(), softkeyHeight());
        g.setFont(UiDraw.font);
        g.setColor(UiDraw.textColor);
    }
}
