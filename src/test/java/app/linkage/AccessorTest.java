package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AccessorTest {

    /** An accessor over the stand-in game class behind a key; its refs are made here from the stand-in's own field names. */
    static class KeyedAccessor extends BaseAccessor {
        KeyedAccessor(Binding key) {
            super(key);
        }
    }

    @Test
    void fieldRefsReadAndWriteAStandInEntity() {
        BaseAccessor entities = new KeyedAccessor(Binding.U);
        Accessor yaw = entities.newFieldRef("yaw", true, float.class);
        Accessor world = entities.newFieldRef("world", true, Binding.REFERENCE_TYPE);
        Entity player = new Entity.PlayerEntity();
        World level = new World();
        level.addEntity(player);

        yaw.setFloat(player, 90.0F);

        assertEquals(90.0F, player.getYaw());
        assertEquals(90.0F, yaw.getFloat(player));
        assertSame(level, world.get(player));
        assertFalse(yaw.isDirect());
    }

    @Test
    void theMouseBridgeMakesItsHandlerSlotWhenItLoads() {
        assertEquals(1, MouseBridge.getHandlers().length);
    }

    @Test
    void aStaticFieldRefIsDirect() {
        Accessor client = new KeyedAccessor(Binding.DEFAULT).newFieldRef("instance", true, Binding.DEFAULT);

        assertTrue(client.isDirect());
        assertSame(GameClient.instance, client.get(null));
    }

    @Test
    void aDeclaredRefSeesOnlyTheClassesOwnFields() {
        BaseAccessor self = new KeyedAccessor(Binding.SELF);
        Entity player = new Entity.LocalPlayer();

        assertThrows(ReflectiveException.class, () -> self.newFieldRef("yaw", true, float.class));
        self.newFieldRef("yaw", false, float.class).setFloat(player, 45.0F);
        assertEquals(45.0F, player.getYaw());
    }

    @Test
    void aMissingFieldFailsOnlyWhenRequired() {
        BaseAccessor entities = new KeyedAccessor(Binding.U);

        assertThrows(ReflectiveException.class, () -> entities.newFieldRef("yaw", true, int.class));
        assertNull(new Accessor(Entity.class, "yaw", true, false, "I").get(new Entity.PlayerEntity()));
    }
}
