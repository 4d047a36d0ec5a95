package app.linkage;

/** Something that can be switched on and off. */
public interface Toggleable {
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
