package app.linkage;

/** The module that the game screen edits on its own. */
public class Module2 extends Module {

    public Module2() {
        super(Module2.class.getSimpleName(), 0, Category.none);
    }
}
