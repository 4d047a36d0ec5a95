package app.linkage;

/** Sent before and after the local player's movement is sent; before, the pitch to send may be changed. */
public class MotionEvent extends Event2 {
    private final boolean pre;
    private float rotationPitch;

    public MotionEvent(boolean pre, float rotationPitch) {
        this.pre = pre;
        this.rotationPitch = rotationPitch;
    }

    public boolean isPre() {
        return pre;
    }

    public float getRotationPitch() {
        return rotationPitch;
    }

    public void setRotationPitch(float rotationPitch) {
        this.rotationPitch = rotationPitch;
    }

    @Override
    public boolean fire() {
        for (Module module : ClientCore.instance.getModules().getAll()) {
            if (module.isEnabled())
                module.onPlayerTick(this);
        }
        return isCanceled();
    }
}
