package app.linkage;

/** Stand-in for the game's static access to the local player, its screen and controls. */
public final class Player {

    private Player() {
    }

    public static Entity getPlayerEntity() {
        return new Entity(GameClient.instance.player);
    }

    public static ScreenWrapper getScreen() {
        return new ScreenWrapper(GameClient.instance.screen);
    }

    public static PlayerState getState() {
        return GameClient.instance.settings;
    }

    public static PlayerController getController() {
        return GameClient.instance.controller;
    }

    public static GameClient getInstance() {
        return GameClient.instance;
    }
}
