package app.linkage;

public class ActionFireEvent extends ForgeEventWrapper
{
	private PlayerEventData context;
	
	public ActionFireEvent(PlayerEventData context)
	{
		super(context);
		this.context = context;
	}

	@Override
	public boolean fire()
	{
		return new EventListener(context.getEntity().unwrap(), context.getTarget().unwrap(), context.getAction()).fire();
	}
}
