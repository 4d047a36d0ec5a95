/*
 * Carries a player entity and its partial-tick fraction to the modules. Firing hands the event to
 * onRenderTick of every enabled module, then returns the cancel flag so any module can cancel it.
 */
package app.linkage;

public class PlayerTickEvent extends ForgeEventWrapper {
  private Entity player;
  
  private float partialTicks;
  
  public PlayerTickEvent(ValueHolder3 valueHolder, Entity player, float partialTicks) {
    super(valueHolder);
    this.player = player;
    this.partialTicks = partialTicks;
  }
  
  @Override
  public boolean fire() {
    for (Module module : ClientCore.instance.getModules().getAll()) {
      if (module.isEnabled())
        module.onRenderTick(this); 
    } 
    return isCanceled();
  }
  
  public float getPartial() {
    return this.partialTicks;
  }
  
  public Entity getPlayer() {
    return this.player;
  }
}
