/*
 * Resolves fields and methods at run time from packed long keys and binds them as method handles
 * behind mutable call sites. Each key selects a slot in the shared static cache arrays.
 * decodeIndex turns a slot's string into readable text in decodedNames. loadClass, resolveMethod
 * and resolveField parse that text, search the class hierarchy and replace the slot with the
 * resolved Class, Method or Field. bootstrap installs a first-call target built from invokeHandle;
 * bootstrapInvoke, which has that handle's signature, builds the real handle with resolveHandle,
 * relinks the site and completes the call, while LinkageCell slots keep lazily made handles and
 * sites or the linkage error that stopped them.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicLinker11 extends BaseAccessor {

	public DynamicLinker11() {
		super(Binding.LINKER);
	}
	//----------------------------------------------------------------
	private static final Object[] cache = new Object[5];
	/**
	 * Readable text for each slot, filled once by decodeIndex; a non-null entry makes decodeIndex
	 * skip all work for that slot.
	 */
	private static final String[] decodedNames = new String[5];
	static {
		// Must run before any key is resolved, so the slots already hold their values when
		// decodeIndex first reads them.
		initConstants();
	}
	// Handle used by dispatch(String, Object...).
	private final ReflectiveCallSite dispatcher = newCallRefOf(
			linkSite(217, 300809320019110L), false, void.class,
			new Class[] { String.class, Object[].class });

	/**
	 * Searches only fields declared by o itself, matching the name and the exact type by identity;
	 * returns null when none matches.
	 */
	private static Field findField(Class o, String fname, Class ftyp) {
		Field[] lf = o.getDeclaredFields();
		for (Field field : lf) {
			if (field.getName().equals(fname) && field.getType() == ftyp) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the first declared method of o whose name, exact return type and first argc
	 * parameter types match by identity; argumentTypes needs at least argc entries. No subtype or
	 * boxing match is tried and inherited methods are not seen, so callers walk the hierarchy
	 * themselves.
	 */
	private static Method findMethod(Class o, String mname,
			Class returnType, int argc, Class[] argumentTypes) {
		Method[] lm = o.getDeclaredMethods();
		for (Method method : lm) {
			if (method.getName().equals(mname) && method.getReturnType() == returnType) {
				Class[] paramType = method.getParameterTypes();
				if (paramType.length == argc) {
					// Runs until every parameter has matched (i reaches argc, so a zero-parameter
					// method matches at once) or a mismatch breaks out to the next candidate.
					for (int i = 0; ; i++) {
						if (i >= argc) {
							return method;
						}
						if (paramType[i] != argumentTypes[i]) {
							break;
						}
					}
				}
			}
		}
		return null;
	}

	private static MethodHandle resolveHandle(Lookup l, MutableCallSite m,
			String name, MethodType t, long key) {
		char ch = name.charAt(0);
		Field f = null;
		Method method = null;
		try {
			MethodHandle fhandle = null;
			if (ch == 'R' || ch == 'P' || ch == '\u00e3' || ch == 'M') {
				f = resolveField(key);
				Class owner = f.getDeclaringClass();
				String memberName = f.getName();
				Class fieldType = f.getType();
				if (ch == 'R') {
					fhandle = l.findGetter(owner, memberName, fieldType);
				} else if (ch == 'P') {
					fhandle = l.findSetter(owner, memberName, fieldType);
				} else if (ch == '\u00e3') {
					fhandle = l.findStaticGetter(owner, memberName, fieldType);
				} else {
					fhandle = l.findStaticSetter(owner, memberName, fieldType);
				}
			} else {
				method = resolveMethod(key);
				Class c = method.getDeclaringClass();
				String met = method.getName();
				// The type is rebuilt from the reflected method, so the lookup finds exactly the
				// member resolveMethod chose.
				MethodType mt = MethodType.methodType(method.getReturnType(),
						method.getParameterTypes());
				if (ch == '\u00f9') {
					fhandle = l.findVirtual(c, met, mt);
				} else if (ch == '\u00ba') {
					fhandle = l.findStatic(c, met, mt);
				} else {
					fhandle = l.findSpecial(c, met, mt, l.lookupClass());
				}
			}
			// Every call site passes the key as its last argument, and the inserted long parameter
			// accepts and ignores it. For example, a getter (Object)T used at a site typed
			// (Object,long)T gets the long at position 1.
			return MethodHandles.dropArguments(fhandle, t.parameterCount() - 1, long.class);
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e.getClass().getName() + " : "
					+ (f != null ? f.toString() : (method != null ? method.toString() : " null "))
					+ " : " + e.toString());
			throw re;
		}
	}

	/**
	 * Links a call site of type t. The initial target binds lookup, the site, name and t in front
	 * of invokeHandle, and asCollector packs the site's t.parameterCount() arguments into one
	 * Object[], so the first call hands them all over together. explicitCastArguments adapts the
	 * types to exactly t, as setTarget requires.
	 */
	private static CallSite bootstrap(Lookup lookup, String name, MethodType t) {
		MutableCallSite m = new MutableCallSite(t);
		try {
			MethodHandle handle = invokeHandle();
			MethodHandle target = MethodHandles.insertArguments(
					handle.asCollector(Object[].class, t.parameterCount()),
					0, lookup, m, name, t);
			m.setTarget(MethodHandles.explicitCastArguments(target, t));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + t.toString(), e);
		}
		return m;
	}

	/**
	 * First-call path: the trailing key, boxed as Long, resolves the member, and the site is
	 * relinked so later calls go straight to the resolved handle. This call is then completed by
	 * spreading args back into positional arguments, and any Throwable, checked ones included,
	 * propagates unchanged through rethrow.
	 */
	private static Object bootstrapInvoke(Lookup l, MutableCallSite m, String name, MethodType type,
			Object[] args) {
		try {
			int idx = args.length - 1;
			long key;
			key = (Long)(args[idx]);
			MethodHandle handle = resolveHandle(l, m, name, type, key);
			m.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// args still contains the key, which the dropped long parameter absorbs, so the spread
			// count equals args.length.
			MethodHandle invoker = handle.asSpreader(Object[].class, args.length);
			return invoker.invoke(args);
		} catch (Throwable x) {
			throw rethrow(x);
		}
	}
	/**
	 * Returns the slot index held in the top 18 bits of key. On first use of a slot that still
	 * holds a String, it also writes the slot's readable form into decodedNames. Six 7-bit fields
	 * from the low 42 bits, each reduced by a mask chosen by bits 42 to 47, give six XOR values
	 * that are applied to the string's chars in turn.
	 */
	private static int decodeIndex(long key) {
		int index = (int) (key >>> 46);
		String aString = decodedNames[index];
		if (aString != null) {
			return index;
		}
		Object o = cache[index];
		// The slot already holds a resolved Class, Method or Field, so there is nothing to decode.
		if ( ! (o instanceof String)  ) {
			return index;
		}
		int mask;
		// Bits 42 to 47 pick one of 64 subtraction masks: values 0 to 62 have their own cases and
		// 63 takes the default.
		switch((int)(key >>> 42 & 0x3f)) {
		case 0: mask = 32;break;
		case 1: mask = 47;break;
		case 2: mask = 60;break;
		case 3: mask = 50;break;
		case 4: mask = 6;break;
		case 5: mask = 24;break;
		case 6: mask = 7;break;
		case 7: mask = 15;break;
		case 8: mask = 13;break;
		case 9: mask = 63;break;
		case 10: mask = 25;break;
		case 11: mask = 62;break;
		case 12: mask = 40;break;
		case 13: mask = 34;break;
		case 14: mask = 5;break;
		case 15: mask = 10;break;
		case 16: mask = 36;break;
		case 17: mask = 54;break;
		case 18: mask = 31;break;
		case 19: mask = 23;break;
		case 20: mask = 41;break;
		case 21: mask = 22;break;
		case 22: mask = 43;break;
		case 23: mask = 44;break;
		case 24: mask = 16;break;
		case 25: mask = 57;break;
		case 26: mask = 9;break;
		case 27: mask = 53;break;
		case 28: mask = 12;break;
		case 29: mask = 27;break;
		case 30: mask = 19;break;
		case 31: mask = 51;break;
		case 32: mask = 58;break;
		case 33: mask = 3;break;
		case 34: mask = 1;break;
		case 35: mask = 4;break;
		case 36: mask = 26;break;
		case 37: mask = 46;break;
		case 38: mask = 56;break;
		case 39: mask = 42;break;
		case 40: mask = 37;break;
		case 41: mask = 29;break;
		case 42: mask = 33;break;
		case 43: mask = 61;break;
		case 44: mask = 49;break;
		case 45: mask = 39;break;
		case 46: mask = 18;break;
		case 47: mask = 48;break;
		case 48: mask = 0;break;
		case 49: mask = 38;break;
		case 50: mask = 55;break;
		case 51: mask = 45;break;
		case 52: mask = 30;break;
		case 53: mask = 14;break;
		case 54: mask = 52;break;
		case 55: mask = 21;break;
		case 56: mask = 59;break;
		case 57: mask = 35;break;
		case 58: mask = 8;break;
		case 59: mask = 11;break;
		case 60: mask = 2;break;
		case 61: mask = 17;break;
		case 62: mask = 20;break;
		default: mask = 28;
		}
		int[] xorKeys = new int[6];
		for (int j = 0; j < xorKeys.length; j++) {
			int shift,decoded;
			// Field j comes from bits 35-7j to 41-7j, so j=0 reads bits 35..41 and j=5 reads bits
			// 0..6.
			shift = (int) (key >>> (7*(5-j))) & 0x7f;
			decoded = shift - mask;
			// The subtraction wraps modulo 128; for example, field 5 with mask 32 gives -27, which
			// becomes 101.
			if (decoded < 0) {
				decoded += 128;
			}
			xorKeys[j] = decoded;
		}
		char[] chars = ((String) o).toCharArray();
		for (int j = 0; j < chars.length; j++) {
			int decoded = xorKeys[j % xorKeys.length]; // % 6
			// A zero XOR value ends decoding and leaves that char and every later char unchanged.
			if (decoded  == 0) {
				break;
			}
			chars[j] ^= decoded;
		}
		// cache keeps its String here; the lookup methods replace it once they resolve the name.
		decodedNames[index] = new String(chars);
		return index;
	}
	//----  dispatch entry point
	private Object dispatch(final String name, final Object... args) {
		// Packs name and args into one array for the dispatcher site that was created when this
		// object was built.
		return dispatcher.invokeObject(new Object[]{ name, args });
	}
	/**
	 * Static entry point that forwards to the private dispatch of obj, so obj must not be null.
	 */
	static Object invokeOn(DynamicLinker11 obj, final String name,
			final Object[] args) {
		return obj.dispatch(name, args);
	}

	//----  hier field access -------------------
	private static Field findFieldInHierarchy(Class o, String name, Class ftyp) {
		// Checks o's own declared fields first, then recurses depth-first into each superinterface
		// in declaration order; superclasses are not visited here because resolveField walks them.
		Field field = findField(o, name, ftyp);
		if (field != null) {
			return field;
		}
		Class[] ifaces = o.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				field = findFieldInHierarchy(ifaces[i], name, ftyp);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}
	//----------------------------------------------------------------

	private static void initConstants() {
		// Presets slot 1 with a resolved Class and its name text, so decodeIndex and loadClass
		// return it without parsing. The other slots hold Strings and are resolved on first use.
		int si;
		{
			cache[0] =
				"";
			si = 1;
			cache[si] =
				int.class;
			decodedNames[si] =
				"java/lang/Integer";
			cache[2] =
				"";
			cache[3] =
				"";
			cache[4] =
				"";
		}
	}

	//----------------------------------------------------------------
	private static Method findMethodInHierarchy(Class o, String mname, Class returnType, int argc,
			Class[] argumentTypes) {
		// Uses the same order as findFieldInHierarchy: o's own declared methods first, then each
		// superinterface depth-first.
		Method m = findMethod(o, mname, returnType, argc, argumentTypes);
		if (m != null) {
			return m;
		}
		Class[] ifaces = o.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				m = findMethodInHierarchy(ifaces[i], mname, returnType, argc, argumentTypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}
	//----------------------------------------------------------------
	private static Method resolveMethod(long key) {
		// Once a slot holds a Method, the else branch returns it without parsing again.
		int index = decodeIndex(key);
		Object o = cache[index];
		if (o instanceof String) {
			String aString = decodedNames[index];
			// layout: owner id, method name, parameter type ids, return type id; each ended by char 8
			int sep1 = aString.indexOf(8);
			// Class ids are base-36 numbers that loadClass uses as keys into its own slots.
			long cId = Long.parseLong(aString.substring(0, sep1), 36);
			Class c = loadClass(cId);
			sep1++;
			int sep2 = aString.indexOf(8, sep1);
			String mname = aString.substring(sep1, sep2);
			int count = -1;
			int pos = sep2;
			// Counts the separators after the method name. For the text owner, name, then ids x, y
			// and z each ended by char 8, count is 3, noArgs is 2 and z becomes the return type.
			do {
				count++;
				pos++;
			} while ((pos = aString.indexOf(8, pos)) > -1);
			int noArgs = count - 1;
			Class[] argumentTypes = new Class[noArgs];
			Class rt = null;
			int beginType = sep2 + 1;
			for (int k = 0; k < count; k++) {
				int endType = aString.indexOf(8, beginType);
				long pId = Long.parseLong(aString.substring(beginType, endType), 36);
				Class paramType = loadClass(pId);
				if (k < noArgs) {
					argumentTypes[k] = paramType;
				}
				// the last entry is the return type
				rt = paramType;
				beginType = endType + 1;
			}
			Class cc = c;
			// The first pass walks the superclass chain up to java.lang.Object, looking for a
			// declared match. A null superclass, as for an interface owner, is replaced by the
			// class loaded for a fixed key.
			while (true) {
				Method method = findMethod(cc, mname, rt, noArgs, argumentTypes);
				if (method != null) {
					// Caching the Method in its slot lets later resolutions of this key skip
					// parsing and searching.
					cache[index] = method;
					return method;
				}
				if (cc.getName().equals("java.lang.Object")) {
					break;
				}
				cc = cc.getSuperclass();
				if (cc == null) {
					cc = loadClass(277491982631376L);
				}
			}
			// The second pass restarts at the owner and searches the superinterfaces of each class
			// on the chain, so a match declared on a class always wins over one from an interface.
			cc = c;
			while (true) {

				Class[] ifaces = cc.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						Method method = findMethodInHierarchy(ifaces[i], mname, rt, noArgs,
								argumentTypes);
						if (method != null) {
							cache[index] = method;
							return method;
						}
					}
				}
				if (cc.getName().equals("java.lang.Object")) {
					break;
				}
				cc = cc.getSuperclass();
				if (cc == null) {
					cc = loadClass(277491982631376L);
				}
			}
			// Reached only when neither pass found a match; the message lists owner, return type,
			// name and parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(c.getName()).append(' ').
			append(rt.getName()).append(' ').
			append(mname).append('(');
			for (int i = 0; i < noArgs;) {
				sb.append(argumentTypes[i].getName());
				i += 1;
				if (i < noArgs) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) o;
		}
	}
	//----------------------------------------------------
	private static Field resolveField(long key) {
		// The layout matches resolveMethod, except the type id runs to the end of the text with no
		// trailing separator.
		int index = decodeIndex(key);
		Object o = cache[index];
		if (o instanceof String) {
			String aString = decodedNames[index];
			// layout: owner id, field name, type id; separated by char 8
			int sep1 = aString.indexOf(8);
			long cId = Long.parseLong(aString.substring(0, sep1),36);
			Class c = loadClass(cId);
			sep1++;
			int sep2 = aString.indexOf(8, sep1);
			String fname = aString.substring(sep1, sep2);
			sep2++;
			long ftypId = Long.parseLong(aString.substring(sep2), 36);
			Class ftyp = loadClass(ftypId);

			// At each class, its own fields are checked first, then its superinterfaces, before
			// moving to the superclass. java.lang.Object itself is searched before the failure is
			// thrown.
			Class cc = c;
			while (true) {
				Field f = findField(cc, fname, ftyp);
				if (f != null) {
					cache[index] = f;
					return f;
				}
				Class[] ifaces = cc.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						f = findFieldInHierarchy(ifaces[i], fname, ftyp);
						if (f != null) {
							cache[index] = f;
							return f;
						}
					}
				}
				if (cc.getName().equals("java.lang.Object")) {

					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(c.getName()).append(' '). append(ftyp.
							getName()).append(' '). append(fname);
					throw new RuntimeException(sb.toString());
				}
				cc = cc.getSuperclass();
				if (cc == null) {
					cc = loadClass(277491982631376L);
				}
			}
		} else {
			return (Field) o;
		}
	}
	//----------------------------------------------------
	private static Class loadClass(long key) {
		// Resolves a class slot with Class.forName on its decoded name and caches the Class. A
		// slot that is already resolved is returned directly, and a failed load keeps only the
		// exception's text.
		Class c = null;
		int index = decodeIndex(key);
		Object o = cache[index];
		try {
			if (o instanceof String) {
				c = Class.forName(decodedNames[index]);
				cache[index] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) o;
	}
	//---- rethrows any throwable without declaring it

	@SuppressWarnings("all")
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		// T is inferred as an unchecked type at each call, so checked Throwables pass through
		// without a throws clause. The RuntimeException return type lets callers write throw
		// rethrow(x).
		throw (T) x;
	}

	//---- lazily linked call sites ----------------------
	// Resolves a string through a lazily linked call site.
	private static String linkSite(int i, long key) {
		// Cell 0 holds the call site of type (int,long)String and is created at most once. If
		// creating it throws a LinkageError, the error is stored and rethrown by every later call.
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null)
			try {
				cell = LinkageCell.keep(0,
						LinkageCell.site(bootstrapHandle(), LOOKUP, "", decryptType()), null);
			} catch (LinkageError e) {
				cell = LinkageCell.keep(0, null, e);
			}
		try {
			// invokeExact needs exactly (int,long)String, which the int and long arguments and the
			// String cast supply.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}
	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the static handle typed (Lookup,String,MethodType)CallSite that links cell
		// 0. A reflective lookup failure is stored as the LinkageError built by failure.
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null)
			try {
				cell = LinkageCell.keep(1,
						LOOKUP.findStatic(DynamicLinker11.class, "",
								bootstrapType()),
						null);
			} catch (ReflectiveOperationException e) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError e) {
				cell = LinkageCell.keep(1, null, e);
			}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, TYPE_LOOKUP_STRING_TYPE);
	}

	private static MethodType decryptType() {
		return MethodType.methodType(String.class, TYPE_INT_LONG);
	}
	//---- handle to the method that links a call site on its first use -----------------------
	private static MethodHandle invokeHandle() {
		// Cell 2 caches the handle that bootstrap binds as each site's first target, typed
		// (Lookup,MutableCallSite,String,MethodType,Object[])Object.
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null)
			try {
				cell = LinkageCell.keep(2,
						LOOKUP.findStatic(DynamicLinker11.class, "",
								invokeType()),
						null);
			} catch (ReflectiveOperationException e) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
			} catch (LinkageError e) {
				cell = LinkageCell.keep(2, null, e);
			}
		return (MethodHandle) cell.get();
	}

	/**
	 * Lookup with this class's full private access, used for every cached handle and passed to
	 * cell 0's bootstrap.
	 */
	private static final Lookup LOOKUP = MethodHandles.lookup();

	private static MethodType invokeType() {
		return MethodType.methodType(Object.class, TYPE_LOOKUP_MUTABLE_CALLSITE_STRING_TYPE_OBJECT);
	}

	private static final Class<?>[] TYPE_LOOKUP_MUTABLE_CALLSITE_STRING_TYPE_OBJECT;
	private static final Class<?>[] TYPE_LOOKUP_STRING_TYPE;
	private static final Class<?>[] TYPE_INT_LONG;
	static {
		// Builds the parameter lists for invokeType, bootstrapType and decryptType, in that order.
		Class<?>[] types;
		types = new Class<?>[5];
		types[0] = Lookup.class;
		types[1] = MutableCallSite.class;
		types[2] = String.class;
		types[3] = MethodType.class;
		types[4] = Object[].class;
		TYPE_LOOKUP_MUTABLE_CALLSITE_STRING_TYPE_OBJECT = types;
		types = new Class<?>[3];
		types[0] = Lookup.class;
		types[1] = String.class;
		types[2] = MethodType.class;
		TYPE_LOOKUP_STRING_TYPE = types;
		types = new Class<?>[2];
		types[0] = int.class;
		types[1] = long.class;
		TYPE_INT_LONG = types;
	}

	/* Failable single-initialization slot. */
	private static final class LinkageCell {

		/**
		 * Slot 0 holds the linked call site, slot 1 the bootstrap handle and slot 2 the first-call
		 * handle; each stays null until it is first needed.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

		final Object value;

		/**
		 * Non-null when linking failed; get then throws it instead of returning value.
		 */
		final LinkageError error;
		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first cell stored in a slot survives, so threads racing to fill it all get the
		 * same value or the same error.
		 */
		static LinkageCell keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, null, new LinkageCell(value, error));
			return cells.get(i);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Applies the rules for linking a dynamic call site: the result must be a CallSite whose
		 * target type equals args[2], the requested MethodType. Errors pass through and any other
		 * Throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object made = bootstrap.invokeWithArguments(args);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Runs a bootstrap for a constant, which must take at least two parameters with a Lookup
		 * first. Its result goes through an identity handle for the Class in args[2], so a result
		 * of the wrong type fails inside the wrapped BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> expected = (Class<?>) args[2];

				return MethodHandles.identity((Class<?>) expected)
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A cause that is already a LinkageError is returned unchanged.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			// Each later check overrides the earlier ones, so the error matching the exception's
			// type wins, with IncompatibleClassChangeError as the fallback.
			LinkageError le = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				le = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				le = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				le = new NoSuchFieldError(e.getMessage());
			}
			// The cause is the exception's own cause when there is one, else the exception itself.
			le.initCause(e.getCause() == null ? e : e.getCause());
			return le;
		}

		/**
		 * Same unchecked rethrow as rethrow, used when the linked call itself fails.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
