package app.linkage;

/** Stand-in for the game's static access to the client: the local player, the world, the camera. */
public final class Client {

    private Client() {
    }

    public static Entity getPlayer() {
        return new Entity(GameClient.instance.player);
    }

    public static World getWorld() {
        return new World(GameClient.instance.world);
    }

    public static GameCamera getCamera() {
        return GameClient.instance.camera;
    }

    public static PlayerState getSettings() {
        return GameClient.instance.settings;
    }

    public static GameClient getInstance() {
        return GameClient.instance;
    }

    /** The screen's size in GUI units, as it is now. */
    public static Navigation createNavigation() {
        return new Navigation();
    }

    /** Frames drawn in the last whole second. */
    public static int getTimer() {
        return GameHost.getFps();
    }

    public static FrameBuffer getFramebuffer() {
        return FrameBuffer.getMain();
    }

    public static int getDisplayWidth() {
        return org.lwjgl.opengl.Display.getWidth();
    }

    public static int getDisplayHeight() {
        return org.lwjgl.opengl.Display.getHeight();
    }
}
