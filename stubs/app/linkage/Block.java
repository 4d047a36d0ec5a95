package app.linkage;

/** Stand-in for the game's block type: a view over one block type, or the block type itself. */
public class Block extends HostRef {
    private int id;

    public Block(Object handle) {
        super(handle);
    }

    public Block(int id) {
        this.id = id;
    }

    /** The block's id. */
    public static int sizeOf(Block block) {
        return ((Block) block.getHandle()).id;
    }

    /** The metadata of this block at a place of the loaded world. */
    public int queryCount(int x, int y, int z) {
        return Client.getWorld().getGateAt(x, y, z).getMeta();
    }

    public boolean isInstanceOf(Class<?> type) {
        return type.isInstance(getHandle());
    }

    public static class Air extends Block {
        public Air() {
            super(0);
        }
    }
}
