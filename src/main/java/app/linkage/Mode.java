package app.linkage;

/** One of the choices of a mode setting (ModeManager). */
public class Mode implements Named {
    private final String name;

    public Mode(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
