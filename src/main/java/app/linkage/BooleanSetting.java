package app.linkage;

/**
 * An on/off setting, shown as a toggle button named after it; a click flips it and saves it. Its
 * children are the settings that only matter while it is on.
 */
public class BooleanSetting extends Value<Boolean, Button> {

    public BooleanSetting(Object owner, String name, Button button) {
        super(owner, name, button);
    }

    public static BooleanSetting create(Object owner, String name, boolean value) {
        BooleanSetting setting = new BooleanSetting(owner, name, new Button(name, true));
        setting.getOwner().setClickHandler((x, y, button) -> {
            setting.applyValue(!setting.getValue());
            setting.persist();
        });
        setting.applyValue(value);
        return setting;
    }

    public static BooleanSetting createLabeled(Object owner, String name, boolean value, String description) {
        BooleanSetting setting = create(owner, name, value);
        setting.getOwner().setTooltip(description);
        return setting;
    }

    /** On, and enabled. */
    public boolean evaluate() {
        return getValue() && isEnabled();
    }

    public BooleanSetting setChildren(Value... children) {
        for (Value child : children)
            child.setParent(this);
        return this;
    }

    @Override
    public void applyText(String text) {
        applyValue(Boolean.parseBoolean(text));
    }

    @Override
    public void applyValue(Boolean value) {
        setValue(value);
        getOwner().setSelected(value);
    }

    @Override
    public Boolean computeValue() {
        return getValue();
    }
}
