package app.linkage;

class ActionBinding implements Callback2 {
   final ClickGui target;
   final ButtonMenu context;

   ActionBinding(ButtonMenu context, ClickGui target) {
      this.context = context;
      this.target = target;
   }

   @Override
   public void accept(GuiElement element) {
      this.context.getStatusElement().setSelected(this.target.isOverlayOpen());
   }
}
