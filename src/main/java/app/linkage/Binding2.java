package app.linkage;

import java.awt.Color;

/** One entry of a list setting in its row: the entry's name; a right click removes it from the list. */
public class Binding2 extends GuiElement {
    private final ModuleSetting setting;
    private final ItemPanel list;

    public Binding2(Row row, ModuleSetting setting, ItemPanel list) {
        this.setting = setting;
        this.list = list;
        setWidth(getFont().measureString(setting.getName()) + 4.0);
        setHeight(10.0);
        setClickHandler((x, y, button) -> {
            if (button == 1 && this.list != null)
                this.list.removeItem(this.setting);
        });
        row.add(this);
    }

    public ModuleSetting getSetting() {
        return setting;
    }

    @Override
    public void render(boolean flag) {
        if (!isVisible())
            return;
        super.render(flag);
        Color color = list != null ? list.getColor() : Color.WHITE;
        getFont().drawString(setting.getName(), getX() + 2.0, getY() + 1.0, setting.isEnabled() ? color : Color.GRAY);
    }
}
