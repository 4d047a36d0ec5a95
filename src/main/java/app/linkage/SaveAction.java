package app.linkage;

/** The game screen's save button: adds the typed entry with the slider's value to the module and the screen's list, and shows its name for a while. */
class SaveAction implements ChangeListener {
    final GameScreen screen;
    final KeyAdapter input;
    final Module2 module;
    final Slider slider;

    SaveAction(GameScreen screen, KeyAdapter input, Module2 module, Slider slider) {
        this.screen = screen;
        this.input = input;
        this.module = module;
        this.slider = slider;
    }

    @Override
    public void onChange(int x, int y, int button) {
        String name = input.getTextBox().getText();
        if (button != 0 || name.isEmpty())
            return;
        screen.addLine(module.entries.createItem(name, slider.getValue().intValue()));
        input.getTextBox().setText("");
        GameScreen.getTextBox(screen).setText(name);
        GameScreen.getCooldown(screen).reset();
    }
}
