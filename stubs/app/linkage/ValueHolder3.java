package app.linkage;

/** Stand-in for the loader's event: one that its listeners may cancel. */
public class ValueHolder3 {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
