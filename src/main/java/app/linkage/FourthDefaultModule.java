package app.linkage;

/** One of the four modules the pinned list (ListenerRegistry) starts with. */
public class FourthDefaultModule extends Module {
    public FourthDefaultModule() {
        super(FourthDefaultModule.class.getSimpleName(), 0, Category.none);
    }
}
