package app.linkage;

/** Stand-in for the game's held-item-change packet. */
public class SlotFactory {
    final int slot;

    private SlotFactory(int slot) {
        this.slot = slot;
    }

    public static SlotFactory forSlot(int slot) {
        return new SlotFactory(slot);
    }
}
