/*
 * Key adapter that, while enabled, turns Enter into a call on the linked button's listener with
 * zero arguments and consumes the key; other keys go to the KeyAdapter, which receives the length
 * limit.
 */
package app.linkage;

import org.lwjgl.input.Keyboard;

class KeyCaptureAdapter extends KeyAdapter {
    final BaseView owner;
    final Button controller;

    KeyCaptureAdapter(BaseView owner, int maxLength, Button button) {
        super(maxLength);
        this.owner = owner;
        this.controller = button;
    }

    @Override
    public boolean handleCharInput(char character, int keyCode) {
        // Enter triggers a click on the linked element
        if (isEnabled() && keyCode == Keyboard.KEY_RETURN) {
            controller.getListener().onChange(0, 0, 0);
            return true;
        }

        return super.handleCharInput(character, keyCode);
    }
}
