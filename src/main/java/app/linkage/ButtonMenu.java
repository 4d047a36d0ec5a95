package app.linkage;

/** A group of buttons headed by a status button that shows whether the click GUI is open (ActionBinding). */
public class ButtonMenu extends Row {
    private final Button statusElement;

    public ButtonMenu(Button statusElement, ClickGui gui) {
        super(false);
        this.statusElement = add(statusElement);
        addListener(new ActionBinding(this, gui));
    }

    public Button getStatusElement() {
        return statusElement;
    }
}
