package app.linkage;

/** Stand-in for the game's player controller: window clicks and item use on the player's inventory. */
public class PlayerController {

    /** Modes: 0 pick up or put down, 1 shift-click, 2 swap with hotbar key {@code button}, 4 throw. */
    public void clickSlot(int windowId, int slot, int button, int mode, Entity player) {
        Inventory inventory = player.getInventory();
        ScoredItem target = inventory.getSlot(slot);
        Object stack = target.get();
        if (mode == 0) {
            target.set(inventory.cursor);
            inventory.cursor = stack;
        } else if (mode == 1 && stack != null) {
            int from = slot >= 36 ? 9 : 36, to = slot >= 36 ? 36 : 45;
            for (int i = from; i < to; i++) {
                if (!inventory.getSlot(i).isPresent()) {
                    inventory.getSlot(i).set(stack);
                    target.set(null);
                    return;
                }
            }
        } else if (mode == 2) {
            target.set(inventory.items[button]);
            inventory.items[button] = stack;
        } else if (mode == 4) {
            target.set(null);
        }
    }

    /** Uses up one item of the stack. */
    public void useItem(Entity player, World world, ReflectiveWrapper stack) {
        ReflectiveWrapper used = stack.host();
        if (--used.count > 0)
            return;
        Object[] items = player.getInventory().items;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == used)
                items[i] = null;
        }
    }
}
