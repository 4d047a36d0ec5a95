/*
 * Wraps the given object in a Block; firing cancels the event first when Block.sizeOf reports 15,
 * then defers to the superclass.
 */
package app.linkage;

public class ActionEvent extends Event2 {
  private Block data;
  
  private static Accessors[] slots;
  
  static {
    // A five-element slot array is created at class load unless slots are already set.
    if (getSlots() == null)
      setSlots(new Accessors[5]); 
  }
  
  public ActionEvent(Object object) {
    data = new Block(object);
  }
  
  public static void setSlots(Accessors[] slots) {
    ActionEvent.slots = slots;
  }
  
  public static Accessors[] getSlots() {
    return slots;
  }
  
  @Override
  public boolean fire() {
    if (Block.sizeOf(data) == 15)
      setCanceled(true); 
    return super.fire();
  }
}
