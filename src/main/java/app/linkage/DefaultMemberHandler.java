package app.linkage;

/** A member handler that starts with a given value. */
public class DefaultMemberHandler extends MemberHandler {

    public DefaultMemberHandler(Object target, Object value, String name) {
        super(target, name);
        setValue(value);
    }
}
