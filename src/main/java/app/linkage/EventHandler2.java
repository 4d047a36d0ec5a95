/*
 * Callback that, on any element event, enables the owner's control only while its primary and
 * secondary are both null.
 */
package app.linkage;

class EventHandler2 implements Callback2 {

    final ItemOwner owner;

    EventHandler2(final ItemOwner owner) {
        this.owner = owner;
    }

    @Override
    public void accept(final GuiElement element) {
        ItemOwner.getControl(owner).setEnabled(ItemOwner.getPrimary(owner) == null && ItemOwner.getSecondary(owner) == null);
    }
}
