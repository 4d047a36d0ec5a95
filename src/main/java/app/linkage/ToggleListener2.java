package app.linkage;

/** A category panel's button places the modules added since the panel was last laid out. */
class ToggleListener2 implements ChangeListener {
    final World2 panel;

    ToggleListener2(World2 panel) {
        this.panel = panel;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button == 0)
            panel.updateLayout();
    }
}
