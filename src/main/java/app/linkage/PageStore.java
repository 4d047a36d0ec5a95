package app.linkage;

/**
 * The store behind the page hooks. Its sync timer holds the call refs of the two game members that
 * the page transformer (CallSiteLinker18) patches to fire ActionEvent and PageEvent; they are set
 * by whatever makes those refs and are unset until then.
 */
public class PageStore {
    public final SyncTimer syncTimer = new SyncTimer();

    public static class SyncTimer {
        public ReflectiveCallSite pageAction;
        public ReflectiveCallSite entityAction;
    }
}
