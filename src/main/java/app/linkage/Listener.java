package app.linkage;

/** A left click on a text field focuses it. */
class Listener implements ChangeListener {
    final KeyAdapter field;

    Listener(KeyAdapter field) {
        this.field = field;
    }

    @Override
    public void onChange(int x, int y, int button) {
        if (button == 0)
            field.setEnabled(true);
    }
}
