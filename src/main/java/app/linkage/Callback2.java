package app.linkage;

/** Callback that an element runs on every update. */
public interface Callback2 {
    void accept(GuiElement element);
}
