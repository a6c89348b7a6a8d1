/*
 * Calls OctreeQuantizer.quantize directly, without the emulator; quantize overwrites the pixel
 * rows it is given with palette indices and returns the palette. The tests check that the palette
 * stays within the limit with every index valid, that a few colours under the limit come back
 * exact, that a large pixel-count sum gives the right mean colour, and that a tree folded at its
 * deepest level still ends within the limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class QuantizerTest
{
    private static int[][] randomPixels(final int width, final int height) {
        // The fixed seed gives the same pixels on every call, so each limit in the first test
        // quantizes the same image.
        final Random random = new Random(7);
        final int[][] pixels = new int[height][width];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Alpha is set to opaque so every pixel is a full ARGB value like those in the
                // palette.
                pixels[y][x] = 0xFF000000 | random.nextInt(0x1000000);
            }
        }
        return pixels;
    }
    
    private static void assertPaletteWithinLimitAndIndicesValid(final int[][] indexed, final int[] palette, final int limit) {
        // The palette must hold one colour or more and no more than the limit.
        assertTrue(palette.length >= 1 && palette.length <= limit);
        for (int y = 0; y < indexed.length; ++y) {
            for (int x = 0; x < indexed[y].length; ++x) {
                assertTrue(indexed[y][x] >= 0 && indexed[y][x] < palette.length);
            }
        }
    }
    
    @Test
    public void paletteStaysWithinTheLimitAndEveryPixelBecomesAPaletteIndex() {
        final int[] limits = { 1, 2, 5, 64, 256 };
        for (int i = 0; i < limits.length; ++i) {
            final int[][] pixels = randomPixels(60, 40);
            final int[] palette = OctreeQuantizer.quantize(pixels, limits[i]);
            assertPaletteWithinLimitAndIndicesValid(pixels, palette, limits[i]);
        }
    }
    
    @Test
    public void fewerColoursThanTheLimitKeepTheirExactColours() {
        final int[] colours = { 0xFF000000, 0xFFFFFFFF, 0xFF123456, 0xFF123457, 0xFFFF8000 };
        final int[][] pixels = new int[10][10];
        for (int i = 0; i < 100; ++i) {
            // Since 7 and 5 share no factor, i * 7 % 5 steps through 0, 2, 4, 1, 3, so each of the
            // five colours fills 20 pixels.
            pixels[i / 10][i % 10] = colours[i * 7 % 5];
        }
        // Copies of the rows are kept because quantize overwrites pixels with indices.
        final int[][] source = new int[10][];
        for (int y = 0; y < 10; ++y) {
            source[y] = pixels[y].clone();
        }
        final int[] palette = OctreeQuantizer.quantize(pixels, 8);
        // Five colours under a limit of 8 keep five entries, even 0xFF123456 and 0xFF123457, which
        // differ by one in blue.
        assertEquals(5, palette.length);
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 10; ++x) {
                assertEquals(source[y][x], palette[pixels[y][x]]);
            }
        }
    }
    
    /**
     * 160,000 pixels in one octant of the colour cube: each adds 16,384 to that octant's node,
     * beyond what an int holds.
     */
    @Test
    public void anOctantOfManyPixelsKeepsItsOwnColour() {
        final int[][] pixels = new int[400][400];
        for (int i = 0; i < 160000; ++i) {
            pixels[i / 400][i % 400] = (i < 150000) ? 0xFF101010 : 0xFF303030;
        }
        // The one light pixel replaces a dark one, leaving 149,999 of 0x101010 and 10,000 of
        // 0x303030.
        pixels[0][0] = 0xFFF0F0F0;
        final int[] palette = OctreeQuantizer.quantize(pixels, 2);
        assertEquals(0xFFF0F0F0, palette[pixels[0][0]]);
        // Both dark colours fall in the same octant and merge into their mean weighted by pixel
        // count: (149,999 * 16 + 10,000 * 48) / 159,999 = 18, which is 0x12 per channel.
        assertEquals(0xFF121212, palette[pixels[1][0]]);
        assertEquals(0xFF121212, palette[pixels[399][399]]);
    }
    
    /**
     * 100,000 different colours grow the tree past its node limit, so its deepest level is folded
     * (quantize prints "l" when it does) before the palette is pruned to the limit.
     */
    @Test
    public void foldOfTheDeepestLevelStillEndsWithinTheLimit() {
        final int[][] pixels = randomPixels(400, 250);
        final Set<Integer> distinct = new HashSet<Integer>();
        for (int y = 0; y < 250; ++y) {
            for (int x = 0; x < 400; ++x) {
                distinct.add(pixels[y][x]);
            }
        }
        // 100,000 random draws from 16,777,216 colours repeat rarely, so more than 90,000 distinct
        // colours are expected.
        assertTrue(distinct.size() > 90000);
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured so the test can see what quantize prints.
        System.setOut(new PrintStream(printed));
        final int[] palette;
        try {
            palette = OctreeQuantizer.quantize(pixels, 200);
        }
        finally {
            // Restored in finally so the output is put back even when quantize throws.
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("l"));
        assertPaletteWithinLimitAndIndicesValid(pixels, palette, 200);
    }
}
