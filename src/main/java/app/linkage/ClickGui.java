package app.linkage;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;

/**
 * The click GUI module. Its key opens the click GUI screen and closes it again; the screen is built
 * on the first open and kept. While the screen is open the module holds the screen's views in
 * drawing order, the text field that has the keyboard, and the view that gets the next click first.
 */
public class ClickGui extends Module {
    /** True while the click GUI screen is open. */
    public static boolean keyboardEnabled;
    public static ClickGui instance;
    /** Shows the click GUI as a list: labels to the left and every entry usable. */
    public final BooleanSetting showHud;
    private final List<BaseView> components = new ArrayList<>();
    private ClickGuiScreen screen;
    private KeyAdapter focusedField;
    private boolean fieldFocused;
    private BaseView pendingClickTarget;

    public ClickGui() {
        super(ClickGui.class.getSimpleName(), Keyboard.KEY_RSHIFT, 0, null, "");
        showHud = BooleanSetting.create(this, "showHud", false);
        addSettings(showHud);
        instance = this;
    }

    /** Given here rather than to the constructor, so that Category's hidden initialiser runs only where the category panels are built. */
    @Override
    public Category getCategory() {
        return Category.none;
    }

    @Override
    public void onEnable() {
        if (screen == null)
            screen = new ClickGuiScreen(this);
        keyboardEnabled = true;
        screen.open();
    }

    @Override
    public void onDisable() {
        keyboardEnabled = false;
        setFocusedField(focusedField, false);
    }

    /** The open screen, or null. */
    public ClickGuiScreen getScreen() {
        return isEnabled() ? screen : null;
    }

    public boolean isOverlayOpen() {
        return isEnabled();
    }

    public boolean isForced() {
        return showHud.getValue();
    }

    /** The views of the screen; the last is drawn in front. */
    public List<BaseView> getComponents() {
        return components;
    }

    public void bringToFront(BaseView view) {
        if (components.remove(view))
            components.add(view);
    }

    /** True while a text field has the keyboard; the module keys then stay quiet. */
    public boolean isFieldFocused() {
        return fieldFocused;
    }

    public void setFieldFocused(boolean fieldFocused) {
        this.fieldFocused = fieldFocused;
    }

    /** Gives the keyboard to a field, taking it from the one that had it. */
    public void setFocusedField(KeyAdapter field, boolean focused) {
        if (focused) {
            KeyAdapter previous = focusedField;
            focusedField = field;
            if (previous != null && previous != field)
                previous.setEnabled(false);
            fieldFocused = true;
        } else if (field == focusedField) {
            focusedField = null;
            fieldFocused = false;
        }
    }

    public BaseView getPendingClickTarget() {
        return pendingClickTarget;
    }

    public void setPendingClickTarget(BaseView view) {
        pendingClickTarget = view;
    }
}
