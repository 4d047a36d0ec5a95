package app.linkage;

/** Sent when a living entity's model is drawn. */
public class EntityEvent extends Event2 {
    private final Entity entity;

    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean fire() {
        for (Module module : ClientCore.instance.getModules().getAll()) {
            if (module.isEnabled())
                module.onModelRender(this);
        }
        return isCanceled();
    }
}
