package app.linkage;

/** A setting of a settings holder whose value is a text, saved and loaded back as it is; it starts empty. */
public class MemberHandler extends Value<String, GuiElement> {

    public MemberHandler(Object target, String name) {
        super(target, name, null);
    }

    @Override
    public void applyText(String text) {
        applyValue(text);
    }

    @Override
    public void applyValue(String value) {
        setValue(value);
    }

    @Override
    public String computeValue() {
        return getValue();
    }
}
