package app.linkage;

import java.util.ArrayList;

/** The module that the game screen edits on its own: a list of entries, each with a value. */
public class Module2 extends Module {
    public final ItemPanel entries;

    public Module2() {
        super(Module2.class.getSimpleName(), 0, Category.none);
        entries = ItemPanel.create(this, "entries", "entries", ItemPanel.GREEN, 1, new ArrayList<>());
        addSettings(entries);
    }
}
