package app.linkage;

/** A key that names one of the game's classes. */
public class Binding {
    public static final Binding PAUSE = new Binding(ScreenWrapper.PauseScreen.class);
    public static final Binding INVENTORY_SCREEN = new Binding(ScreenWrapper.InventoryScreen.class);
    public static final Binding SELF = new Binding(Entity.LocalPlayer.class);
    public static final Binding PLAYER = new Binding(Entity.PlayerEntity.class);
    public static final Binding LIVING = new Binding(Entity.Living.class);
    public static final Binding ARMOR_STAND = new Binding(Entity.ArmorStand.class);
    public static final Binding PROJECTILE = new Binding(Entity.Projectile.class);
    public static final Binding ARROW = new Binding(Entity.Arrow.class);
    public static final Binding ENDER_PEARL = new Binding(Entity.EnderPearl.class);
    public static final Binding EGG = new Binding(Entity.Egg.class);
    public static final Binding SNOWBALL = new Binding(Entity.Snowball.class);
    public static final Binding POTION = new Binding(Entity.ThrownPotion.class);
    public static final Binding potionItem = new Binding(Response.PotionItem.class);
    public static final Binding TARGET_ITEM = new Binding(Response.BlockItem.class);

    // The accessors' keys. The accessors reach their members through hidden names, so most of these
    // game classes are unknowable; those are mapped plainly to the game client. Where a key's use
    // (its refs' types and count) fits a stand-in, it names that stand-in.
    public static final Binding DEFAULT = new Binding(GameClient.class);
    public static final Binding DEFAULT_TYPE = new Binding(World.class);
    public static final Binding E = new Binding(GameClient.class);
    public static final Binding TARGET_TYPE = new Binding(Entity.class);
    public static final Binding REFERENCE_TYPE = new Binding(World.class);
    public static final Binding OBJECT_TYPE = new Binding(World.class);
    public static final Binding BRIDGE_BINDING = new Binding(Entity.class);
    public static final Binding FIELD_BINDING = new Binding(Inventory.class);
    public static final Binding LINKER = new Binding(GameClient.class);
    public static final Binding targetType = new Binding(World.class);
    public static final Binding valueType = new Binding(Entity.class);
    public static final Binding primaryType = new Binding(GameClient.class);
    public static final Binding dynamicLinker = new Binding(GameClient.class);
    public static final Binding TARGET = new Binding(ScreenWrapper.class);
    public static final Binding OWNER_TYPE = new Binding(Entity.class);
    public static final Binding FIELD_TYPE = new Binding(Inventory.class);
    public static final Binding INDY_BRIDGE = new Binding(GameClient.class);
    public static final Binding INDY_BOOTSTRAP = new Binding(GameClient.class);
    public static final Binding ownerType = new Binding(GameClient.class);
    public static final Binding firstParamType = new Binding(GameClient.class);
    public static final Binding secondParamType = new Binding(GameClient.class);
    public static final Binding thirdParamType = new Binding(GameClient.class);
    public static final Binding fourthParamType = new Binding(GameClient.class);
    public static final Binding BASE_CLASS = new Binding(Inventory.class);
    public static final Binding OBJECT_CLASS = new Binding(ReflectiveWrapper.class);
    public static final Binding defaultSpec = new Binding(GameClient.class);
    public static final Binding ORDERING = new Binding(GameClient.class);
    public static final Binding L = new Binding(GameClient.class);
    public static final Binding DYNAMIC_ACCESSOR = new Binding(GameClient.class);
    public static final Binding U = new Binding(Entity.class);
    public static final Binding bridgeTarget = new Binding(Inventory.class);

    private final Class<?> type;

    public Binding(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }
}
