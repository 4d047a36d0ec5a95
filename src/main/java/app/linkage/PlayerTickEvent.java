package app.linkage;

public class PlayerTickEvent extends ForgeEventWrapper {
  private PlayerWrapper clientPlayer;
  
  private float partialTicks;
  
  public PlayerTickEvent(ValueHolder3 valueHolder, PlayerWrapper clientPlayer, float partialTicks) {
    super(valueHolder);
    this.clientPlayer = clientPlayer;
    this.partialTicks = partialTicks;
  }
  
  @Override
  public boolean fire() {
    // Only enabled modules get the tick. Any of them may cancel it, and the cancel state is
    // returned.
    for (Module module : Minecraft.instance.getModules().getAll()) {
      if (module.isEnabled())
        module.onPlayerTick(this); 
    } 
    return isCancelled();
  }
  
  public float getPartial() {
    return this.partialTicks;
  }
  
  public PlayerWrapper getClientPlayer() {
    return this.clientPlayer;
  }
}
