/*
 * Base for event wrappers that keeps the wrapped ValueHolder3 for its subclasses, both of which
 * override fire(). A static int state is shared by every instance, and status() reports 94 while
 * it is zero and 0 otherwise.
 */
package app.linkage;

public class ForgeEventWrapper extends Event2
{
	private ValueHolder3 forgeEvent;
	private static int state;
	
	static
	{
		if(getState() != 0)
			setState(81);		
	}
	
	public ForgeEventWrapper(ValueHolder3 forgeEvent)
	{
		this.forgeEvent = forgeEvent;
	}
	
	public static void setState(int state)
	{
		ForgeEventWrapper.state = state;
	}
	
	private static AppException passThrough(AppException appException)
	{
		return appException;
	}

	public static int status()
	{
		int s = getState();
		try
		{
			return s == 0 ? 94 : 0;
		}
		catch(AppException appException)
		{
			throw passThrough(appException);
		}
	}

	public static int getState()
	{
		return state;
	}
	
	public ValueHolder3 getForgeEvent()
	{
		return forgeEvent;
	}
}
