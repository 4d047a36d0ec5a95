package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the HUD panels and draws the visible ones over the game every frame. While the click GUI
 * is open the panels are edited: they follow the mouse when dragged, are drawn as the layout
 * editor shows them, and take the clicks that no window took. Their places and visibility are
 * saved with the config: one array of name, x, y and visibility per panel.
 */
public class HudManager {
    private final List<BaseView> panels = new ArrayList<>();
    private boolean stencilChecked;

    public List<BaseView> getPanels() {
        return panels;
    }

    /** Adds a panel the core created; a panel that could not be created (null) is skipped. */
    public void add(HudPanel panel) {
        if (panel != null)
            panels.add(panel);
    }

    /** The overlay pass: every visible panel as it shows in game, or as the editor shows it. */
    public void render() {
        if (!stencilChecked) {
            StencilState.checkFramebuffer();
            stencilChecked = true;
        }
        boolean editing = ClickGui.keyboardEnabled;
        for (BaseView panel : new ArrayList<>(panels)) {
            if (!panel.isVisible())
                continue;
            if (editing)
                panel.update();
            panel.render(!editing);
        }
    }

    /** A click goes to the visible panels, front one first, until one takes it. */
    public void mouseClicked(int mouseX, int mouseY, int button) {
        for (int i = panels.size() - 1; i >= 0; i--) {
            if (panels.get(i).mouseClicked(mouseX, mouseY, button))
                return;
        }
    }

    public JsonArray toJson() {
        JsonArray panels = new JsonArray();
        for (BaseView panel : this.panels) {
            JsonArray entry = new JsonArray();
            entry.add(panel.getName());
            entry.add(panel.getX());
            entry.add(panel.getY());
            entry.add(panel.isVisible());
            panels.add(entry);
        }
        return panels;
    }

    /** Reads back what {@link #toJson()} wrote, given inside an outer array. */
    public void loadJson(JsonArray json) {
        for (JsonElement panels : json) {
            for (JsonElement element : panels.getAsJsonArray()) {
                JsonArray entry = element.getAsJsonArray();
                for (BaseView panel : this.panels) {
                    if (panel.getName().equals(entry.get(0).getAsString())) {
                        panel.setX(entry.get(1).getAsDouble());
                        panel.setY(entry.get(2).getAsDouble());
                        panel.setVisible(entry.get(3).getAsBoolean());
                    }
                }
            }
        }
    }
}
