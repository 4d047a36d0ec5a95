package app.linkage;

/** Sent once a frame after the world is drawn, for drawing in world space. */
public class RenderContext extends Event2 {

    @Override
    public boolean fire() {
        for (Module module : ClientCore.instance.getModules().getAll()) {
            if (module.isEnabled())
                module.onRender(this);
        }
        return isCanceled();
    }
}
