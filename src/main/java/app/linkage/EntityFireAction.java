package app.linkage;

/** Bridge for the loader's hand render event. */
public class EntityFireAction extends ForgeEventWrapper {

    public EntityFireAction(ValueHolder3 forgeEvent) {
        super(forgeEvent);
    }

    @Override
    public boolean fire() {
        for (Module module : ClientCore.instance.getModules().getAll()) {
            if (module.isEnabled())
                module.onHandRender(this);
        }
        return isCanceled();
    }
}
