package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
