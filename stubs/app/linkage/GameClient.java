package app.linkage;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's client object: the loaded world, the local player, the open screen and
 * settings. Its tick and its world render post the loader's events to the mod, as the loader does.
 */
public class GameClient {
    public static GameClient instance = new GameClient();
    public static final String VERSION = "1.8.9";

    World world;
    Entity player;
    Object screen;
    final PlayerState settings = new PlayerState();
    final GameCamera camera = new GameCamera();
    final PlayerController controller = new PlayerController();
    final PlayerRenderer playerRenderer = new PlayerRenderer();
    float volume = 1.0F;

    /** The pause menu stops the game. */
    public boolean isPaused() {
        return screen instanceof ScreenWrapper.PauseScreen;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Joins a small world: a floor with one ore, the local player, another player and a thrown snowball. */
    void joinWorld() {
        world = new World();
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++)
                world.setBlock(x, 63, z, new Block(2), 0);
        }
        world.setBlock(2, 63, 2, new Block(56), 0);
        player = place(new Entity.LocalPlayer(), 0.5, 0.0);
        place(new Entity.PlayerEntity(), 3.5, 3.5);
        Entity snowball = place(new Entity.Snowball(), 0.5, 2.5);
        snowball.y = 65.5;
        snowball.motionZ = 0.6;
        snowball.motionY = 0.2;
    }

    private Entity place(Entity entity, double x, double z) {
        entity.x = entity.prevX = x;
        entity.y = entity.prevY = 64.0;
        entity.z = entity.prevZ = z;
        entity.onGround = !(entity instanceof Entity.Projectile);
        world.addEntity(entity);
        return entity;
    }

    /**
     * One game tick: key input (to the key bindings, then the mod), the inventory key, entity updates,
     * the local player's movement, entity moves.
     */
    void runTick(ClientCore core) {
        while (Keyboard.isCreated() && Keyboard.next()) {
            KeyBinds.setPressed(Keyboard.getEventKey(), Keyboard.getEventKeyState());
            if (Keyboard.getEventKeyState()) {
                KeyBinds.press(Keyboard.getEventKey());
                core.onKey(Keyboard.getEventKey());
            }
        }
        if (settings.inventoryKey().wasPressed() && screen == null)
            screen = new ScreenWrapper.InventoryScreen(player.getInventory());
        for (Object entity : world.getLoadedEntities()) {
            if (entity instanceof Entity.Living)
                new UpdateEvent(new Entity(entity)).fire();
        }
        MotionEvent pre = new MotionEvent(true, player.pitch);
        pre.fire();
        player.connection.serverPitch = pre.getRotationPitch();
        new MotionEvent(false, player.pitch).fire();
        new ActionEvent(world.getBlock((int) Math.floor(player.x), (int) player.y - 1, (int) Math.floor(player.z))).fire();
        world.tick();
    }

    /** Draws the world from the local player's eyes: the other living entities, then the mod's world and hand passes. */
    void render(float partialTicks) {
        new BusEvent(partialTicks).fire();
        camera.x = player.x;
        camera.y = player.y + 1.62;
        camera.z = player.z;
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glFrustum(-0.1 * GameHost.WIDTH / GameHost.HEIGHT, 0.1 * GameHost.WIDTH / GameHost.HEIGHT, -0.1, 0.1, 0.1, 256.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glRotatef(player.pitch, 1.0F, 0.0F, 0.0F);
        GL11.glRotatef(player.yaw + 180.0F, 0.0F, 1.0F, 0.0F);
        for (Object handle : world.getLoadedEntities()) {
            if (handle != player && handle instanceof Entity.Living)
                renderLiving(new Entity(handle), partialTicks);
        }
        new RenderContext().fire();
        new EntityFireAction(new HandRenderEvent()).fire();
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
    }

    private void renderLiving(Entity entity, float partialTicks) {
        double x = entity.getPrevX() + (entity.getX() - entity.getPrevX()) * partialTicks - camera.x;
        double y = entity.getPrevY() + (entity.getY() - entity.getPrevY()) * partialTicks - camera.y;
        double z = entity.getPrevZ() + (entity.getZ() - entity.getPrevZ()) * partialTicks - camera.z;
        if (new PositionFireEvent(new ValueWrapper(entity, x, y, z)).fire() || !entity.hasBinding(Binding.PLAYER))
            return;
        new EventHandler(entity).fire();
        playerRenderer.renderEntity(entity, x, y, z, entity.getYaw(), partialTicks);
        new PlayerTickEvent(new RenderEvent(), entity, partialTicks).fire();
        new ActionFireEvent(new PlayerEventData(entity, playerRenderer, partialTicks)).fire();
    }

    /** A resource of the game by its path, or null. */
    public java.net.URL getResource(String name) {
        return GameClient.class.getResource(name);
    }
}
