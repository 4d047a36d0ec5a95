package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TickerTest {

    @BeforeAll
    static void startCore() {
        if (ClientCore.instance == null)
            ClientCore.init();
    }

    @Test
    void statsBringBackWhichModulesWereOn() {
        Module module = new Module("ticked", 0, null) {
        };
        ClientCore.instance.getModules().add(module);
        module.setEnabled(true);
        Ticker ticker = new Ticker("profile", "key");
        ticker.loadStats();
        module.setEnabled(false);
        ticker.sendStats();
        assertTrue(module.isEnabled());
        module.setEnabled(false);
    }

    @Test
    void aRegisteredProfileIsSavedWithTheConfigAndStopsAtTheHiddenKey() {
        ServerInfo profiles = ClientCore.instance.getServerInfo();
        assertEquals(0, profiles.toJson().getAsJsonArray().size());
        new Ticker("profile", "key").register();
        assertThrows(NoSuchMethodError.class, profiles::toJson);
    }
}
