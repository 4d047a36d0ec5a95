package app.linkage;

import org.lwjgl.input.Keyboard;

/** Stand-in for the game's settings: the key bindings, with the game's default keys. */
public class PlayerState {
    private final KeyBinds forward = new KeyBinds(Keyboard.KEY_W);
    private final KeyBinds back = new KeyBinds(Keyboard.KEY_S);
    private final KeyBinds left = new KeyBinds(Keyboard.KEY_A);
    private final KeyBinds right = new KeyBinds(Keyboard.KEY_D);
    private final KeyBinds sneak = new KeyBinds(Keyboard.KEY_LSHIFT);
    private final KeyBinds sprint = new KeyBinds(Keyboard.KEY_LCONTROL);
    private final KeyBinds jump = new KeyBinds(Keyboard.KEY_SPACE);
    private final KeyBinds inventory = new KeyBinds(Keyboard.KEY_E);
    private final KeyBinds use = new KeyBinds(-99);

    public KeyBinds getForwardKey() {
        return forward;
    }

    public KeyBinds getBackKey() {
        return back;
    }

    public KeyBinds getLeftKey() {
        return left;
    }

    public KeyBinds getRightKey() {
        return right;
    }

    public KeyBinds getShiftKey() {
        return sneak;
    }

    public KeyBinds getCtrlKey() {
        return sprint;
    }

    public KeyBinds getSpaceKey() {
        return jump;
    }

    public KeyBinds inventoryKey() {
        return inventory;
    }

    /** The use key's code; mouse buttons count from -100. */
    public int getUseKey() {
        return use.getKeyCode();
    }
}
