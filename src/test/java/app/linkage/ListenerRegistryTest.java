package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ListenerRegistryTest {

    @BeforeAll
    static void startCore() {
        if (ClientCore.instance == null)
            ClientCore.init();
    }

    @Test
    void pinsEachModuleOnceAndUnpinsIt() {
        // the four default modules are left out at start (Category's hidden names), so none is pinned
        ListenerRegistry pinned = new ListenerRegistry();
        assertTrue(pinned.getItems().isEmpty());
        Module module = new Module("pinned", 0, null) {
        };
        pinned.register(module);
        pinned.register(module);
        assertEquals(List.of(module), pinned.getItems());
        assertTrue(module.isRegistered());
        pinned.unregister(module);
        assertTrue(pinned.getItems().isEmpty());
        assertFalse(module.isRegistered());
    }
}
