/*
 * Change listener that flips the target module's enabled flag when the event's button is 0; any
 * other button leaves it unchanged.
 */
package app.linkage;

class ToggleListener3 implements ChangeListener {
    
    final Module target;
    final EditorView owner;
    
    ToggleListener3(final EditorView owner, final Module target) {
        this.owner = owner;
        this.target = target;
    }
    
    @Override
    public void onChange(final int x, final int y, final int button) {
        if (button != 0) {
            return;
        }
        target.setEnabled(!target.isEnabled());
    }
}
