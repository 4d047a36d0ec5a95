package app.linkage;

import java.awt.Color;

/** Background styles of groups: a panel, or the content inside one. */
public enum Style {
    PANEL(new Color(20, 20, 20, 220)),
    CONTENT(new Color(40, 40, 40, 160));

    private final Color background;

    Style(Color background) {
        this.background = background;
    }

    public Color getBackground() {
        return background;
    }
}
