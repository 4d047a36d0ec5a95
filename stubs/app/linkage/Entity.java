package app.linkage;

/**
 * Stand-in for the game's entity as the mod sees it: a view over one game entity (the local
 * player included), or the game entity itself. Its nested classes are the game's entity classes
 * that the mod's class keys name.
 */
public class Entity extends HostRef {
    double x, y, z, prevX, prevY, prevZ, motionX, motionY, motionZ;
    float yaw, prevYaw, pitch, width = 0.6F, height = 1.8F, health = 20.0F, fallDistance;
    float moveForward, moveStrafe;
    boolean onGround, inWater, inLava, onLadder, sneaking, sprinting, blocking, glowing, invisible, dead, inGround;
    Inventory inventory;
    World world;
    final Connection connection = new Connection();

    public Entity(Object handle) {
        super(handle);
    }

    protected Entity() {
    }

    private Entity host() {
        return (Entity) getHandle();
    }

    public double getX() {
        return host().x;
    }

    public double getY() {
        return host().y;
    }

    public double getZ() {
        return host().z;
    }

    public double getPrevX() {
        return host().prevX;
    }

    public double getPrevY() {
        return host().prevY;
    }

    public double getPrevZ() {
        return host().prevZ;
    }

    public double getMotionX() {
        return host().motionX;
    }

    public double getMotionY() {
        return host().motionY;
    }

    public double getMotionZ() {
        return host().motionZ;
    }

    public void setMotionX(double motionX) {
        host().motionX = motionX;
    }

    public void setMotionZ(double motionZ) {
        host().motionZ = motionZ;
    }

    public float getYaw() {
        return host().yaw;
    }

    public float getPrevYaw() {
        return host().prevYaw;
    }

    public void setRotation(float yaw, float pitch) {
        host().yaw = yaw;
        host().pitch = pitch;
    }

    public boolean isOnGround() {
        return host().onGround;
    }

    public boolean isInWater() {
        return host().inWater;
    }

    public boolean isInLava() {
        return host().inLava;
    }

    public boolean isOnLadder() {
        return host().onLadder;
    }

    public boolean isSneaking() {
        return host().sneaking;
    }

    public void setSprinting(boolean sprinting) {
        host().sprinting = sprinting;
    }

    public boolean isBlocked() {
        return host().blocking;
    }

    public float getMoveForward() {
        return host().moveForward;
    }

    public float getMoveStrafe() {
        return host().moveStrafe;
    }

    public float getHealth() {
        return host().health;
    }

    /** Not falling. */
    public boolean isSafe() {
        return host().fallDistance == 0.0F;
    }

    public boolean isGlowing() {
        return host().glowing;
    }

    public void setGlowing(boolean glowing) {
        host().glowing = glowing;
    }

    public boolean isRenderable() {
        return !host().invisible;
    }

    /** No entity, or a dead one. */
    public boolean isInvalid() {
        return isNull() || host().dead;
    }

    public boolean canBeCollidedWith() {
        return !host().dead;
    }

    public boolean isInGround() {
        return host().inGround;
    }

    public Range getBoundingBox() {
        Entity e = host();
        return Range.of(e.x - e.width / 2, e.y, e.z - e.width / 2, e.x + e.width / 2, e.y + e.height, e.z + e.width / 2);
    }

    public float getDistanceTo(Entity other) {
        double dx = getX() - other.getX(), dy = getY() - other.getY(), dz = getZ() - other.getZ();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public Inventory getInventory() {
        return host().inventory;
    }

    public ScoredItem getHeldSlot() {
        Inventory inventory = getInventory();
        return inventory.getSlot(36 + inventory.currentItem);
    }

    public Connection getSelection() {
        return host().connection;
    }

    public World getWorld() {
        return host().world;
    }

    public void closeScreen() {
        GameClient.instance.screen = null;
    }

    /** The game's tick of one entity: it moves by its motion. */
    void onUpdate() {
        prevX = x;
        prevY = y;
        prevZ = z;
        prevYaw = yaw;
        x += motionX;
        y += motionY;
        z += motionZ;
    }

    /** The scoreboard team the entity plays on, or null. */
    String team;

    public boolean isOnSameTeam(Entity other) {
        return host().team != null && host().team.equals(other.host().team);
    }

    public static class Living extends Entity {
    }

    public static class ArmorStand extends Living {
    }

    public static class PlayerEntity extends Living {
        public PlayerEntity() {
            inventory = new Inventory();
        }
    }

    public static class LocalPlayer extends PlayerEntity {
    }

    public static class Projectile extends Entity {
        public Projectile() {
            width = 0.25F;
            height = 0.25F;
        }
    }

    public static class Arrow extends Projectile {
    }

    public static class EnderPearl extends Projectile {
    }

    public static class Egg extends Projectile {
    }

    public static class Snowball extends Projectile {
    }

    public static class ThrownPotion extends Projectile {
    }
}
