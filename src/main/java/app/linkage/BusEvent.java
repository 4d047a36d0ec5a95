/*
 * Fires by posting itself to the event bus handlers for its runtime class, then returns the
 * superclass result.
 */
package app.linkage;

public class BusEvent extends Event2 {
  private float priority;
  
  public BusEvent(float priority) {
    this.priority = priority;
  }
  
  @Override
  public boolean fire() {
    ClientCore.instance.getEventBus().getHandlers(getClass()).post(this);
    return super.fire();
  }
}
