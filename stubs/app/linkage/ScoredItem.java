package app.linkage;

/** Stand-in for the game's container slot: one place of an inventory array. */
public class ScoredItem {
    private final Object[] items;
    private final int index;

    ScoredItem(Object[] items, int index) {
        this.items = items;
        this.index = index;
    }

    public boolean isPresent() {
        return items[index] != null;
    }

    public ReflectiveWrapper getStack() {
        return new ReflectiveWrapper(items[index]);
    }

    /** The slot's index in its inventory (0-8 for the hotbar). */
    public int getIndex() {
        return index;
    }

    void set(Object stack) {
        items[index] = stack;
    }

    Object get() {
        return items[index];
    }
}
