package app.linkage;

/** A setting of a settings holder whose value is an object; it starts empty. */
public class MemberHandler extends Value<Object, GuiElement> {

    public MemberHandler(Object target, String name) {
        super(target, name, null);
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public void applyValue(Object value) {
        setValue(value);
    }

    @Override
    public Object computeValue() {
        return getValue();
    }
}
