package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * The click GUI's screen. It builds one panel per category with its modules, the windows (one of
 * them per HUD panel with settings), the window list with an entry per window, and the settings
 * pop-out, which a module button opens; a part that cannot be built is reported and left out. The
 * panels and the window list are laid out in rows across the screen. Every frame it updates and
 * draws the views, front one last; clicks and keys go to the views from the front, and a click
 * that no view takes goes to the HUD panels, which are edited while the screen is open.
 */
public class ClickGuiScreen {
    private static final double MARGIN = 10.0;
    private final ClickGui gui;
    private ColorPanel colorPanel;
    private MarketView marketView;

    public ClickGuiScreen(ClickGui gui) {
        this.gui = gui;
        ClientCore core = ClientCore.instance;
        List<BaseView> views = gui.getComponents();
        views.clear();
        core.getViewManager().getViews().clear();
        List<BaseView> placed = new ArrayList<>();
        core.create(World2.class, () -> {
            for (Category category : Category.getAll()) {
                World2 panel = new World2(category);
                for (Module module : core.getModules().getAll()) {
                    if (module.getCategory() == category)
                        panel.addChild(module);
                }
                panel.updateLayout();
                views.add(panel);
                placed.add(panel);
            }
            return null;
        });
        SimulationScreen windowList = core.create(SimulationScreen.class, SimulationScreen::new);
        colorPanel = core.create(ColorPanel.class, ColorPanel::new);
        marketView = core.create(MarketView.class, MarketView::new);
        List<BaseView> windows = new ArrayList<>();
        windows.add(colorPanel);
        windows.add(marketView);
        windows.add(core.create(GameScreen.class, GameScreen::new));
        for (BaseView panel : core.getHudManager().getPanels()) {
            if (panel.getSettingList().isEmpty())
                continue;
            BaseView settings = new BaseView(panel.getName(), false);
            panel.getSettingList().forEach(settings::add);
            windows.add(settings);
        }
        for (BaseView window : windows) {
            if (window == null)
                continue;
            core.getViewManager().getViews().add(window);
            views.add(window);
            if (windowList != null)
                windowList.addEntity(new EntityModule(window));
        }
        ListSelector popOut = core.create(ListSelector.class, ListSelector::new);
        if (popOut != null) {
            popOut.setVisible(false);
            core.getViewManager().getViews().add(popOut);
            views.add(popOut);
        }
        if (windowList != null) {
            windowList.recalibrate();
            views.add(windowList);
            placed.add(windowList);
        }
        layOut(placed);
    }

    /** Left to right from the top left corner, starting a new row where a view would pass the screen's right edge. */
    private static void layOut(List<BaseView> placed) {
        Navigation screen = Client.createNavigation();
        double x = MARGIN;
        double y = MARGIN;
        double rowHeight = 0.0;
        for (BaseView view : placed) {
            if (x > MARGIN && x + view.getWidth() > screen.getWidth() - MARGIN) {
                x = MARGIN;
                y += rowHeight + MARGIN;
                rowHeight = 0.0;
            }
            view.setX(x);
            view.setY(y);
            x += view.getWidth() + MARGIN;
            rowHeight = Math.max(rowHeight, view.getHeight());
        }
    }

    /** The screen opens: every view lays itself out anew, and the profile list shows the saved profiles. */
    void open() {
        for (BaseView view : gui.getComponents())
            view.refresh();
        if (marketView != null) {
            for (Ticker profile : ClientCore.instance.getServerInfo().getEntries()) {
                marketView.removeItem(profile);
                marketView.addItem(profile);
            }
        }
    }

    /** One frame: the views update, the theme follows the accent colour, and the views are drawn. */
    public void drawScreen() {
        List<BaseView> views = new ArrayList<>(gui.getComponents());
        BaseView front = views.isEmpty() ? null : views.get(views.size() - 1);
        for (BaseView view : views) {
            view.setActive(view == front);
            view.update();
        }
        if (colorPanel != null)
            colorPanel.applyTheme(false);
        for (BaseView view : new ArrayList<>(gui.getComponents()))
            view.render(false);
    }

    /**
     * A click goes first to the pending target, then to the views from the front; the one that takes
     * it comes to the front. A click that no view takes goes to the HUD panels.
     */
    public void mouseClicked(int mouseX, int mouseY, int button) {
        BaseView pending = gui.getPendingClickTarget();
        if (pending != null && pending.isVisible() && pending.mouseClicked(mouseX, mouseY, button)) {
            gui.bringToFront(pending);
            return;
        }
        List<BaseView> views = new ArrayList<>(gui.getComponents());
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).mouseClicked(mouseX, mouseY, button)) {
                gui.bringToFront(views.get(i));
                return;
            }
        }
        ClientCore.instance.getHudManager().mouseClicked(mouseX, mouseY, button);
    }

    /** The click GUI's key closes the screen unless a text field has the keyboard; other keys go to the views. */
    public void keyTyped(char character, int keyCode) {
        if (keyCode == gui.getKey() && !gui.isFieldFocused()) {
            gui.setEnabled(false);
            return;
        }
        List<BaseView> views = new ArrayList<>(gui.getComponents());
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).handleCharInput(character, keyCode))
                return;
        }
    }
}
