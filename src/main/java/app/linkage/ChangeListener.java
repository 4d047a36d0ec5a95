package app.linkage;

/** Click listener of an element: mouse x, mouse y and button. */
public interface ChangeListener {
    void onChange(int x, int y, int button);
}
