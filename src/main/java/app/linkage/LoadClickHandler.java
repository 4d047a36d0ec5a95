package app.linkage;

/** The theme window's load button: puts the accent colour back on the views. */
class LoadClickHandler implements ChangeListener {
    final ColorPanel panel;

    LoadClickHandler(ColorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button != 0)
            return;
        ColorPanel.setLastTick(panel, System.currentTimeMillis());
        ClientCore.instance.getSettings().accentColor.setEnabled(true);
        panel.resetColor();
    }
}
