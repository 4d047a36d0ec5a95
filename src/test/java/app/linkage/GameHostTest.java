package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class GameHostTest {

    @Test
    void theHostBootsTheCoreWhichKeepsWhatCouldBeCreatedLoadsTheConfigPastWhatWasLeftOutAndNamesWhatHiddenStringsLeftOut() throws Exception {
        // the config: modules, keys, profile, player data, sessions, assets, pinned list, profiles, HUD
        Path config = Path.of("config", "config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "[[], {}, [], [], [[\"session\"]], [], {}, [], [[[\"ToastOverlay\", 4, 5, true]]]]");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        ClientCore core;
        try {
            core = GameHost.run(3);
        } finally {
            System.setErr(stderr);
            Files.delete(config);
        }
        assertEquals("[[\"session\"]]", core.getSessionStore().toJson().toString());
        assertFalse(err.toString().contains("config not loaded"), err.toString());

        assertSame(core, ClientCore.instance);
        assertTrue(core.isReady());
        assertEquals(List.of(ClickGui.class), core.getModules().getAll().stream().map(Object::getClass).toList());
        assertTrue(core.getModules().get(ClickGui.class).isEnabled(), "the host opened the click GUI");

        List<String> leftOut = core.getLeftOut();
        String[] hiddenIds = { "AutoCenter: java.lang.NoSuchMethodError: hidden string 1074",
                "InventoryRefiller: java.lang.NoSuchMethodError: hidden string 499",
                "MuteControl: java.lang.NoSuchMethodError: hidden string 2811",
                "OffhandManager: java.lang.NoSuchMethodError: hidden string 607",
                "PlayerHighlight: java.lang.NoSuchMethodError: hidden string 670",
                "TracerModule: java.lang.NoSuchMethodError: hidden string 1765",
                "AutoEvent: java.lang.NoSuchMethodError: hidden string 600",
                "TargetSeeker: java.lang.NoSuchMethodError: hidden string 2517",
                "KeystrokesOverlay: java.lang.NoSuchMethodError: hidden string 1886",
                "ToastOverlay: java.lang.NoSuchMethodError: hidden string 2961",
                "TooltipBox: java.lang.NoSuchMethodError: hidden string 2609",
                "SimulationScreen: java.lang.NoSuchMethodError: hidden string 150",
                "ColorPanel: java.lang.NoSuchMethodError: hidden string 2805" };
        for (String part : hiddenIds)
            assertTrue(leftOut.contains(part), part);
        for (String module : List.of("Game", "ChamsModule", "Module2", "FirstDefaultModule", "World2"))
            assertTrue(leftOut.stream().anyMatch(part -> part.matches(module + ": .*Category.*")), module);
        for (String accessor : List.of("CallLinker2", "LinkedAccessor", "MouseBridge", "CallSiteLinker17", "CallSiteLinker18"))
            assertTrue(leftOut.stream().anyMatch(part -> part.startsWith(accessor + ": java.lang.NoSuchMethodError")), accessor);
    }
}
