/*
 * Exposes a wrapped ValueWrapper's entity and x, y, z coordinates, and on fire() raises a
 * PositionEvent built from them.
 */
package app.linkage;

public class PositionFireEvent extends ForgeEventWrapper
{
	private ValueWrapper position;
	
	public PositionFireEvent(ValueWrapper position)
	{
		super(position);
		this.position = position;
	}
	
	public Entity getEntity()
	{
		return position.getEntity();
	}
	
	public double getY()
	{
		return position.getY();
	}
	
	public double getX()
	{
		return position.getX();
	}
	
	@Override
	public boolean fire()
	{
		PositionEvent event = new PositionEvent(position.getEntity(), position.getX(), position.getY(), position.getZ());
		event.fire();
		// Copies the event's cancel flag back onto the wrapper, and fire() returns the same flag.
		position.setCanceled(event.isCanceled());
		return event.isCanceled();
	}
	
	public double getZ()
	{
		return position.getZ();
	}
}
