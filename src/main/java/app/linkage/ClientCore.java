package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The mod's core. The loader calls {@link #init()} once; the core builds the mod's parts and hands
 * them out. A part that throws while it is being created is reported and left out, so the rest
 * still runs.
 */
public class ClientCore {
    public static ClientCore instance;
    private static final Path CONFIG = Paths.get("config", "config.json");

    private final EventBus eventBus = new EventBus();
    private final ModuleManager modules = new ModuleManager();
    private final List<String> leftOut = new ArrayList<>();
    private boolean ready;
    private PlayerData playerData;
    private Profile profile;
    private Settings settings;
    private InputHandler inputHandler;
    private SessionStore sessionStore;
    private Assets assets;
    private ServerInfo serverInfo;
    private WorldContext worldContext;
    private ListenerRegistry listenerRegistry;
    private PageStore pageStore;
    private static UpdateInfo updateInfo;
    private final BindingManager bindings = new BindingManager();
    private final HudManager hudManager = new HudManager();
    private final ViewManager viewManager = new ViewManager();

    public static ClientCore init() {
        instance = new ClientCore();
        instance.start();
        return instance;
    }

    private void start() {
        // core parts, before any setting registers with them
        playerData = new PlayerData();
        profile = new Profile();
        inputHandler = new InputHandler();
        sessionStore = new SessionStore();
        assets = new Assets();
        serverInfo = new ServerInfo();
        worldContext = new WorldContext();
        settings = create(Settings.class, Settings::new);
        create(MainService.class, MainService::new);
        create(CallSiteLinker17.class, CallSiteLinker17::new);
        pageStore = new PageStore();
        // the accessors over the game's classes, then the page transformer
        Accessors.createAll(this);
        create(CallSiteLinker18.class, () -> new CallSiteLinker18().run());
        addModule(AutoCenter.class, AutoCenter::new);
        addModule(InventoryRefiller.class, InventoryRefiller::new);
        addModule(MuteControl.class, MuteControl::new);
        addModule(OffhandManager.class, OffhandManager::new);
        addModule(PlayerHighlight.class, PlayerHighlight::new);
        addModule(TracerModule.class, TracerModule::new);
        addModule(AutoEvent.class, AutoEvent::new);
        addModule(FirstDefaultModule.class, FirstDefaultModule::new);
        addModule(SecondDefaultModule.class, SecondDefaultModule::new);
        addModule(ThirdDefaultModule.class, ThirdDefaultModule::new);
        addModule(FourthDefaultModule.class, FourthDefaultModule::new);
        addModule(ClickGui.class, ClickGui::new);
        addModule(Game.class, Game::new);
        addModule(ChamsModule.class, ChamsModule::new);
        addModule(Module2.class, Module2::new);
        for (Module module : modules.getAll())
            module.onLoad();
        // the HUD panels
        hudManager.add(create(KeystrokesOverlay.class, KeystrokesOverlay::new));
        hudManager.add(create(ToastOverlay.class, ToastOverlay::new));
        hudManager.add(create(TooltipBox.class, TooltipBox::new));
        PlainBinding targetSeeker = create(TargetSeeker.class, TargetSeeker::new);
        if (targetSeeker != null)
            bindings.add(targetSeeker);
        // what needs the modules
        listenerRegistry = create(ListenerRegistry.class, ListenerRegistry::new);
        load();
        ready = true;
    }

    private void addModule(Class<? extends Module> type, Supplier<? extends Module> factory) {
        Module module = create(type, factory);
        if (module != null)
            modules.add(module);
    }

    /** Creates one part; on failure reports it with its class and its error, and returns null. */
    <T> T create(Class<?> type, Supplier<T> factory) {
        try {
            return factory.get();
        } catch (Throwable t) {
            String report = type.getSimpleName() + ": " + t;
            leftOut.add(report);
            System.err.println("left out " + report);
            return null;
        }
    }

    /** A key went down: the modules bound to it toggle, the key macros bound to it start. */
    public void onKey(int key) {
        for (Module module : modules.getAll()) {
            if (module.getKey() == key && key > 0)
                module.setEnabled(!module.isEnabled());
        }
        bindings.onKey(key);
    }

    public List<String> getLeftOut() {
        return leftOut;
    }

    public boolean isReady() {
        return ready;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public ModuleManager getModules() {
        return modules;
    }

    public BindingManager getBindingManager() {
        return bindings;
    }

    /** Writes the config: each part's JSON (null for a part left out), in the order {@link #load()} reads them back. */
    public void save() {
        try {
            JsonArray config = new JsonArray();
            config.add(modules.toJson());
            config.add(inputHandler.toJson());
            config.add(profile.toJson());
            config.add(playerData.toJson());
            config.add(sessionStore.toJson());
            config.add(assets.toJson());
            config.add(listenerRegistry == null ? null : listenerRegistry.toJson());
            config.add(serverInfo.toJson());
            JsonArray hud = new JsonArray();
            hud.add(hudManager.toJson());
            config.add(hud);
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, config.toString());
        } catch (Throwable t) {
            System.err.println("config not saved: " + t);
        }
    }

    private void load() {
        if (!Files.exists(CONFIG))
            return;
        try {
            JsonArray config = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonArray();
            modules.loadJson(config.get(0).getAsJsonArray());
            inputHandler.loadJson(config.get(1).getAsJsonObject());
            profile.loadJson(config.get(2).getAsJsonArray());
            playerData.loadJson(config.get(3).getAsJsonArray());
            sessionStore.loadJson(config.get(4).getAsJsonArray());
            assets.loadJson(config.get(5).getAsJsonArray());
            if (listenerRegistry != null)
                listenerRegistry.fromJson(config.get(6).getAsJsonObject());
            serverInfo.loadJson(config.get(7).getAsJsonArray());
            hudManager.loadJson(config.get(8).getAsJsonArray());
        } catch (Throwable t) {
            System.err.println("config not loaded: " + t);
        }
    }

    public PlayerData getPlayerData() {
        return playerData;
    }

    public Profile getProfile() {
        return profile;
    }

    public Settings getSettings() {
        return settings;
    }

    /** The mod's GUI units to one GUI unit of the game: the mod draws and measures text in the game's GUI units. */
    public double getScale() {
        return 1.0;
    }

    /** The HUD panels. */
    public HudManager getHudManager() {
        return hudManager;
    }

    /** The click GUI's windows. */
    public ViewManager getViewManager() {
        return viewManager;
    }

    public InputHandler getInputHandler() {
        return inputHandler;
    }

    public SessionStore getSessionStore() {
        return sessionStore;
    }

    public Assets getAssets() {
        return assets;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public PageStore getPageStore() {
        return pageStore;
    }

    public WorldContext getWorldContext() {
        return worldContext;
    }

    /** The update the last update check found. */
    public static void setUpdateInfo(UpdateInfo info) {
        updateInfo = info;
    }
}
