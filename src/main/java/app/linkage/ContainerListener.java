package app.linkage;

/** Keeps a window entry's title bar accented while its window is open. */
class ContainerListener implements Callback2 {
    final EntityModule entry;

    ContainerListener(EntityModule entry) {
        this.entry = entry;
    }

    @Override
    public void accept(GuiElement element) {
        entry.setActive(entry.isOpen());
    }
}
