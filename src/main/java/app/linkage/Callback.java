package app.linkage;

/** The window list's button places the entries added since the list was last laid out. */
class Callback implements ChangeListener {
    final SimulationScreen screen;

    Callback(SimulationScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button == 0)
            screen.recalibrate();
    }
}
