package app.linkage;

/** The game screen's reset button: removes the entry named in the field from the module and the screen's list, and shows the name for a while. */
class ResetAction2 implements ChangeListener {
    final GameScreen screen;
    final KeyAdapter input;
    final Module2 module;

    ResetAction2(GameScreen screen, KeyAdapter input, Module2 module) {
        this.screen = screen;
        this.input = input;
        this.module = module;
    }

    @Override
    public void onChange(int x, int y, int button) {
        String name = input.getTextBox().getText();
        if (button != 0 || name.isEmpty())
            return;
        ModuleSetting entry = module.entries.findItem(name);
        if (entry != null)
            module.entries.removeItem(entry);
        screen.removeLine(new ModuleSetting(name, -1));
        input.getTextBox().setText("");
        GameScreen.getTextBox(screen).setText(name);
        GameScreen.getCooldown(screen).reset();
    }
}
