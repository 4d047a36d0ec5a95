package app.linkage;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

/**
 * The client's global settings: the GUI's accent colour, whether texts show their localized form,
 * the theme window's load button, the mod's update row, and the item groups that item filters may name.
 */
public class Settings {
    public final ColorSetting accentColor = ColorSetting.create(this, "accentColor", new Color(36, 128, 145));
    public final BooleanSetting useLocalizedText = BooleanSetting.create(this, "useLocalizedText", false);
    public final Button loadButton = new Button("", true);
    /** The mod's row with the update check. */
    public final ActionRow updateRow = new ActionRow(ModContainer.active());

    /** The controls of the global settings, as the theme window shows them. */
    public List<GuiElement> getControls() {
        return Arrays.asList(accentColor.getOwner(), useLocalizedText.getOwner(), updateRow);
    }

    public void save() {
        ClientCore.instance.save();
    }

    /**
     * Whether the stack's item is of the game's item class that the group, in lower case, names, or of
     * a subclass of it: the group of items that are alike, as the inventory refill counts them.
     */
    public boolean matches(String group, ReflectiveWrapper stack) {
        if (stack.isNull() || stack.getItem().isEmpty())
            return false;
        for (Class<?> type = stack.getItem().getHandle().getClass(); type != null; type = type.getSuperclass()) {
            if (type.getSimpleName().toLowerCase().equals(group))
                return true;
        }
        return false;
    }

    /** Whether the player is on the local player's team. */
    public boolean matches(Entity player) {
        return player.isOnSameTeam(Client.getPlayer());
    }
}
