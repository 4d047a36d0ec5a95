package app.linkage;

/** Fired by the game member that the page transformer (CallSiteLinker18) patches; a handler may cancel it. */
public class PageEvent extends Event2 {

    @Override
    public boolean fire() {
        ClientCore.instance.getEventBus().getHandlers(getClass()).post(this);
        return super.fire();
    }
}
