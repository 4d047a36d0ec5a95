package app.linkage;

/** Shows the remove button pressed while the accent colour is off the views. */
class RemoveButtonListener implements Callback2 {
    final ColorPanel panel;
    final Button button;

    RemoveButtonListener(ColorPanel panel, Button button) {
        this.panel = panel;
        this.button = button;
    }

    @Override
    public void accept(GuiElement element) {
        button.setSelected(!ClientCore.instance.getSettings().accentColor.isEnabled());
    }
}
