package app.linkage;

/** Stand-in for the loader's hand render event; mode 0 draws no hand. */
public class HandRenderEvent extends ValueHolder3 {
    int mode = 1;

    public void setMode(int mode) {
        this.mode = mode;
    }
}
