package app.linkage;

/** An element that takes typed keys. */
public interface KeyHandler {
    boolean handleCharInput(char character, int keyCode);
}
