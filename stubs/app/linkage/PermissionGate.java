package app.linkage;

/** Stand-in for the game's block state: a block type and its metadata. */
public class PermissionGate {
    /** Air, the state of every place with no block. */
    public static final PermissionGate AIR = new PermissionGate(new Block.Air(), 0);
    private final Block kind;
    private final int meta;

    public PermissionGate(Block kind, int meta) {
        this.kind = kind;
        this.meta = meta;
    }

    /** Air. */
    public boolean isEmpty() {
        return Block.sizeOf(kind) == 0;
    }

    public Block getKind() {
        return kind;
    }

    public int getMeta() {
        return meta;
    }
}
