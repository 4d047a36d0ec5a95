package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The loader's events reach the modules through the bridges, the bus and the module hooks. */
class LoaderBridgeTest {
    private static ClientCore core;
    private Probe probe;
    private final Entity player = new Entity(new Entity.PlayerEntity());

    /** A module that records what reaches it. */
    static class Probe extends Module {
        final List<Object> seen = new ArrayList<>();
        boolean cancel;

        Probe() {
            super("probe", 0, null);
        }

        public void onPosition(PositionEvent event) {
            seen.add(event);
            event.setCanceled(cancel);
        }

        public void onRendered(EventListener event) {
            seen.add(event);
        }

        public void onUpdate(UpdateEvent event) {
            seen.add(event);
        }

        public void onBus(BusEvent event) {
            seen.add(event);
        }

        @Override
        public void onRenderTick(PlayerTickEvent event) {
            seen.add(event);
        }

        @Override
        public void onPlayerTick(MotionEvent event) {
            seen.add(event);
        }

        @Override
        public void onHandRender(EntityFireAction event) {
            seen.add(event);
        }

        @Override
        public void onModelRender(EntityEvent event) {
            seen.add(event);
        }

        @Override
        public void onRender(RenderContext event) {
            seen.add(event);
        }
    }

    @BeforeAll
    static void start() {
        core = ClientCore.init();
    }

    @BeforeEach
    void addProbe() {
        probe = new Probe();
        core.getModules().add(probe);
        probe.setEnabled(true);
    }

    @AfterEach
    void removeProbe() {
        probe.setEnabled(false);
        core.getModules().getAll().remove(probe);
    }

    @Test
    void positionBridgeHandsTheCancelBackToTheLoader() {
        probe.cancel = true;
        ValueWrapper loaderEvent = new ValueWrapper(player, 1.0, 2.0, 3.0);
        assertTrue(new PositionFireEvent(loaderEvent).fire());
        assertTrue(loaderEvent.isCanceled());
        assertSame(player, ((PositionEvent) probe.seen.get(0)).getEntity());
    }

    @Test
    void actionBridgeHandsTheDrawnPlayerAndItsRendererToThePostHandlers() {
        PlayerRenderer renderer = new PlayerRenderer();
        assertFalse(new ActionFireEvent(new PlayerEventData(player, renderer, 0.25F)).fire());
        EventListener event = (EventListener) probe.seen.get(0);
        assertEquals(player, event.getEntityPlayer());
        assertSame(renderer, event.getRenderer());
        assertEquals(0.25F, event.getPartialTicks());
    }

    @Test
    void hooksAndBusReachOnlyEnabledModules() {
        fireAll();
        assertEquals(7, probe.seen.size());
        probe.setEnabled(false);
        fireAll();
        assertEquals(7, probe.seen.size());
    }

    private void fireAll() {
        new PlayerTickEvent(new RenderEvent(), player, 1.0F).fire();
        new MotionEvent(true, 0.0F).fire();
        new EntityEvent(player).fire();
        new EntityFireAction(new HandRenderEvent()).fire();
        new RenderContext().fire();
        new UpdateEvent(player).fire();
        new BusEvent(1.0F).fire();
    }

    @Test
    void actionEventIsCanceledOnlyForBlock15() {
        assertTrue(new ActionEvent(new Block(15)).fire());
        assertFalse(new ActionEvent(new Block(2)).fire());
    }
}
