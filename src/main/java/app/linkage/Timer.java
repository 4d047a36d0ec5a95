package app.linkage;

/** Measures the time since it was made or last reset. */
public class Timer {
    private long start = System.currentTimeMillis();

    public boolean hasElapsed(long ms) {
        return System.currentTimeMillis() - start >= ms;
    }

    public void reset() {
        start = System.currentTimeMillis();
    }
}
