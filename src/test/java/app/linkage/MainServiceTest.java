package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The poll thread ticks the service's task until it is finished, and ends once the core is ready. */
class MainServiceTest {

    @Test
    void pollThreadTicksTheTaskUntilFinishedAndEndsWithTheStart() throws Exception {
        GameClient.instance.joinWorld();
        ClientCore.instance = new ClientCore();
        MainService service = new MainService();
        AtomicInteger ticks = new AtomicInteger();
        MainService.assignHandler(service, new MainService.Handler() {
            public void tick() {
                ticks.incrementAndGet();
            }

            public boolean isFinished() {
                return ticks.get() == 3;
            }
        });
        awaitTrue(() -> MainService.readHandler(service) == null);
        assertEquals(3, ticks.get());
        ClientCore.init();
        awaitTrue(() -> MainService.instance == null);
    }

    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }
}
