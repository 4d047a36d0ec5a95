package app.linkage;

/** Stand-in for the game's potion effect or enchantment on a stack: an id and its level. */
public class Sample extends HostRef {
    private int id;
    private int score;

    public Sample(Object handle) {
        super(handle);
    }

    public Sample(int id, int score) {
        this.id = id;
        this.score = score;
    }

    public int getId() {
        return ((Sample) getHandle()).id;
    }

    public int getScore() {
        return ((Sample) getHandle()).score;
    }
}
