package app.linkage;

import org.lwjgl.input.Keyboard;

/** The text field of a list setting's editor: Enter adds the typed entry to the list, with the limit slider's value when the list is limited. */
class TextList extends KeyAdapter {
    final ControlPanel panel;
    final boolean limited;
    final ListProperty list;

    TextList(ControlPanel panel, int maxLength, boolean limited, ListProperty list) {
        super(maxLength);
        this.panel = panel;
        this.limited = limited;
        this.list = list;
    }

    @Override
    public boolean handleCharInput(char character, int keyCode) {
        String text = getTextBox().getText();
        if (isEnabled() && keyCode == Keyboard.KEY_RETURN && !text.isEmpty()) {
            list.createItem(text, limited ? panel.textField.getValue().intValue() : -1);
            getTextBox().setText("");
            return true;
        }
        return super.handleCharInput(character, keyCode);
    }
}
