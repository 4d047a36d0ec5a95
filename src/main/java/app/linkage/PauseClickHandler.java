package app.linkage;

/** The theme window's pause button: stops the accent colour running through the hues, or starts it again. */
class PauseClickHandler implements ChangeListener {
    final ColorPanel panel;

    PauseClickHandler(ColorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button != 0)
            return;
        ColorSetting accent = ClientCore.instance.getSettings().accentColor;
        accent.setRainbow(!accent.isRainbow());
    }
}
