package app.linkage;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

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
    /** Item groups by name: an item filter entry that names a group takes every stack the group takes. */
    public final Map<String, Predicate<ReflectiveWrapper>> itemGroups = new HashMap<>();

    /** The controls of the global settings, as the theme window shows them. */
    public List<GuiElement> getEvents() {
        return Arrays.asList(accentColor.getOwner(), useLocalizedText.getOwner(), updateRow);
    }

    public void save() {
        ClientCore.instance.save();
    }

    public boolean matches(String group, ReflectiveWrapper stack) {
        Predicate<ReflectiveWrapper> test = itemGroups.get(group);
        return test != null && test.test(stack);
    }

    /** Whether the player is on the local player's team. */
    public boolean matches(Entity player) {
        return player.isOnSameTeam(Client.getPlayer());
    }
}
