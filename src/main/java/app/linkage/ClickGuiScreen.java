package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * The click GUI's screen. Opening it builds one panel per category with its modules, the windows,
 * and the window list with an entry per window; a part that cannot be built is reported and left
 * out. Every frame it updates and draws the views, front one last; clicks and keys go to the views
 * from the front.
 */
public class ClickGuiScreen {
    private static final double MARGIN = 10.0;
    private final ClickGui gui;
    private ColorPanel colorPanel;

    public ClickGuiScreen(ClickGui gui) {
        this.gui = gui;
        ClientCore core = ClientCore.instance;
        List<BaseView> views = gui.getComponents();
        views.clear();
        core.getViewManager().getViews().clear();
        core.create(World2.class, () -> {
            for (Category category : Category.getAll()) {
                World2 panel = new World2(category);
                for (Module module : core.getModules().getAll()) {
                    if (module.getCategory() == category)
                        panel.addChild(module);
                }
                panel.updateLayout();
                panel.setX(MARGIN + views.size() * (panel.getWidth() + MARGIN));
                panel.setY(MARGIN);
                views.add(panel);
            }
            return null;
        });
        SimulationScreen windowList = core.create(SimulationScreen.class, SimulationScreen::new);
        colorPanel = core.create(ColorPanel.class, ColorPanel::new);
        List<BaseView> windows = new ArrayList<>();
        windows.add(colorPanel);
        windows.add(core.create(MarketView.class, MarketView::new));
        windows.add(core.create(GameScreen.class, GameScreen::new));
        windows.add(core.create(ListSelector.class, ListSelector::new));
        for (BaseView window : windows) {
            if (window == null)
                continue;
            core.getViewManager().getViews().add(window);
            views.add(window);
            if (windowList != null)
                windowList.addEntity(new EntityModule(window));
        }
        if (windowList != null) {
            windowList.recalibrate();
            windowList.setX(MARGIN);
            windowList.setY(MARGIN * 2.0 + 250.0);
            views.add(windowList);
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

    /** A click goes first to the pending target, then to the views from the front; the one that takes it comes to the front. */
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
    }

    /** The click GUI's key closes the screen unless a text field has the keyboard; other keys go to the views. */
    public void keyTyped(char character, int keyCode) {
        if (keyCode == gui.getKey() && !gui.isHovered()) {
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
