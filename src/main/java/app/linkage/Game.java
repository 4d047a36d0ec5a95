package app.linkage;

/** The combat module: while it is enabled it has a target, or none. */
public abstract class Game extends Module {

    public Game(String name, int color, Category category) {
        super(name, color, category);
    }

    /** The game's entity that is the target, or null. */
    public abstract Object getTarget();
}
