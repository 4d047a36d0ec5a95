package app.linkage;

/** A module that the game screen edits on its own. */
public abstract class Module2 extends Module {

    public Module2(String name, int color, Category category) {
        super(name, color, category);
    }
}
