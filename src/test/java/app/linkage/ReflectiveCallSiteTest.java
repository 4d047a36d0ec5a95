package app.linkage;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ReflectiveCallSiteTest {

    @Test
    void aCallRefStopsAtReflectsHiddenTypeNames() {
        assertThrows(LinkageError.class,
                () -> new ReflectiveCallSite(World.class, "addEntity", false, false, void.class, Entity.class));
    }
}
