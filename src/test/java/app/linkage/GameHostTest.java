package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GameHostTest {

    @Test
    void theHostBootsTheCoreWhichKeepsWhatCouldBeCreatedAndNamesWhatHiddenStringsLeftOut() throws Exception {
        ClientCore core = GameHost.run(3);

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
