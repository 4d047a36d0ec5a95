package app.linkage;

class ActionBinding implements Callback2 {
   final OverlaySource target;
   final ButtonMenu context;

   ActionBinding(ButtonMenu context, OverlaySource target) {
      this.context = context;
      this.target = target;
   }

   @Override
   public void accept(Event event) {
      this.context.getStatusElement().setState(this.target.isOverlayOpen());
   }
}
