package app.linkage;

/** Shows the load button pressed for a second after a load. */
class ExpiryNotifier implements Callback2 {
    final ColorPanel panel;
    final Button button;

    ExpiryNotifier(ColorPanel panel, Button button) {
        this.panel = panel;
        this.button = button;
    }

    @Override
    public void accept(GuiElement element) {
        button.setSelected(System.currentTimeMillis() - ColorPanel.getLastTick(panel) < 1000L);
    }
}
