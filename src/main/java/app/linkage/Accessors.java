package app.linkage;

import java.util.function.Supplier;

/**
 * The accessors over the game's classes. The core creates each one once (one that throws is
 * reported and left out) and then inlines the refs of each one it made.
 */
public final class Accessors {
    /** The lookup flag that some accessors give their field refs. */
    public static boolean enabled;

    private Accessors() {
    }

    static void createAll(ClientCore core) {
        add(core, CallLinker2.class, CallLinker2::new);
        add(core, CallSiteLinker.class, CallSiteLinker::new);
        add(core, CallSiteLinker11.class, CallSiteLinker11::new);
        add(core, DynamicAccessor.class, DynamicAccessor::new);
        add(core, DynamicAccessor3.class, DynamicAccessor3::new);
        add(core, DynamicAccessor4.class, DynamicAccessor4::new);
        add(core, DynamicBridge.class, DynamicBridge::new);
        add(core, DynamicLinker.class, DynamicLinker::new);
        add(core, DynamicLinker5.class, DynamicLinker5::new);
        add(core, DynamicLinker7.class, DynamicLinker7::new);
        add(core, DynamicLinker8.class, DynamicLinker8::new);
        add(core, DynamicLinker9.class, DynamicLinker9::new);
        add(core, DynamicLinker11.class, DynamicLinker11::new);
        add(core, IndyBootstrap.class, IndyBootstrap::new);
        add(core, IndyBridge.class, IndyBridge::new);
        add(core, IndyBridge2.class, IndyBridge2::new);
        add(core, IndyBridge3.class, IndyBridge3::new);
        add(core, LazyBootstrap.class, LazyBootstrap::new);
        add(core, LinkResolver.class, LinkResolver::new);
        add(core, LinkageBootstrap.class, LinkageBootstrap::new);
        add(core, LinkedAccessor.class, LinkedAccessor::new);
        add(core, OrderingAccessor.class, OrderingAccessor::new);
        add(core, ReflectiveBridge2.class, ReflectiveBridge2::new);
        add(core, Scene.class, Scene::new);
        add(core, FloatPropertyBinder.class, FloatPropertyBinder::new);
        add(core, MouseBridge.class, MouseBridge::new);
    }

    private static void add(ClientCore core, Class<? extends BaseAccessor> type, Supplier<? extends BaseAccessor> factory) {
        BaseAccessor accessor = core.create(type, factory);
        if (accessor != null)
            core.create(ReflectiveCallInliner.class, () -> new ReflectiveCallInliner(accessor).run());
    }
}
