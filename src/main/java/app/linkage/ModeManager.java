package app.linkage;

import java.util.Arrays;

/**
 * A choice of one mode out of several, shown as a button with the chosen mode's name; a click moves
 * on to the next mode and saves it.
 */
public class ModeManager extends Value<Mode, Button> {
    private final Mode[] modes;

    public ModeManager(Object owner, String name, Button button, Mode[] modes) {
        super(owner, name, button);
        this.modes = modes;
    }

    public static ModeManager create(Object owner, String name, Mode mode, Mode[] modes) {
        ModeManager setting = new ModeManager(owner, name, new Button(mode.getName(), true), modes);
        setting.getOwner().setTooltip(name);
        setting.getOwner().setClickHandler((x, y, button) -> {
            setting.applyValue(modes[(Arrays.asList(modes).indexOf(setting.getMode()) + 1) % modes.length]);
            setting.persist();
        });
        setting.setValue(mode);
        return setting;
    }

    public Mode getMode() {
        return getValue();
    }

    @Override
    public void applyText(String text) {
        for (Mode mode : modes) {
            if (mode.getName().equalsIgnoreCase(text))
                applyValue(mode);
        }
    }

    @Override
    public void applyValue(Mode mode) {
        setValue(mode);
        getOwner().getLabel().setText(mode.getName());
    }

    @Override
    public Mode computeValue() {
        return getValue();
    }
}
