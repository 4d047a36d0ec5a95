/*
 * Fires an action by passing the context's entity handle, target handle and action to a new
 * EventListener.
 */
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
		return new EventListener(context.getEntity().getHandle(), context.getTarget().getHandle(), context.getAction()).fire();
	}
}
