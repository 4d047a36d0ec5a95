package app.linkage;

/** Turns the local player's view. */
public final class CameraRotation {

    private CameraRotation() {
    }

    public static void setRotation(float yaw, float pitch) {
        Client.getPlayer().setRotation(yaw, pitch);
    }
}
