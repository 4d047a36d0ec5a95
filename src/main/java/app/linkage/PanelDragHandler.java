package app.linkage;

/** A left click anywhere on a HUD panel starts dragging it. */
class PanelDragHandler implements ChangeListener {
    final HudPanel panel;

    PanelDragHandler(HudPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button == 0)
            panel.setDragging(true);
    }
}
