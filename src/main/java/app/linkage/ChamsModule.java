package app.linkage;

/** The chams module; while it is on and visible, the player highlight stands aside. */
public class ChamsModule extends Module {
    private final BooleanSetting visible = BooleanSetting.create(this, "visible", true);

    public ChamsModule() {
        super(ChamsModule.class.getSimpleName(), 0, Category.none);
        addSettings(visible);
    }

    public boolean isVisible() {
        return visible.getValue();
    }
}
