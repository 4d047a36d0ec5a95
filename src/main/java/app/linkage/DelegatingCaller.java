package app.linkage;

public class DelegatingCaller
{
	private javassist.tools.rmi.ObjectImporter target;
	private int index;

	public static Object callStatic(Object[] callArgs,int type) throws app.linkage.StaticCallException
	{
		throw new app.linkage.StaticCallException("cannot call a static method.");
	}

	public Object invoke(Object[] callArgs,int type)
	{
		return target.call(index,type,callArgs);
	}
}
