package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AccessorsTest {

    @Test
    void everyAccessorIsLeftOutAtItsHiddenMemberNames() {
        ClientCore core = new ClientCore();

        Accessors.createAll(core);

        List<String> leftOut = core.getLeftOut();
        assertEquals(26, leftOut.size());
        for (String report : leftOut)
            assertTrue(report.contains(": java.lang.NoSuchMethodError"), report);
    }
}
