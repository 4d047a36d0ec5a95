package app.linkage;

import java.awt.Color;

/** Marks the blocks of one id (and one metadata, or any with -1) in a colour. */
public class ColorRule {
    private final int id, meta;
    private final Color color;

    public ColorRule(int id, int meta, Color color) {
        this.id = id;
        this.meta = meta;
        this.color = color;
    }

    public boolean matches(int id, int meta) {
        return this.id == id && (this.meta == -1 || this.meta == meta);
    }

    public Color toColor() {
        return color;
    }
}
