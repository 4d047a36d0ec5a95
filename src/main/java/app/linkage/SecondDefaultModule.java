package app.linkage;

/** One of the four modules the pinned list (ListenerRegistry) starts with. */
public class SecondDefaultModule extends Module {
    public SecondDefaultModule() {
        super(SecondDefaultModule.class.getSimpleName(), 0, Category.none);
    }
}
