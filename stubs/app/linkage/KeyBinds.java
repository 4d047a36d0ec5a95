package app.linkage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the game's key binding: held state and presses not yet handled, set by key code. */
public class KeyBinds {
    private static final List<KeyBinds> ALL = new CopyOnWriteArrayList<>();
    private final int keyCode;
    private boolean pressed;
    private int presses;

    public KeyBinds(int keyCode) {
        this.keyCode = keyCode;
        ALL.add(this);
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isPressed() {
        return pressed;
    }

    /** The game handles one press of this binding, if one is waiting. */
    public boolean wasPressed() {
        if (presses == 0)
            return false;
        presses--;
        return true;
    }

    public static void setPressed(int keyCode, boolean pressed) {
        for (KeyBinds binding : ALL) {
            if (binding.keyCode == keyCode)
                binding.pressed = pressed;
        }
    }

    public static void press(int keyCode) {
        for (KeyBinds binding : ALL) {
            if (binding.keyCode == keyCode)
                binding.presses++;
        }
    }
}
