package app.linkage;

/** Stand-in for the game's screen: a view over the open screen, or the screen itself. */
public class ScreenWrapper extends HostRef {
    private Inventory container;

    public ScreenWrapper(Object handle) {
        super(handle);
    }

    protected ScreenWrapper(Inventory container) {
        this.container = container;
    }

    public Inventory getContainer() {
        return ((ScreenWrapper) getHandle()).container;
    }

    public static class PauseScreen extends ScreenWrapper {
        public PauseScreen() {
            super((Inventory) null);
        }
    }

    public static class InventoryScreen extends ScreenWrapper {
        public InventoryScreen(Inventory container) {
            super(container);
        }
    }
}
