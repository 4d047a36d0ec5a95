package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base of the feature modules. A module is toggled by its key or in the click GUI; while it is
 * enabled its handlers are on the event bus and its interval ticks.
 */
public abstract class Module implements Named {
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "module-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private final String name;
    private final String description;
    private final int color;
    private final Category category;
    private final List<Value> values = new ArrayList<>();
    private int key;
    private boolean enabled;
    private long interval;
    private boolean intervalRepeats;
    private ScheduledFuture<?> intervalTask;
    private ScheduledFuture<?> task;
    private boolean registered;
    private boolean open;
    private EditorView view;

    public Module(String name, int key, int color, Category category, String description) {
        this.name = name;
        this.key = key;
        this.color = color;
        this.category = category;
        this.description = description;
    }

    public Module(String name, int color, Category category, String description) {
        this(name, 0, color, category, description);
    }

    public Module(String name, int color, Category category) {
        this(name, 0, color, category, "");
    }

    public Module(String name, String description) {
        this(name, 0, 0, Category.none, description);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Category getCategory() {
        return category;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void addSettings(Value... settings) {
        values.addAll(Arrays.asList(settings));
    }

    public List<Value> getValues() {
        return values;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled)
            return;
        this.enabled = enabled;
        EventBus bus = ClientCore.instance.getEventBus();
        if (enabled) {
            bus.register(this);
            if (interval > 0)
                intervalTask = schedule(this::onTick, interval, intervalRepeats);
            onEnable();
        } else {
            bus.unregister(this);
            cancel(intervalTask);
            cancel(task);
            onDisable();
        }
    }

    /** Runs {@link #onTick()} every {@code ms} (or once after it) while the module is enabled. */
    public void setInterval(long ms, boolean repeat) {
        interval = ms;
        intervalRepeats = repeat;
    }

    /** Runs {@link #runTask()} on a worker thread after {@code delay} ms, every {@code delay} ms if it repeats. */
    public void startTask(long delay, boolean repeat) {
        cancel(task);
        task = schedule(this::runTask, delay, repeat);
    }

    private ScheduledFuture<?> schedule(Runnable hook, long ms, boolean repeat) {
        Runnable guarded = () -> {
            try {
                hook.run();
            } catch (Throwable t) {
                System.err.println(getClass().getSimpleName() + " failed on its scheduler: " + t);
            }
        };
        return repeat ? SCHEDULER.scheduleAtFixedRate(guarded, ms, Math.max(ms, 1), TimeUnit.MILLISECONDS)
                : SCHEDULER.schedule(guarded, ms, TimeUnit.MILLISECONDS);
    }

    private static void cancel(ScheduledFuture<?> future) {
        if (future != null)
            future.cancel(false);
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void onTick() {
    }

    public void runTask() {
    }

    /** Pinned to or unpinned from the pinned list (ListenerRegistry). */
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /** The loader's player render (specials) event, through PlayerTickEvent. */
    public void onRenderTick(PlayerTickEvent event) {
    }

    /** Before and after the local player's movement is sent. */
    public void onPlayerTick(MotionEvent event) {
    }

    /** The hand is drawn. */
    public void onHandRender(EntityFireAction event) {
    }

    /** A living entity's model is drawn. */
    public void onModelRender(EntityEvent event) {
    }

    /** The world has been drawn. */
    public void onRender(RenderContext event) {
    }

    /** Whether the module's settings are open in the click GUI. */
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /** The module's button in its category panel. */
    public void attach(EditorView view) {
        this.view = view;
    }

    public EditorView getView() {
        return view;
    }

    /** True once the module has its button in a category panel. */
    public boolean hasView() {
        return view != null;
    }

    public int getPosition() {
        return ClientCore.instance.getModules().getAll().indexOf(this);
    }

    /** A module with a setting switched off needs a condition the GUI checks before showing it as usable. */
    public boolean requiresFlag() {
        return values.stream().anyMatch(value -> !value.isEnabled());
    }

    /** A module with a list setting does nothing until the list has entries. */
    public boolean needsEntries() {
        return values.stream().anyMatch(value -> value instanceof ListProperty);
    }

    /** The entries of the module's list settings. */
    public java.util.Collection<?> getEntries() {
        List<Object> entries = new ArrayList<>();
        for (Value value : values) {
            if (value instanceof ListProperty)
                entries.addAll(((ListProperty<?>) value).computeValue());
        }
        return entries;
    }
}
