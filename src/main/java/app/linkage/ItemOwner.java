package app.linkage;

/**
 * A picker: up to two chosen entries, primary then secondary, a control that can be used only while
 * nothing is chosen (EventHandler2), and a label showing the last chosen entry (DynamicLinker16).
 * Nothing in the first commit chooses an entry, so all three stay unset.
 */
public class ItemOwner extends Row {
    private final Button control;
    private TextElement primary;
    private TextElement secondary;
    private TextElement item;

    public ItemOwner(Button control, TextLabel2 label) {
        super(false);
        this.control = add(control);
        add(label);
        addListener(new EventHandler2(this));
        addListener(new DynamicLinker16(this, label));
    }

    static Button getControl(ItemOwner owner) {
        return owner.control;
    }

    static TextElement getPrimary(ItemOwner owner) {
        return owner.primary;
    }

    static TextElement getSecondary(ItemOwner owner) {
        return owner.secondary;
    }

    static TextElement getItem(ItemOwner owner) {
        return owner.item;
    }
}
