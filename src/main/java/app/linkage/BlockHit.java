package app.linkage;

import java.awt.Color;

/** A block that a colour rule matched, at x, y, z. */
public class BlockHit {
    public final int x, y, z, blockId;
    public final Color color;

    public BlockHit(int x, int y, int z, int blockId, Color color) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockId = blockId;
        this.color = color;
    }
}
