package app.linkage;

class KeyCaptureAdapter extends KeyAdapter {
    final BaseView owner;
    final Button controller;

    KeyCaptureAdapter(BaseView owner, int gap, Button recorded) {
        super(gap);
        this.owner = owner;
        this.controller = recorded;
    }

    @Override
    public boolean handleCharInput(char character, int keyCode) {
        // Enter triggers a click on the linked element
        if (isEnabled() && keyCode == 28) {
            // Sends a button-0 click at (0, 0) to the linked element.
            controller.getListener().onChange(0, 0, 0);
            return true;
        }

        return super.handleCharInput(character, keyCode);
    }
}
