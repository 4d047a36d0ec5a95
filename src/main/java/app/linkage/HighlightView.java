package app.linkage;

/** A view that keeps its own highlight colour unless the accent colour setting is on. */
public class HighlightView extends BaseView {
    public HighlightView(String title) {
        super(title, false);
    }
}
