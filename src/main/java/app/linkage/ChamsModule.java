package app.linkage;

/** The chams module, which draws players itself; while it shows them the player highlight stands aside. */
public abstract class ChamsModule extends Module {

    public ChamsModule(String name, int color, Category category) {
        super(name, color, category);
    }

    public abstract boolean isVisible();
}
