package app.linkage;

/** One window click, queued off the game thread and run on it. */
public class ClickAction2 {
    private final int windowId, slot, button, mode;

    public ClickAction2(int windowId, int slot, int button, int mode) {
        this.windowId = windowId;
        this.slot = slot;
        this.button = button;
        this.mode = mode;
    }

    public void execute() {
        Player.getController().clickSlot(windowId, slot, button, mode, Player.getPlayerEntity());
    }
}
