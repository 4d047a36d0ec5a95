package app.linkage;

/**
 * The member handler a holder makes for itself: the holder, its second argument, is the target it
 * belongs to, not its value, so like any member handler it starts empty.
 */
public class DefaultMemberHandler extends MemberHandler {

    public DefaultMemberHandler(Object target, Object holder, String name) {
        super(target, name);
    }
}
