package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's player inventory and the player's own container over it: container
 * slots 0-4 crafting, 5-8 armour, 9-35 the main inventory, 36-44 the hotbar (inventory 0-8).
 */
public class Inventory {
    final Object[] items = new Object[36];
    final Object[] armour = new Object[4];
    final Object[] crafting = new Object[5];
    final List<ScoredItem> slots = new ArrayList<>();
    int currentItem;
    Object cursor;

    public Inventory() {
        for (int i = 0; i < crafting.length; i++)
            slots.add(new ScoredItem(crafting, i));
        for (int i = 0; i < armour.length; i++)
            slots.add(new ScoredItem(armour, i));
        for (int i = 9; i < 36; i++)
            slots.add(new ScoredItem(items, i));
        for (int i = 0; i < 9; i++)
            slots.add(new ScoredItem(items, i));
    }

    public List<ScoredItem> getSlots() {
        return slots;
    }

    public ScoredItem getSlot(int index) {
        return slots.get(index);
    }

    public ReflectiveWrapper getStack(int index) {
        return new ReflectiveWrapper(items[index]);
    }

    public Object[] getRawItems() {
        return items;
    }

    /** The player's own container always has window id 0. */
    public int getWindowId() {
        return 0;
    }

    public void selectSlot(int slot) {
        currentItem = slot;
    }
}
