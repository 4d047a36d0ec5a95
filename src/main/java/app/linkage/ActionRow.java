package app.linkage;

/**
 * A row for one mod: its name, and a button with its version that checks for an update of it
 * (UpdateThread). One check runs at a time.
 */
public class ActionRow extends Row {
    private static boolean started;
    private final ModContainer model;
    private final Button primaryButton;

    public ActionRow(ModContainer model) {
        super(false);
        this.model = model;
        add(new TextLabel2(model.getName(), StateCodes.STATE_0, 1.0));
        primaryButton = add(new Button(model.getVersion(), true));
        primaryButton.setClickHandler((x, y, button) -> {
            if (!started)
                new UpdateThread(this).start();
        });
    }

    static Button getPrimaryButton(ActionRow row) {
        return row.primaryButton;
    }

    static void setStarted(boolean started) {
        ActionRow.started = started;
    }

    static ModContainer getModelOf(ActionRow row) {
        return row.model;
    }
}
