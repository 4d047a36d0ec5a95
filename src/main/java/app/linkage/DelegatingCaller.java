/*
 * Forwards instance calls to an ObjectImporter using a stored object id and a method id; static
 * calls always fail.
 */
package app.linkage;

public class DelegatingCaller
{
	private javassist.tools.rmi.ObjectImporter importer;
	private int objectId;

	/**
	 * Rejects every static call, whatever the arguments or method id.
	 */
	public static Object callStatic(Object[] callArgs,int methodId) throws app.linkage.StaticCallException
	{
		throw new app.linkage.StaticCallException("cannot call a static method.");
	}

	public Object invoke(Object[] callArgs,int methodId)
	{
		// Returns whatever the importer's call yields for this object id.
		return importer.call(objectId,methodId,callArgs);
	}
}
