package app.linkage;

/** A category panel's button places the modules added since the panel was last laid out. */
class ToggleListener2 implements ChangeListener {
    final World2 panel;

    ToggleListener2(World2 panel) {
        this.panel = panel;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button != 0)
            return;
        // laying out again gives every module of the panel a new button, so the old ones go first
        for (Module module : ClientCore.instance.getModules().getAll()) {
            EditorView old = module.getView();
            if (module.getCategory() == panel.getCategory() && old != null && old.getParent() != null)
                old.getParent().remove(old);
        }
        panel.updateLayout();
    }
}
