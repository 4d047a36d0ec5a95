package app.linkage;

/** One of the four modules the pinned list (ListenerRegistry) starts with. */
public class ThirdDefaultModule extends Module {
    public ThirdDefaultModule() {
        super(ThirdDefaultModule.class.getSimpleName(), 0, Category.none);
    }
}
