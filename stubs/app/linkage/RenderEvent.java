package app.linkage;

/** Stand-in for the loader's player specials render event: what is drawn on the player besides its model. */
public class RenderEvent extends ValueHolder3 {
    boolean hidden = true, overlayHidden = true, fogHidden = true;

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setOverlayHidden(boolean overlayHidden) {
        this.overlayHidden = overlayHidden;
    }

    public void setFogHidden(boolean fogHidden) {
        this.fogHidden = fogHidden;
    }
}
