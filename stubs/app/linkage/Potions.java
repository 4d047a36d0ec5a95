package app.linkage;

/** Stand-in for the game's potion types; id 0 is no potion. */
public class Potions {
    private static final Potions NONE = new Potions(0);
    private final int id;

    public Potions(int id) {
        this.id = id;
    }

    public static Potions getNone() {
        return NONE;
    }

    public int getId() {
        return id;
    }
}
