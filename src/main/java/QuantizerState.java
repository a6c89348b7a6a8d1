/**
 * The working state of one OctreeQuantizer.quantize call. pixels is the caller's array, which
 * quantize rewrites as palette indices. depth is the deepest level that pixels descend to; it
 * drops by one each time the deepest level is folded into its parents.
 */
final class QuantizerState
{
    int[][] pixels;
    int colorLimit;
    int depth;
    OctreeNode root;
    int nodeCount;
    int leafCount;
    int[] palette;
    
    QuantizerState(final int[][] pixels, final int colorLimit) {
        this.pixels = pixels;
        this.colorLimit = colorLimit;
        // Eight levels, one for each bit of an 8-bit channel.
        this.depth = 8;
        this.root = new OctreeNode(this);
        // Zeroed after the root is built, so no count made while building it stays.
        this.nodeCount = 0;
        this.leafCount = 0;
    }
}
