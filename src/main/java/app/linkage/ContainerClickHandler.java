package app.linkage;

/** A left click on a window entry opens or closes its window; an opened window comes to the front. */
class ContainerClickHandler implements ChangeListener {
    final EntityModule entry;
    final ClickGui clickGui;
    final BaseView view;

    ContainerClickHandler(EntityModule entry, ClickGui clickGui, BaseView view) {
        this.entry = entry;
        this.clickGui = clickGui;
        this.view = view;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button != 0)
            return;
        entry.setOpen(!entry.isOpen());
        view.setVisible(entry.isOpen());
        if (entry.isOpen() && clickGui != null)
            clickGui.bringToFront(view);
    }
}
