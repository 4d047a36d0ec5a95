package app.linkage;

/** One of the four modules the pinned list (ListenerRegistry) starts with. */
public class FirstDefaultModule extends Module {
    public FirstDefaultModule() {
        super(FirstDefaultModule.class.getSimpleName(), 0, Category.none);
    }
}
