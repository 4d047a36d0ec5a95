package app.linkage;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ListenerRegistryTest {

    @BeforeAll
    static void startCore() {
        if (ClientCore.instance == null)
            ClientCore.init();
    }

    @Test
    void thePinnedListStopsAtItsDefaultModulesWhichCategorysHiddenNamesLeftOut() {
        assertThrows(NullPointerException.class, ListenerRegistry::new);
    }
}
