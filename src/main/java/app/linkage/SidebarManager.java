package app.linkage;

/** Sizes of the profile list window's parts: its two columns, the space between and the row height. */
public class SidebarManager {
    public static final SidebarManager imageCache = new SidebarManager(85.0, 85.0, 2.0, 20.0);
    private final double headerHeight;
    private final double footerHeight;
    private final double spacing;
    private final double padding;

    private SidebarManager(double headerHeight, double footerHeight, double spacing, double padding) {
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
        this.spacing = spacing;
        this.padding = padding;
    }

    public double getHeaderHeight() {
        return headerHeight;
    }

    public double getFooterHeight() {
        return footerHeight;
    }

    public double getSpacing() {
        return spacing;
    }

    public double getPadding() {
        return padding;
    }
}
