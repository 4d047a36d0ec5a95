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
		PositionEvent rotation = new PositionEvent(position.getEntity(), position.getX(), position.getY(), position.getZ());
		rotation.fire();
		position.setCanceled(rotation.isCanceled());
		return rotation.isCanceled();
	}
	
	public double getZ()
	{
		return position.getZ();
	}
}
