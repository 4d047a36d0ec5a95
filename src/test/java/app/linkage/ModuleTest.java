package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ModuleTest {

    static class Timed extends Module {
        final AtomicInteger ticks = new AtomicInteger();
        final CountDownLatch task = new CountDownLatch(1);
        volatile Thread taskThread;

        Timed() {
            super("timed", 0, null);
            setInterval(5L, true);
        }

        @Override
        public void onEnable() {
            startTask(0L, false);
        }

        @Override
        public void onTick() {
            ticks.incrementAndGet();
        }

        @Override
        public void runTask() {
            taskThread = Thread.currentThread();
            task.countDown();
        }
    }

    @Test
    void theIntervalTicksOnlyWhileEnabledAndTheTaskRunsOnAWorker() throws Exception {
        ClientCore.instance = new ClientCore();
        Timed module = new Timed();
        Thread.sleep(30L);
        assertEquals(0, module.ticks.get());

        module.setEnabled(true);
        assertTrue(module.task.await(1L, TimeUnit.SECONDS));
        assertTrue(module.taskThread != Thread.currentThread());
        Thread.sleep(50L);
        module.setEnabled(false);
        Thread.sleep(10L);
        int ticked = module.ticks.get();
        assertTrue(ticked > 1, "ticked " + ticked);
        Thread.sleep(30L);
        assertEquals(ticked, module.ticks.get());
    }
}
