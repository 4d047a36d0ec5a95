package app.linkage;

/** Shows the pause button pressed while the accent colour stands still. */
class PauseOnEventListener implements Callback2 {
    final ColorPanel panel;
    final Button button;

    PauseOnEventListener(ColorPanel panel, Button button) {
        this.panel = panel;
        this.button = button;
    }

    @Override
    public void accept(GuiElement element) {
        button.setSelected(ClientCore.instance.getSettings().accentColor.isFixed());
    }
}
