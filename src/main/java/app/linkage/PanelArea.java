package app.linkage;

/** A HUD panel's area: the panel's own rectangle grown by the given margins, following the panel. */
class PanelArea extends Rect2 {
    final HudPanel panel;

    PanelArea(HudPanel panel, double left, double top, double right, double bottom) {
        super(left, top, right, bottom);
        this.panel = panel;
    }

    @Override
    public double getX() {
        return panel.getX() - super.getX();
    }

    @Override
    public double getY() {
        return panel.getY() - super.getY();
    }

    @Override
    public double getWidth() {
        return panel.getWidth() + super.getX() + super.getWidth();
    }

    @Override
    public double getHeight() {
        return panel.getHeight() + super.getY() + super.getHeight();
    }
}
