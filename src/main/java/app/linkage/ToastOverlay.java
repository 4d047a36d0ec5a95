/*
 * Draws a small HUD panel showing how many entries were enqueued within the last second, using the
 * colour and background alpha of the first KeystrokesOverlay among the HUD panels. The text after
 * the count comes from invokeSite, which invokes a call site cached in a LinkageCell slot.
 * bootstrap builds such sites as MutableCallSites: the trailing long key of a call is turned into
 * a field or method through resolveIndex, resolveField or resolveMethod, and the resulting handle
 * becomes the site's target. Decoded names and resolved Class, Field and Method objects are cached
 * per slot in the shared resolvedCache and stringTable arrays.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class ToastOverlay extends HudPanel
{
	/**
	 * Holds expiry times, not event times, in insertion order. Its size after pruning is the
	 * number shown.
	 */
	private Queue<Long> expiryQueue = new LinkedList<Long>();
	
	public ToastOverlay()
	{
		super(Strings.get(2961), 62D, 16D);
	}

	// Each entry expires one second after the given time
	public void enqueue(long timestamp)
	{
		// The timestamp must be in System.currentTimeMillis milliseconds, because render compares
		// expiries against that clock.
		expiryQueue.add(timestamp + 1000L);
	}

	@Override
	public void render(boolean left)
	{
		long now = System.currentTimeMillis();
		
		// Pruning stops at the first unexpired head, so it relies on expiries being added in
		// nondecreasing order. For example, an entry enqueued at 5000 expires at 6000: it is still
		// counted when now is 6000 (strict less-than) and removed at 6001.
		while (!expiryQueue.isEmpty() && expiryQueue.peek() < now)
			expiryQueue.remove();
		
		KeystrokesOverlay keystrokes = null;
		
		// Takes the first KeystrokesOverlay in panel order. Without one, the panel draws nothing
		// and skips super.render.
		for (BaseView view : ClientCore.instance.getHudManager().getPanels())
			if (view instanceof KeystrokesOverlay)
			{
				keystrokes = (KeystrokesOverlay)view;
				break;
			}
		if (keystrokes == null)
			return;
		
		Color color = keystrokes.getDisplayColor();
		
		// Paired with the pop below so the GL matrix stack stays balanced for later rendering.
		GL11.glPushMatrix();
		
		// The background is black with the keystrokes panel's alpha and covers the panel's full
		// bounds.
		RenderUtil.drawRect(getX(), getY(), getX() + getWidth(), getY() + getHeight(), new Color(0, 0, 0, keystrokes.getBackgroundAlpha()));
		
		// The queue size is prefixed to the text that invokeSite returns for this id and key.
		String message = expiryQueue.size() + invokeSite(2962, 319407769437785L);
		
		double strHeight = getFont().getStringHeight(message); 
		
		if (!ClickGui.keyboardEnabled)
			RenderUtil.drawRect(0D, 0D, 0D, 0D, color);
		
		// Subtracting half the string height centres the text vertically; with a height of 16 and
		// a string height of 8, the text starts at getY() + 4.
		getFont().drawCenteredString(message, getX() + getWidth() / 2D, getY() + getHeight() / 2D - strHeight / 2D, color);
		
		if (!ClickGui.keyboardEnabled)
			getFont().drawString("", 0D, 0D, -1);
		
		// Height is reset to 16 on every frame, before super.render runs.
		setHeight(16D);
		GL11.glPopMatrix();
		
		super.render(left);
	}
	/**
	 * Each slot starts as a String to decode, or as a ready Class. After the first lookup it is
	 * replaced by the resolved Class, Field or Method, so later lookups skip resolution.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Decoded text per slot. A non-null entry tells resolveIndex that the slot is already decoded.
	 */
	private static final String[] stringTable = new String[5];
	// Decodes the pooled entry for this key once, using key bits packed into n
	private static int resolveIndex(long n)
	{
		// The top 18 bits of the key pick the slot, so they must be below 5, the arrays' length.
		int n2 = (int) (n >>> 46);
		if (stringTable[n2] != null)
			return n2;
		Object o = resolvedCache[n2];
		// Only String entries are decoded. A slot already holding another object returns its index
		// untouched.
		if (o instanceof String)
		{
			int sn = 0;
			// Bits 42 to 47 select an offset from this fixed table, which is subtracted from each
			// key group below.
			switch ((int) (n >>> 42 & 63))
			{
			case 0:
				sn = 49;
				break;
			case 1:
				sn = 51;
				break;
			case 2:
				sn = 19;
				break;
			case 3:
				sn = 52;
				break;
			case 4:
				sn = 29;
				break;
			case 5:
				sn = 15;
				break;
			case 6:
				sn = 3;
				break;
			case 7:
				sn = 54;
				break;
			case 8:
				sn = 2;
				break;
			case 9:
				sn = 55;
				break;
			case 10:
				sn = 59;
				break;
			case 11:
				sn = 9;
				break;
			case 12:
				sn = 47;
				break;
			case 13:
				sn = 61;
				break;
			case 14:
				sn = 37;
				break;
			case 15:
				sn = 44;
				break;
			case 16:
				sn = 50;
				break;
			case 17:
				sn = 12;
				break;
			case 18:
				sn = 48;
				break;
			case 19:
				sn = 13;
				break;
			case 20:
				sn = 16;
				break;
			case 21:
				sn = 63;
				break;
			case 22:
				sn = 34;
				break;
			case 23:
				sn = 35;
				break;
			case 24:
				sn = 36;
				break;
			case 25:
				sn = 23;
				break;
			case 26:
				sn = 26;
				break;
			case 27:
				sn = 5;
				break;
			case 28:
				sn = 25;
				break;
			case 29:
				sn = 42;
				break;
			case 30:
				sn = 60;
				break;
			case 31:
				sn = 58;
				break;
			case 32:
				sn = 6;
				break;
			case 33:
				sn = 28;
				break;
			case 34:
				sn = 45;
				break;
			case 35:
				sn = 8;
				break;
			case 36:
				sn = 7;
				break;
			case 37:
				sn = 27;
				break;
			case 38:
				sn = 14;
				break;
			case 39:
				sn = 22;
				break;
			case 40:
				sn = 18;
				break;
			case 41:
				sn = 56;
				break;
			case 42:
				sn = 40;
				break;
			case 43:
				sn = 33;
				break;
			case 44:
				sn = 4;
				break;
			case 45:
				sn = 43;
				break;
			case 46:
				sn = 57;
				break;
			case 47:
				sn = 0;
				break;
			case 48:
				sn = 46;
				break;
			case 49:
				sn = 30;
				break;
			case 50:
				sn = 41;
				break;
			case 51:
				sn = 62;
				break;
			case 52:
				sn = 32;
				break;
			case 53:
				sn = 21;
				break;
			case 54:
				sn = 17;
				break;
			case 55:
				sn = 31;
				break;
			case 56:
				sn = 53;
				break;
			case 57:
				sn = 1;
				break;
			case 58:
				sn = 24;
				break;
			case 59:
				sn = 38;
				break;
			case 60:
				sn = 39;
				break;
			case 61:
				sn = 11;
				break;
			case 62:
				sn = 10;
				break;
			default:
				sn = 20;
			}
			char[] ca = ((String) o).toCharArray();
			int[] keys = new int[6];
			for (int i = 0; i < 6; i++)
			{
				// Each of six 7-bit groups below bit 42, minus the offset and wrapped into 0..127,
				// becomes one key. For example, a group of 3 with an offset of 5 gives -2, stored
				// as 126.
				int k = (int) (n >>> (42 - 7 * (i + 1)) & 127) - sn;
				keys[i] = k < 0 ? k + 128 : k;
			}
			for (int j = 0; j < ca.length; j++)
			{
				// Keys repeat every six characters. A zero key ends decoding early and leaves the
				// remaining characters unchanged.
				int k = keys[j % keys.length];
				if (k == 0)
					break;
				ca[j] ^= (char) k;
			}
			stringTable[n2] = new String(ca);
		}
		return n2;
	}
	/**
	 * Returns the Class for a key's slot. Class.forName runs on the decoded name only the first
	 * time, and the Class is then cached; a slot pre-filled with a Class, such as slot 1 with
	 * int.class, is returned as is. Load failures become a RuntimeException carrying only the
	 * original exception's text.
	 */
	private static Class resolveClass(long n)
	{
		Class<?> cp = null;
		int n2 = resolveIndex(n);
		Object o = resolvedCache[n2];
		try
		{
			if (o instanceof String)
			{
				cp = Class.forName(stringTable[n2]);
				resolvedCache[n2] = cp;
				return cp;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		cp = (Class) o;
		return cp;
	}
	/**
	 * Checks only the class's own declared fields, requiring an equal name and an identical type
	 * (no subtype match). Returns null when none fits.
	 */
	private static Field findDeclaredField(Class target, String fname, Class expectedType)
	{
		for (Field f : target.getDeclaredFields())
		{
			if (f.getName().equals(fname))
			{
				Class<?> type = f.getType();
				if (type == expectedType)
					return f;
			}
		}
		return null;
	}
	/**
	 * Also searches superinterfaces depth first, recursing into each interface's own interfaces.
	 * Superclasses are left to the caller.
	 */
	private static Field findInheritedField(Class target, String fname, Class expectedType)
	{
		Field fld = findDeclaredField(target, fname, expectedType);
		if (fld != null)
			return fld;
		
		Class[] ip = target.getInterfaces();
		
		if (ip != null)
			for (int i = 0; i < ip.length; i++)
			{
				fld = findInheritedField(ip[i], fname, expectedType);
				if (fld != null)
					return fld;
			}
		return null;
	}
	/**
	 * Decodes a descriptor made of owner key, field name and type key, separated by char 8. Both
	 * keys are base 36 and are resolved through resolveClass.
	 */
	private static Field resolveField(long n)
	{
		Field f = null;
		int n2 = resolveIndex(n);
		Object o = resolvedCache[n2];
		Class<?> type;
		if (o instanceof String)
		{
			String desc = stringTable[n2];
			int i2 = desc.indexOf((char) 8);
			Class<?> target = resolveClass(Long.parseLong(desc.substring(0, i2), 36));
			int i = i2 + 1;
			i2 = desc.indexOf((char) 8, i);
			String fname = desc.substring(i, i2);
			i = i2 + 1;
			type = resolveClass(Long.parseLong(desc.substring(i), 36));
			Class theClass = target;
			// Walks up from the owner, checking declared fields, then interfaces, then the
			// superclass. Once java.lang.Object has been checked without a match, it throws a
			// RuntimeException naming the owner, type and field.
			for (;;)
			{
				f = findDeclaredField(theClass, fname, type);
				if (f != null)
					break;
				Class[] ip = theClass.getInterfaces();
				if (ip != null)
				{
					for (int j = 0; j < ip.length; j++)
					{
						f = findInheritedField(ip[j], fname, type);
						if (f != null)
							break;
					}
					if (f != null)
						break;
				}
				if (!theClass.getName().equals("java.lang.Object"))
				{
					// A class with no superclass, such as an interface, continues the walk from
					// the class resolved by a fixed key.
					if ((theClass = theClass.getSuperclass()) == null)
						theClass = resolveClass(254780777064387L);
				}
				else
				{
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(target.getName()).append(' ').append(type.getName()).append(' ').append(fname);
					throw new RuntimeException(sb.toString());
				}
			}
			// Caching the Field replaces the descriptor, so the next lookup for this slot returns
			// it directly.
			resolvedCache[n2] = f;
		}
		else
			f = (Field) o;
		return f;
	}
	/**
	 * Searches declared methods only, matching the name, an identical return type and identical
	 * parameter types in order. paramTypes must hold at least paramCount entries.
	 */
	private static Method findDeclaredMethod(Class target, String mname, Class returnType, int paramCount, Class[] paramTypes)
	{
		for (Method m : target.getDeclaredMethods())
		{
			if (m.getName().equals(mname))
			{
				if (m.getReturnType() == returnType)
				{
					Class[] pt = m.getParameterTypes();
					if (pt.length == paramCount)
					{
						boolean match = true;
						for (int i = 0; i < paramCount; i++)
						{
							if (pt[i] != paramTypes[i])
							{
								match = false;
								break;
							}
						}
						if (match)
							return m;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Like findDeclaredMethod, but also recurses depth first into superinterfaces.
	 */
	private static Method findInheritedMethod(Class target, String mname, Class returnType, int paramCount, Class[] paramTypes)
	{
		Method m = findDeclaredMethod(target, mname, returnType, paramCount, paramTypes);
		if (m != null)
			return m;
		
		Class[] ip = target.getInterfaces();
		
		if (ip != null)
			for (int i = 0; i < ip.length; i++)
			{
				m = findInheritedMethod(ip[i], mname, returnType, paramCount, paramTypes);
				if (m != null)
					return m;
			}
		return null;
	}
	/**
	 * Decodes a descriptor of owner key, method name, one base-36 type key per parameter and then
	 * the return type key, and finds a method with exactly that signature.
	 */
	private static Method resolveMethod(long n)
	{
		Method m = null;
		int n2 = resolveIndex(n);
		Object o = resolvedCache[n2];
		if (o instanceof String)
		{
			String desc = stringTable[n2];
			int i2 = desc.indexOf((char) 8);
			Class<?> type, target = resolveClass(Long.parseLong(desc.substring(0, i2), 36));
			int paramCount = -1, i = i2 + 1;
			i2 = desc.indexOf((char) 8, i);
			String mname = desc.substring(i, i2);
			i = i2;
			// Counts the separators after the name, one per type entry. For two parameters plus a
			// return type this gives 3, so paramTypes gets length 2.
			do
			{
				paramCount++;
				i++;
			}
			while ((i = desc.indexOf((char) 8, i)) > -1);
			Class[] paramTypes = new Class[paramCount - 1];
			type = null;
			i = i2 + 1;
			// Each entry is read up to its separator, so the last entry also needs a trailing char
			// 8. The final entry is left in type as the return type.
			for (int ln = 0; ln < paramCount; ln++)
			{
				i2 = desc.indexOf((char) 8, i);
				type = resolveClass(Long.parseLong(desc.substring(i, i2), 36));
				if (ln < paramCount - 1)
					paramTypes[ln] = type;
				i = i2 + 1;
			}
			Class theClass = target;
			// First searches declared methods up the superclass chain. Only if nothing matched
			// does it repeat the walk checking interfaces at each level, so a method on a class is
			// preferred over an interface method with the same signature.
			for (;;)
			{
				m = findDeclaredMethod(theClass, mname, type, paramCount - 1, paramTypes);
				if (m != null)
					break;
				if (!theClass.getName().equals("java.lang.Object"))
				{
					if ((theClass = theClass.getSuperclass()) == null)
					{
						theClass = resolveClass(254780777064387L);
					}
				}
				else
					break;
			}
			if (m == null)
			{
				theClass = target;
				for (;;)
				{
					Class[] ip = theClass.getInterfaces();
					if (ip != null)
					{
						for (i = 0; i < ip.length; i++)
						{
							m = findInheritedMethod(ip[i], mname, type, paramCount - 1, paramTypes);
							if (m != null)
								break;
						}
						if (m != null)
							break;
					}
					if (!theClass.getName().equals("java.lang.Object"))
					{
						if ((theClass = theClass.getSuperclass()) == null)
							theClass = resolveClass(254780777064387L);
					}
					else
					{
						// Reaching java.lang.Object with no match throws with the owner, return
						// type, name and parameter list.
						StringBuffer sb = new StringBuffer();
						sb.append("NoSuchMethodException in ").append(target.getName()).append(' ').append(type.getName()).append(' ').append(mname).append('(');
						for (i = 0; i < paramCount - 1;)
						{
							sb.append(paramTypes[i].getName());
							if (++i < paramCount - 1)
								sb.append(", ");
						}
						sb.append(')');
						throw new RuntimeException(sb.toString());
					}
				}
			}
			resolvedCache[n2] = m;
		}
		else
			m = (Method) o;
		return m;
	}
	/**
	 * Turns a key into a MethodHandle through the caller's lookup. The first character of the call
	 * name picks a field getter, setter, static getter or static setter. For methods it picks a
	 * virtual or static lookup, and anything else uses findSpecial bound to the caller's own
	 * class.
	 */
	private static MethodHandle resolveHandle(Lookup caller, MutableCallSite site, String name, MethodType type, long n)
	{
		MethodHandle handle = null;
		char callType = name.charAt(0);
		Field f = null;
		Method m = null;
		try
		{
			if ((callType == '\u00c2') || (callType == 'R') || (callType == '\u00a2') || (callType == 't'))
			{
				f = resolveField(n);
				Class<?> ofcl = f.getDeclaringClass();
				String nm = f.getName();
				Class<?> ft = f.getType();
				if (callType == '\u00c2')
					handle = caller.findGetter(ofcl, nm, ft);
				else if (callType == 'R')
					handle = caller.findSetter(ofcl, nm, ft);
				else if (callType == '\u00a2')
					handle = caller.findStaticGetter(ofcl, nm, ft);
				else
					handle = caller.findStaticSetter(ofcl, nm, ft);
			}
			else
			{
				m = resolveMethod(n);
				Class<?> ofcl = m.getDeclaringClass();;
				String mn = m.getName();
				// The type is rebuilt from the reflected return and parameter types, so the lookup
				// matches exactly the resolved method.
				MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (callType == '\u00ba')
					handle = caller.findVirtual(ofcl, mn, mt);
				else if (callType == 'T')
					handle = caller.findStatic(ofcl, mn, mt);
				else
					handle = caller.findSpecial(ofcl, mn, mt, caller.lookupClass());
			}
			// The site's last parameter is the long key, which the member does not take. Dropping
			// it lets, for example, a member taking (int) and returning String accept a site's
			// (int, long) arguments.
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		}
		catch (Exception e)
		{
			// Any lookup failure becomes a RuntimeException naming the exception class, the field
			// or method if one was resolved, and the exception text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		return handle;
	}
	/**
	 * Resolves the key held in the last element of params and casts the handle to the site's type.
	 * It installs that as the site's new target, so later calls through the site bypass
	 * resolution, then invokes the handle once with params spread as arguments.
	 */
	private static Object resolveAndInvoke(Lookup caller, MutableCallSite site, String name, MethodType type, Object[] params) throws Throwable
	{
		Object ret = null;
		MethodHandle handle = resolveHandle(caller, site, name, type, (Long) params[params.length - 1]);
		site.setTarget(MethodHandles.explicitCastArguments(handle, type));
		ret = handle.asSpreader(Object[].class, params.length).invoke(params);
		return ret;
	}
	/**
	 * Looks up, only once, a static method of this class with the bootstrapType signature and
	 * keeps it, or its failure, in slot 0. A stored failure is rethrown on every later call.
	 */
	private static MethodHandle bootstrapHandle()
	{
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null)
			try
			{
				cell = LinkageCell.keep(0, MethodHandles.lookup().findStatic(ToastOverlay.class, "", bootstrapType()), null);
			}
			catch (final ReflectiveOperationException e)
			{
				cell = LinkageCell.keep(0, null, LinkageCell.failure(e));
			}
			catch (final LinkageError e)
			{
				cell = LinkageCell.keep(0, null, e);
			}
		return (MethodHandle) cell.get();
	}
	/**
	 * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, matching
	 * resolveAndInvoke's parameters.
	 */
	private static MethodType bootstrapType()
	{
		Class<?>[] cls = new Class<?>[5];
		cls[0] = MethodHandles.Lookup.class;
		cls[1] = MutableCallSite.class;
		cls[2] = String.class;
		cls[3] = MethodType.class;
		cls[4] = Object[].class;
		return MethodType.methodType(Object.class, cls);
	}
	/**
	 * Returns the text for an id and key by invoking the call site cached in slot 1. invokeExact
	 * needs the target type to be exactly (int, long) String, which LinkageCell.site checks when
	 * the site is first made.
	 */
	private static String invokeSite(int id, long secret)
	{
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null)
			try
			{
				Object callSite = LinkageCell.site(siteHandle(), MethodHandles.lookup(), "", invokeType());
				// If another thread stored a site first, keep returns that one, so all callers
				// share a single site.
				cell = LinkageCell.keep(1, callSite, null);
			}
			catch (final LinkageError e)
			{
				cell = LinkageCell.keep(1, null, e);
			}
		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, secret);
		}
		catch (final Throwable e)
		{
			// pass rethrows the original throwable unchanged, checked ones included.
			throw LinkageCell.pass(e);
		}
	}
	/**
	 * Same lazy, failure-caching lookup as bootstrapHandle, but in slot 2 and for a static method
	 * typed by siteBootstrapType.
	 */
	private static MethodHandle siteHandle()
	{
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null)
			try
			{
				cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ToastOverlay.class, "", siteBootstrapType()), null);
			}
			catch (final ReflectiveOperationException e)
			{
				cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
			}
			catch (final LinkageError e)
			{
				cell = LinkageCell.keep(2, null, e);
			}
		return (MethodHandle) cell.get();
	}
	/**
	 * (Lookup, String, MethodType) returning CallSite, matching bootstrap's parameters.
	 */
	private static MethodType siteBootstrapType()
	{
		Class<?>[] cls = new Class<?>[3];
		cls[0] = MethodHandles.Lookup.class;
		cls[1] = String.class;
		cls[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, cls);
	}
	/**
	 * Creates a MutableCallSite of the requested type. Its first target is the handler from
	 * bootstrapHandle, with lookup, site, name and type bound in front and the call's own
	 * arguments gathered into an Object[].
	 */
	private static CallSite bootstrap(Lookup lk, String callName, MethodType mt)
	{
		MutableCallSite site = new MutableCallSite(mt);
		try
		{
			MethodHandle selfHandle = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, mt.parameterCount()), 0, lk, site, callName, mt);
			// Casting to mt lets the Object-returning handler serve a site of any declared type,
			// such as (int, long) String.
			selfHandle = MethodHandles.explicitCastArguments(selfHandle, mt);
			site.setTarget(selfHandle);
		}
		catch (Exception e)
		{
			throw new RuntimeException("" + " : " + callName + " : " + mt.toString(), e);
		}
		return site;
	}
	/**
	 * Type of the site used by invokeSite; its trailing long is the key that resolveAndInvoke
	 * reads.
	 */
	private static MethodType invokeType()
	{
		Class<?>[] cls = new Class<?>[2];
		cls[0] = int.class;
		cls[1] = long.class;
		return MethodType.methodType(String.class, cls);
	}
	static
	{
		// Runs after the array initializers above, so both arrays already exist. Slot 1 is
		// pre-resolved to int.class with its name filled in, so it is never decoded.
		Object[] o = resolvedCache;
		o[0] = "";
		o[1] = int.class;
		stringTable[1] = "java/lang/Integer";
		o[2] = "";
		o[3] = "";
		o[4] = "";
	}

	/**
	 * Write-once slot holding a lazily made linkage object or the LinkageError raised while making
	 * it. Slots 0, 1 and 2 hold the bootstrap handle, the invokeSite call site and the site
	 * handle.
	 */
	private static final class LinkageCell
	{
		static final AtomicReferenceArray<LinkageCell> cells =
			new AtomicReferenceArray<LinkageCell>(3);

		final Object value;
		final LinkageError error;

		LinkageCell(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first store into a slot succeeds. The return value is the slot's current cell,
		 * so a caller that lost a race gets the winner's value or error.
		 */
		static LinkageCell keep(final int id, final Object value,
								 final LinkageError error)
		{
			cells.compareAndSet(id, null, new LinkageCell(value, error));
			return cells.get(id);
		}

		/**
		 * Rethrows the stored error on every call, so a failed link stays failed.
		 */
		Object get()
		{
			if (this.error != null)
			{
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Invokes the provider and accepts the result only if it is a CallSite whose target type
		 * equals the MethodType in args[2]. Errors pass through, and any other throwable becomes a
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle provider, final Object... args)
		{
			try
			{
				final Object result = provider.invokeWithArguments(args);
				if (!(result instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2]))
				{
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch (final Error e)
			{
				throw e;
			}
			catch (final Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a provider with at least two parameters, the first a Lookup. It invokes the
		 * provider and passes the result through an identity handle of the class in args[2], so a
		 * value of the wrong type fails there.
		 */
		static Object constant(final MethodHandle provider, final Object... args)
		{
			try
			{
				if (provider.type().parameterCount() < 2
					|| provider.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				final Object result =
					provider.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(result);
			}
			catch (final Error e)
			{
				throw e;
			}
			catch (final Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError, returning an existing LinkageError cause as
		 * is. Otherwise access, missing-method and missing-field failures get their Error
		 * counterparts and anything else becomes IncompatibleClassChangeError, with the underlying
		 * cause attached.
		 */
		static LinkageError failure(final ReflectiveOperationException e)
		{
			if (e.getCause() instanceof LinkageError)
			{
				return (LinkageError) e.getCause();
			}
			LinkageError replacement = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
			{
				replacement = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException)
			{
				replacement = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException)
			{
				replacement = new NoSuchFieldError(e.getMessage());
			}
			replacement.initCause(e.getCause() == null ? e : e.getCause());
			return replacement;
		}

		/**
		 * Throws any Throwable without a checked declaration, because the cast to T is erased. The
		 * RuntimeException return type lets callers write throw pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable e) throws T
		{
			throw (T) e;
		}
	}
}
