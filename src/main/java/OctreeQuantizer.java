/**
 * Reduces a pixel grid to at most colorLimit colours with an octree. Every pixel is pushed down
 * the tree, then the tree is pruned by error until few enough nodes hold pixels. A palette of
 * averaged colours is built from those nodes, and each pixel in the state's grid is replaced by
 * its palette index. The palette is returned.
 */
public final class OctreeQuantizer
{
    private static int[] squares = new int[511];
    static int[] shifts;
    
    public static int[] quantize(final int[][] pixels, final int colorLimit) {
        QuantizerState qstate = new QuantizerState(pixels, colorLimit);
        final int[][] source = qstate.pixels;
        final int height = source.length;
        final int width = source[0].length;
        for (int y = height; y-- > 0;) {
            for (int x = width; x-- > 0;) {
                final int argb = source[y][x];
                final int r = argb >> 16 & 255;
                final int g = argb >> 8 & 255;
                final int b = argb & 255;
                // Too many nodes: fold the deepest level into its parents
                if (qstate.nodeCount > 266817) {
                    System.out.println("l");
                    qstate.root.pruneLeaves();
                    // Once the deepest level is folded up, later pixels stop one level higher.
                    --qstate.depth;
                }
                OctreeNode node = qstate.root;
                for (int i = 1; i <= qstate.depth; ++i) {
                    final int index = ((r > node.red) ? 1 : 0) | ((g > node.green) ? 2 : 0) | ((b > node.blue) ? 4 : 0);
                    if (node.children[index] == null) {
                        new OctreeNode(node, index, i);
                    }
                    node = node.children[index];
                    // Every node on the path gains shifts[i], so shallower nodes weigh more per
                    // pixel: a level-1 node gains 16384 and a level-8 node 128.
                    node.error += OctreeQuantizer.shifts[i];
                }
                ++node.pixelCount;
                node.redSum += r;
                node.greenSum += g;
                node.blueSum += b;
            }
        }
        // Raise the pruning threshold until the palette fits the limit
        for (long div = 1; qstate.leafCount > qstate.colorLimit; qstate.leafCount = 0, div = qstate.root.pruneByError(div, Long.MAX_VALUE)) {}
        qstate.palette = new int[qstate.leafCount];
        qstate.leafCount = 0;
        qstate.root.buildPalette();
        final int[][] indexed = qstate.pixels;
        final int height2 = indexed.length;
        final int width2 = indexed[0].length;
        new ImageSaver();
        // Replace every pixel with the palette index of its leaf
        for (int y2 = height2; y2-- > 0;) {
            for (int x2 = width2; x2-- > 0;) {
                final int argb2 = indexed[y2][x2];
                final int r2 = argb2 >> 16 & 255;
                final int g2 = argb2 >> 8 & 255;
                final int b2 = argb2 & 255;
                OctreeNode node2 = qstate.root;
                while (true) {
                    // Descent stops at the first absent child, so each pixel maps to the deepest
                    // surviving node on its path.
                    final int index2 = ((r2 > node2.red) ? 1 : 0) | ((g2 > node2.green) ? 2 : 0) | ((b2 > node2.blue) ? 4 : 0);
                    if (node2.children[index2] == null) {
                        break;
                    }
                    node2 = node2.children[index2];
                }
                indexed[y2][x2] = node2.paletteIndex;
            }
        }
        return qstate.palette;
    }
    
    static {
        for (int i = -255; i <= 255; ++i) {
            OctreeQuantizer.squares[i + 255] = i * i;
        }
        OctreeQuantizer.shifts = new int[9];
        for (int i = 0; i < 9; ++i) {
            // shifts[i] is 2 to the power 15 - i: 32768 at the root level, down to 128 at level 8.
            OctreeQuantizer.shifts[i] = 1 << 15 - i;
        }
    }
}
