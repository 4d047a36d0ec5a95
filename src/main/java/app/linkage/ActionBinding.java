/*
 * Callback that, on each call, marks the menu's status element selected exactly when the GUI
 * overlay is open.
 */
package app.linkage;

class ActionBinding implements Callback2 {
   final ClickGui gui;
   final ButtonMenu menu;

   ActionBinding(ButtonMenu menu, ClickGui gui) {
      this.menu = menu;
      this.gui = gui;
   }

   @Override
   public void accept(GuiElement element) {
      this.menu.getStatusElement().setSelected(this.gui.isOverlayOpen());
   }
}
