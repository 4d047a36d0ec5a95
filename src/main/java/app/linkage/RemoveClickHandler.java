package app.linkage;

/** The theme window's remove button: takes the accent colour off the views. */
class RemoveClickHandler implements ChangeListener {
    final ColorPanel panel;

    RemoveClickHandler(ColorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button != 0)
            return;
        ClientCore.instance.getSettings().accentColor.setEnabled(false);
        panel.resetColor();
    }
}
