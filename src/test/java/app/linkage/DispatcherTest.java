package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DispatcherTest {

    @Test
    void callsTheMethodsOfAStandInRegisteredByNameAndDescriptor() {
        World level = new World();
        Entity player = new Entity.LocalPlayer();
        Dispatcher.register(9001, World.class, "addEntity", "(Lapp/linkage/Entity;)V", false);
        Dispatcher.registerInherited(9002, Entity.LocalPlayer.class, "getYaw", "()F", false);
        Dispatcher.register(9003, Block.class, "sizeOf", "(Lapp/linkage/Block;)I", true);

        Dispatcher.invokeVoid(9001, level, new Object[] {player});
        player.setRotation(30.0F, 0.0F);

        assertTrue(level.getLoadedEntities().contains(player));
        assertEquals("addEntity", Dispatcher.memberName(9001));
        assertEquals(30.0F, Dispatcher.invokeFloat(9002, player, new Object[0]));
        assertEquals(56, Dispatcher.invokeObjectOwned(9003, Block.class, new Object[] {new Block(56)}));
    }

    @Test
    void failuresAreReflectiveExceptions() {
        assertThrows(ReflectiveException.class,
                () -> Dispatcher.register(9011, Entity.LocalPlayer.class, "getYaw", "()F", false));
        assertThrows(ReflectiveException.class, () -> Dispatcher.invokeVoid(9012, null, new Object[0]));
        Dispatcher.register(9013, Block.class, "sizeOf", "(Lapp/linkage/Block;)I", true);
        ReflectiveException thrown = assertThrows(ReflectiveException.class,
                () -> Dispatcher.invokeInt(9013, null, new Object[] {new Block(new Object())}));
        assertInstanceOf(ClassCastException.class, thrown.getCause());
    }

    /** A base and an override, to tell a special call from a virtual one. */
    public static class Base {
        public void record(List<String> log) {
            log.add("base");
        }
    }

    public static class Override extends Base {
        @java.lang.Override
        public void record(List<String> log) {
            log.add("override");
        }
    }

    @Test
    void theAltVoidCallPassesOverAnOverride() {
        Dispatcher.register(9021, Base.class, "record", "(Ljava/util/List;)V", false);
        List<String> log = new ArrayList<>();

        Dispatcher.invokeVoid(9021, new Override(), new Object[] {log});
        Dispatcher.invokeVoidAlt(9021, new Override(), new Object[] {log});

        assertEquals(List.of("override", "base"), log);
    }
}
