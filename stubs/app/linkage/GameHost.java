package app.linkage;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game and its loader, not a game: it opens the window, loads the mod the way the
 * loader would, runs a bounded number of ticks and frames, saves and exits.
 */
public final class GameHost {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    private static int frames;
    private static int fps;
    private static long second;

    private GameHost() {
    }

    public static void main(String[] args) throws Exception {
        run(args.length > 0 ? Integer.parseInt(args[0]) : 40);
        System.exit(0);
    }

    /** Boots the mod and runs {@code ticks} ticks, one frame each; returns the core it loaded. */
    public static ClientCore run(int ticks) throws Exception {
        Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
        Display.setTitle("GameHost");
        Display.create();
        try {
            ClientCore core = ClientCore.init();
            System.out.println("started modules " + names(core.getModules().getAll()) + " and HUD panels " + names(core.getHudManager().getPanels())
                    + "; left out " + core.getLeftOut().size() + " parts");
            for (int tick = 0; tick < ticks; tick++) {
                tick(core, tick);
                frame(core);
                Display.update();
            }
            ClickGuiScreen screen = ClickGui.instance == null ? null : ClickGui.instance.getScreen();
            System.out.println("ran " + ticks + " ticks and frames; click GUI " + (screen == null ? "closed" : "open with windows " + names(ClickGui.instance.getComponents())));
            core.save();
            return core;
        } finally {
            Display.destroy();
        }
    }

    private static String names(java.util.List<?> parts) {
        return parts.stream().map(part -> part.getClass().getSimpleName()).toList().toString();
    }

    private static void tick(ClientCore core, int tick) {
        if (tick == 0)
            GameClient.instance.joinWorld();
        if (tick == 1)
            core.onKey(Keyboard.KEY_RSHIFT);
        ClickGuiScreen screen = ClickGui.instance == null ? null : ClickGui.instance.getScreen();
        if (screen != null)
            feed(screen);
        GameClient.instance.runTick(core);
    }

    /** An open screen takes the keys and clicks, so the game's key bindings do not see them. */
    private static void feed(ClickGuiScreen screen) {
        while (Keyboard.next()) {
            if (Keyboard.getEventKeyState())
                screen.keyTyped(Keyboard.getEventCharacter(), Keyboard.getEventKey());
        }
        while (Mouse.next()) {
            if (Mouse.getEventButton() >= 0 && Mouse.getEventButtonState()) {
                Navigation navigation = Client.createNavigation();
                int x = (int) (Mouse.getEventX() * navigation.getWidth() / Display.getWidth());
                int y = (int) (navigation.getHeight() - Mouse.getEventY() * navigation.getHeight() / Display.getHeight() - 1.0);
                screen.mouseClicked(x, y, Mouse.getEventButton());
            }
        }
    }

    private static void frame(ClientCore core) {
        FrameBuffer framebuffer = Client.getFramebuffer();
        framebuffer.bindFramebuffer();
        GL11.glViewport(0, 0, WIDTH, HEIGHT);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GameClient.instance.render(1.0F);
        // the overlay: the HUD, then the open screen, in GUI units
        Navigation navigation = Client.createNavigation();
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0.0, navigation.getWidth(), navigation.getHeight(), 0.0, 1000.0, 3000.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glTranslatef(0.0F, 0.0F, -2000.0F);
        core.getHudManager().render();
        ClickGuiScreen screen = ClickGui.instance == null ? null : ClickGui.instance.getScreen();
        if (screen != null)
            screen.drawScreen();
        framebuffer.drawToScreen();
        frames++;
        if (System.currentTimeMillis() - second >= 1000L) {
            fps = frames;
            frames = 0;
            second = System.currentTimeMillis();
        }
    }

    static int getFps() {
        return fps;
    }
}
