package app.linkage;

/** Keeps a window entry's title bar accented while its window is open; a window closed by its close box closes its entry. */
class ContainerListener implements Callback2 {
    final EntityModule entry;

    ContainerListener(EntityModule entry) {
        this.entry = entry;
    }

    @Override
    public void accept(GuiElement element) {
        if (entry.isOpen() && !entry.getTarget().isVisible())
            entry.setOpen(false);
        entry.setActive(entry.isOpen());
    }
}
