package app.linkage;

class CacheSlot {
    final KeystrokesOverlay owner;
    KeyBinds target;
    long timestamp;
    boolean pressed;

    CacheSlot(KeystrokesOverlay owner, KeyBinds keyBinds) {
        this.owner = owner;
        this.target = keyBinds;
    }
}
