/**
 * Node of a colour octree over the RGB cube: it holds the centre of its cube, the pixels that
 * ended in it, and an error weight that grows with every pixel passing through it. Children occupy
 * slots 0 to 7, chosen by which components lie above the centre. Pruning folds a node's pixel sums
 * into its parent, and buildPalette turns each node still holding pixels into one averaged palette
 * colour. All nodes of a tree share one QuantizerState for counts, depth and the palette.
 */
final class OctreeNode
{
    private QuantizerState state;
    private OctreeNode parent;
    OctreeNode[] children;
    private int childCount;
    private int index;
    private int level;
    int red;
    int green;
    int blue;
    long error;
    int pixelCount;
    int redSum;
    int greenSum;
    int blueSum;
    int paletteIndex;
    
    OctreeNode(final QuantizerState state) {
        this.state = state;
        // The root is its own parent, which toString uses to tell it apart.
        this.parent = this;
        this.children = new OctreeNode[8];
        this.index = 0;
        this.level = 0;
        // Maximum error keeps the root from being pruned by any threshold below Long.MAX_VALUE.
        this.error = Long.MAX_VALUE;
        this.red = 128;
        this.green = 128;
        this.blue = 128;
    }
    
    OctreeNode(final OctreeNode parent, final int index, final int level) {
        this.state = parent.state;
        this.parent = parent;
        this.children = new OctreeNode[8];
        this.index = index;
        this.level = level;
        ++this.state.nodeCount;
        if (level == this.state.depth) {
            ++this.state.leafCount;
        }
        ++parent.childCount;
        parent.children[index] = this;
        // Half the edge length of this node's color cube
        final int d = 1 << 8 - level >> 1;
        this.red = parent.red + (((index & 0x1) > 0) ? d : (-d));
        this.green = parent.green + (((index & 0x2) > 0) ? d : (-d));
        this.blue = parent.blue + (((index & 0x4) > 0) ? d : (-d));
    }
    
    /**
     * The node's pixels are merged into its parent before unlinking, so no pixel drops out of the
     * palette averages.
     */
    private void detach() {
        --this.parent.childCount;
        this.parent.pixelCount += this.pixelCount;
        this.parent.redSum += this.redSum;
        this.parent.greenSum += this.greenSum;
        this.parent.blueSum += this.blueSum;
        this.parent.children[this.index] = null;
        --this.state.nodeCount;
        this.state = null;
        this.parent = null;
    }
    
    /**
     * Post-order pass that detaches every node at the current depth; the caller then lowers the
     * depth.
     */
    final void pruneLeaves() {
        if (this.childCount != 0) {
            for (int i = 0; i < 8; ++i) {
                if (this.children[i] != null) {
                    this.children[i].pruneLeaves();
                }
            }
        }
        if (this.level == this.state.depth) {
            this.detach();
        }
    }
    
    /**
     * Post-order pass that detaches nodes whose error is at most maxError, counts surviving nodes
     * that hold pixels in leafCount, and returns the smallest surviving error to use as the next
     * threshold.
     */
    final long pruneByError(final long maxError, final long min) {
        long min2 = min;
        if (this.childCount != 0) {
            for (int i = 0; i < 8; ++i) {
                if (this.children[i] != null) {
                    min2 = this.children[i].pruneByError(maxError, min2);
                }
            }
        }
        if (this.error <= maxError) {
            this.detach();
        }
        else {
            if (this.pixelCount != 0) {
                ++this.state.leafCount;
            }
            if (this.error < min2) {
                min2 = this.error;
            }
        }
        return min2;
    }
    
    final void buildPalette() {
        if (this.childCount != 0) {
            for (int i = 0; i < 8; ++i) {
                if (this.children[i] != null) {
                    this.children[i].buildPalette();
                }
            }
        }
        if (this.pixelCount != 0) {
            // Rounded average: a red sum of 5 over 2 pixels gives (5 + 1) / 2 = 3.
            final int r = (this.redSum + (this.pixelCount >> 1)) / this.pixelCount;
            final int g = (this.greenSum + (this.pixelCount >> 1)) / this.pixelCount;
            final int b = (this.blueSum + (this.pixelCount >> 1)) / this.pixelCount;
            this.state.palette[this.state.leafCount] = (0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
            // Palette slots are given out in traversal order from the shared counter, which the
            // caller resets first.
            this.paletteIndex = this.state.leafCount++;
        }
    }
    
    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        if (this.parent == this) {
            sb.append("r");
        }
        else {
            sb.append("n");
        }
        sb.append(' ');
        sb.append(this.level);
        sb.append(" [");
        sb.append(this.red);
        sb.append(',');
        sb.append(this.green);
        sb.append(',');
        sb.append(this.blue);
        sb.append(']');
        return new String(sb);
    }
}
