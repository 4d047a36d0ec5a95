/*
 * Links call sites lazily through reflection: bootstrap installs a MutableCallSite whose first
 * call runs an invoker with invokeBootstrap's signature, which turns the trailing long reference
 * code into a Field or Method, makes a MethodHandle from it in resolveHandle, relinks the site and
 * performs the call. Class and member references live in the shared static cache and names arrays;
 * decodeIndex decodes a slot's text once, and resolveMethod, resolveField and resolveClass parse
 * it and replace the slot with the resolved object. LinkageCell memoizes three bootstrap-time
 * results, failures included. Static initialization must fill both arrays before any resolution.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DynamicLinker9 extends BaseAccessor {

	/**
	 * Built once per instance in the constructor; readString reads through it and casts the result
	 * to String.
	 */
	final private Accessor stringField;

	/**
	 * Per-slot state shared by all resolvers: a String until first resolution, then the resolved
	 * Class, Method or Field. Slot indexes come from the top bits of a code, so every code used
	 * must map below the array length of 5.
	 */
	private static final Object cache[];
	/**
	 * Decoded text per slot, filled lazily by decodeIndex; a non-null entry marks the slot as
	 * decoded, so it is never decoded twice.
	 */
	private static final String names[];

	static {
		cache = new Object[5];
		names = new String[5];
		// Must run after both arrays exist and before any instance is built, because the
		// constructor already resolves a string.
		initConstants();
	}

	public DynamicLinker9() {
		super(Binding.DEFAULT);
		// The field name comes from resolveString, which goes through the call site memoized in
		// LinkageCell slot 0, so a linkage failure there surfaces from this constructor.
		stringField = newFieldRef(
				resolveString(221, 351578538851504L), true,
				String.class);
	}

	/**
	 * Looks only at fields declared directly by c, requiring an exact name and the identical type
	 * object; returns null on no match, leaving superclass and interface search to callers.
	 */
	private static Field findField(Class c, String name, Class t) {
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().equals(name) && f.getType() == t) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Matches methods declared by c only, by name, identical return type and identical parameter
	 * types in order; params must hold at least paramCount entries. Returns the first match in
	 * getDeclaredMethods order, or null.
	 */
	private static Method findMethod(Class c, String name, Class returnt,
			int paramCount, Class params[]) {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getReturnType() == returnt) {
				Class pp[] = m.getParameterTypes();
				if (pp.length == paramCount) {
					boolean match = true;
					for (int i = 0; i < paramCount; i++) {
						if (pp[i] != params[i]) {
							match = false;
							break;
						}
					}
					if (match)
						return m;
				}
			}
		}
		return null;
	}

	// The first character of desinfo selects the kind of handle: field access or method invocation.
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller,
			MutableCallSite site, String desinfo, MethodType type, long ref) {
		// Any leading character other than the four field kinds resolves a Method: 'ª' is virtual,
		// 'u' is static, and every other character becomes a special call checked against the
		// caller's lookup class.
		char t = desinfo.charAt(0);
		Field fx = null;
		Method mx = null;

		try {
			MethodHandle target = null;

			switch (t) {
			case 'ü':
			case 'B':
			case 'Ù':
			case 'Ä': {
				// 'ü' reads an instance field and 'B' writes one; 'Ù' and 'Ä' do the same for
				// static fields.
				fx = resolveField(ref);
				Class _c = fx.getDeclaringClass();
				String _n = fx.getName();
				Class _t = fx.getType();
				switch (t) {
				case 'ü':
					target = caller.findGetter(_c, _n, _t);
					break;
				case 'B':
					target = caller.findSetter(_c, _n, _t);
					break;
				case 'Ù':
					target = caller.findStaticGetter(_c, _n, _t);
					break;
				case 'Ä':
					target = caller.findStaticSetter(_c, _n, _t);
					break;
				}
			}
				break;

			default: {
				mx = resolveMethod(ref);

				Class _c = mx.getDeclaringClass();
				String _n = mx.getName();
				// The handle type is rebuilt from the reflected signature, so overloads are told
				// apart by exact parameter types.
				MethodType mt = MethodType.methodType(mx.getReturnType(),
						mx.getParameterTypes());
				switch (t) {
				case 'ª':
					target = caller.findVirtual(_c, _n, mt);
					break;
				case 'u':
					target = caller.findStatic(_c, _n, mt);
					break;
				default:
					target = caller.findSpecial(_c, _n, mt, caller.lookupClass());
					break;
				}
			}
			}

			// The site type ends with the long reference code, which the member does not take;
			// dropping that last parameter lets the handle accept the site's full argument list.
			// Example: a getter of type (Owner)Type becomes (Owner,long)Type and ignores the long.
			return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);

		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			sb.append(fx != null ? fx.toString() : (mx != null ? mx.toString() : " null ")).append(" : ");
			sb.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup caller, String desinfo, MethodType type) {
		// Each bootstrap call creates its own site, so every linked call resolves independently on
		// first use.
		MutableCallSite site = new MutableCallSite(type);
		try {
			// The invoker collects all site arguments into one Object[] behind the bound lookup,
			// site, descriptor and type, so the first call reaches it with exactly the arguments
			// the caller supplied.
			MethodHandle ta = MethodHandles
					.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()),
							0, caller, site, desinfo, type);
			// explicitCastArguments adapts the Object-based invoker to the exact site type,
			// including boxing, unboxing and primitive casts.
			site.setTarget(MethodHandles.explicitCastArguments(ta, type));
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("");
			sb.append(" : ").append(desinfo).append(" : ");
			sb.append(type.toString());
			throw new RuntimeException(sb.toString(), e);
		}
		return site;
	}

	/**
	 * Runs on a site's first call; the last element of params must be the boxed long reference
	 * code, since it is cast to long for resolveHandle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String desinfo, MethodType type,
			Object[] params) {
		try {
			MethodHandle mh = resolveHandle(lookup, site, desinfo, type, ((long) params[params.length - 1]));
			// Relinking before the call sends later invocations straight to the resolved member;
			// this call is completed by spreading params back into separate arguments.
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return (Object) mh.asSpreader(Object[].class, params.length).invoke(params);
		} catch (Throwable e) {
			// Lets checked throwables from the target escape unchanged rather than wrapped.
			throw rethrow(e);
		}
	}

	// The top bits of code select the slot; the rest form the XOR key that decodes its name once.
	private static int decodeIndex(long code) {
		// The top 18 bits pick the slot; an index of 5 or more fails on the array access.
		int index = (int) (code >>> 46);
		if (names[index] != null) {
			return index;
		}

		// Only String entries are decoded; slots already holding a resolved object skip this
		// block.
		Object cc = cache[index];
		if (cc instanceof String) {
			int offset = 0;
			// Bits 42 to 47 pick an offset from a fixed 64-entry table; it is subtracted from each
			// mask value below.
			switch (((int) (code >>> 42) & 63)) {
			case 0:
				offset = 5;
				break;
			case 1:
				offset = 53;
				break;
			case 2:
				offset = 14;
				break;
			case 3:
				offset = 40;
				break;
			case 4:
				offset = 27;
				break;
			case 5:
				offset = 41;
				break;
			case 6:
				offset = 26;
				break;
			case 7:
				offset = 52;
				break;
			case 8:
				offset = 21;
				break;
			case 9:
				offset = 30;
				break;
			case 10:
				offset = 11;
				break;
			case 11:
				offset = 15;
				break;
			case 12:
				offset = 10;
				break;
			case 13:
				offset = 29;
				break;
			case 14:
				offset = 12;
				break;
			case 15:
				offset = 37;
				break;
			case 16:
				offset = 25;
				break;
			case 17:
				offset = 22;
				break;
			case 18:
				offset = 6;
				break;
			case 19:
				offset = 19;
				break;
			case 20:
				offset = 34;
				break;
			case 21:
				offset = 35;
				break;
			case 22:
				offset = 28;
				break;
			case 23:
				offset = 51;
				break;
			case 24:
				offset = 18;
				break;
			case 25:
				offset = 47;
				break;
			case 26:
				offset = 54;
				break;
			case 27:
				offset = 61;
				break;
			case 28:
				offset = 1;
				break;
			case 29:
				offset = 23;
				break;
			case 30:
				offset = 60;
				break;
			case 31:
				offset = 20;
				break;
			case 32:
				offset = 49;
				break;
			case 33:
				offset = 32;
				break;
			case 34:
				offset = 13;
				break;
			case 35:
				offset = 3;
				break;
			case 36:
				offset = 31;
				break;
			case 37:
				offset = 36;
				break;
			case 38:
				offset = 56;
				break;
			case 39:
				offset = 55;
				break;
			case 40:
				offset = 16;
				break;
			case 41:
				offset = 43;
				break;
			case 42:
				offset = 39;
				break;
			case 43:
				offset = 17;
				break;
			case 44:
				offset = 62;
				break;
			case 45:
				offset = 8;
				break;
			case 46:
				offset = 48;
				break;
			case 47:
				offset = 38;
				break;
			case 48:
				offset = 24;
				break;
			case 49:
				offset = 45;
				break;
			case 50:
				offset = 57;
				break;
			case 51:
				offset = 9;
				break;
			case 52:
				offset = 0;
				break;
			case 53:
				offset = 4;
				break;
			case 54:
				offset = 42;
				break;
			case 55:
				offset = 46;
				break;
			case 56:
				offset = 7;
				break;
			case 57:
				offset = 59;
				break;
			case 58:
				offset = 44;
				break;
			case 59:
				offset = 58;
				break;
			case 60:
				offset = 50;
				break;
			case 61:
				offset = 2;
				break;
			case 62:
				offset = 63;
				break;
			default:
				offset = 33;
				break;
			}
			// Six 7-bit groups from the low 42 bits, most significant first, each minus the offset
			// modulo 128, form the repeating XOR mask. Example: a group of 3 with offset 5 gives 3
			// - 5 + 128 = 126.
			int word = 6;
			int[] mask = new int[word];

			for (int i = 0; i < word; i++) {
				int p = (int) (code >>> (7 * (5 - i))) & 127;
				int v = p - offset;
				if (v < 0) {
					v += 128;
				}
				mask[i] = v;
			}

			char[] cs = ((String) cc).toCharArray();
			// The mask repeats every six characters; a zero mask value ends decoding there,
			// leaving the remaining characters as stored.
			for (int i = 0; i < cs.length; i++) {
				int w = mask[i % mask.length];
				if (w == 0)
					break;
				cs[i] ^= w;
			}
			// Stored before returning so later lookups of this slot take the early return above.
			names[index] = new String(cs);
		}

		return index;
	}

	private String readString(Object o) {
		return (String) stringField.get(o);
	}

	/**
	 * Reads the String field through the given linker's accessor; linker must be non-null.
	 */
	static String decode(DynamicLinker9 linker, Object o) {
		return linker.readString(o);
	}

	/**
	 * Searches c, then each of its interfaces recursively in declaration order, stopping at the
	 * first match; superclasses are left to the callers.
	 */
	private static Field findFieldInHierarchy(Class c, String name, Class t) {
		Field f = findField(c, name, t);
		if (f != null)
			return f;
		Class[] ca = c.getInterfaces();
		if (ca != null) {
			for (int i = 0; i < ca.length; i++) {
				f = findFieldInHierarchy(ca[i], name, t);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * Slot 1 holds int.class itself because Class.forName cannot load primitive types, and its
	 * name is preset so decodeIndex returns before touching it; the other slots start as String
	 * entries resolved on demand.
	 */
	private static void initConstants() {
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Same search order as findFieldInHierarchy, with findMethod's exact signature rules.
	 */
	private static Method findMethodInHierarchy(Class c, String name, Class t, int paramCount,
			Class params[]) {
		Method m = findMethod(c, name, t, paramCount, params);
		if (m != null)
			return m;
		Class[] ca = c.getInterfaces();
		if (ca != null) {
			for (int i = 0; i < ca.length; i++) {
				m = findMethodInHierarchy(ca[i], name, t, paramCount, params);
				if (m != null)
					return m;
			}
		}
		return null;
	}

	// The decoded entry holds owner, name, parameter types and return type, separated by '\b'.
	private static Method resolveMethod(long code) {
		int slot = decodeIndex(code);
		Object val = cache[slot];

		if (val instanceof String) {
			String fs = names[slot];
			// The byte 8 widens to the char '\b', so indexOf finds the separator.
			int i = fs.indexOf((byte) 8);
			Class aClass = resolveClass(Long.parseLong(fs.substring(0, i), 36));
			int i0 = fs.indexOf((byte) 8, ++i);
			String aName = fs.substring(i, i0);
			int c = -1;
			int i1 = i0;
			// Counts the separators after the name; each one closes one type code.
			do {
				c++;
				i1++;
			} while ((i1 = fs.indexOf((byte) 8, i1)) > -1);
			int paramCount = c - 1;
			Class[] params = new Class[paramCount];
			Class ret = null;
			int i2 = i0 + 1;
			for (int k = 0; k < c; k++) {
				i0 = fs.indexOf((byte) 8, i2);
				ret = resolveClass(Long.parseLong(fs.substring(i2, i0), 36));
				if (k < paramCount) {
					params[k] = ret;
				}
				i2 = i0 + 1;
			}
			// Walks the superclass chain first, stopping after java.lang.Object; a null
			// superclass, as for an interface owner, switches to the class resolved from a fixed
			// code and the walk goes on from there.
			Class cc = aClass;
			while (true) {
				Method m = findMethod(cc, aName, ret, paramCount, params);
				if (m != null) {
					// Replacing the String with the Method makes later calls with this code skip
					// parsing and searching.
					cache[slot] = m;
					return m;
				} else {
					if (cc.getName().equals("java.lang.Object"))
						break;
					cc = cc.getSuperclass();
					if (cc == null) {
						cc = resolveClass(233933500305609L);
					}
				}
			}
			// Interfaces are searched only after the whole class chain fails, so a method declared
			// in the chain always wins over an interface method with the same signature.
			cc = aClass;
			while (true) {
				Class[] ca = cc.getInterfaces();
				if (ca != null) {
					for (int i3 = 0; i3 < ca.length; i3++) {
						Method m = findMethodInHierarchy(ca[i3], aName, ret, paramCount,
								params);
						if (m != null) {
							cache[slot] = m;
							return m;
						}
					}
				}
				if (cc.getName().equals("java.lang.Object"))
					break;
				cc = cc.getSuperclass();
				if (cc == null) {
					cc = resolveClass(233933500305609L);
				}
			}

			// The message lists owner, return type, name and parameter types of the signature not
			// found.
			StringBuffer ms = new StringBuffer();
			ms.append("NoSuchMethodException in ").append(aClass.getName()).append(' ').append(ret.getName()).append(' ')
					.append(aName).append('(');

			for (int j = 0; j < paramCount; j++) {
				ms.append(params[j].getName());
				if (j + 1 < paramCount)
					ms.append(", ");
			}
			ms.append(')');
			throw new RuntimeException(ms.toString());
		}
		return (Method) val;
	}

	/**
	 * Owner, name and type codes are separated by '\b' with no trailing separator, so the type
	 * code runs to the end of the text.
	 */
	private static Field resolveField(long code) {
		Class aClass = null;
		String aName = null;
		Class aType = null;
		int slot = decodeIndex(code);
		Object val = cache[slot];
		if (val instanceof String) {
			String fs = names[slot];
			int i0 = fs.indexOf((byte) 8);
			aClass = resolveClass(Long.parseLong(fs.substring(0, i0), 36));
			int i1 = fs.indexOf((byte) 8, ++i0);
			aName = fs.substring(i0, i1);
			aType = resolveClass(Long.parseLong(fs.substring(++i1), 36));
			Class cc = aClass;
			// At each class the class's own fields are tried, then its interfaces; reaching
			// java.lang.Object without a match throws, so the loop exits only with val set.
			while ((val = findField(cc, aName, aType)) == null) {
				Class[] ca = cc.getInterfaces();
				if (ca != null) {
					for (int i = 0; i < ca.length; i++) {
						Field f = findFieldInHierarchy(ca[i], aName, aType);
						if (f != null) {
							cache[slot] = f;
							return f;
						}
					}
				}
				if (cc.getName().equals("java.lang.Object")) {
					StringBuffer ms = new StringBuffer();
					ms.append("NoSuchFieldException in ").append(aClass.getName()).append(' ').append(aType.getName())
							.append(' ').append(aName);
					throw new RuntimeException(ms.toString());
				}
				cc = cc.getSuperclass();
				if (cc == null) {
					cc = resolveClass(233933500305609L);
				}
			}
			if (val != null) {
				cache[slot] = val;
			}
		}
		return (Field) val;
	}

	/**
	 * Loads the decoded name with Class.forName on first use and replaces the slot with the Class;
	 * a load failure becomes a RuntimeException carrying only its text.
	 */
	private static Class resolveClass(long code) {
		int slot = decodeIndex(code);
		Object val = cache[slot];
		try {
			if (val instanceof String) {
				val = Class.forName((String) names[slot]);
				cache[slot] = val;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) val;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * One memoized outcome, a value or the LinkageError met while producing it; cells 0, 1 and 2
	 * belong to resolveString, bootstrapHandle and invokeHandle.
	 */
	private static final class LinkageCell {
		static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(
				3);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first cell stored, so racing threads all return the same
			// winner even if they built different ones.
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is thrown again on every call, so a failed link stays failed instead of
		 * being retried.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * arguments[2] must be the expected MethodType; a non-CallSite result or a target of
		 * another type is rejected, and any non-Error throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first; arguments[2] is
		 * the expected Class, and the identity handle casts the bootstrap's result to it.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Class<?> type = (Class<?>) arguments[2];
				return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * An existing LinkageError cause is returned as is; otherwise the checks run in order, a
		 * later match overriding an earlier one, with IncompatibleClassChangeError as the default.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}

	/**
	 * invokeExact needs the static call shape to equal stringSiteType, hence the int and long
	 * arguments and the String cast; any throwable passes through unwrapped.
	 */
	private static String resolveString(int site, long ref) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
						stringSiteType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, ref);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	/**
	 * Looks up a static method of this class with bootstrapType's signature and memoizes the
	 * handle or the failure in cell 1.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker9.class,
						"",
						bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(1, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) cell.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
	}

	private static java.lang.invoke.MethodType stringSiteType() {
		Class<?>[] parameters = { int.class, long.class };
		return java.lang.invoke.MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same scheme for cell 2, using invokeType, whose types match invokeBootstrap's parameters and
	 * return.
	 */
	private static java.lang.invoke.MethodHandle invokeHandle() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker9.class,
						"",
						invokeType()), null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(2, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) cell.get();
	}

	private static java.lang.invoke.MethodType invokeType() {
		Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class,
				java.lang.invoke.MethodType.class, Object[].class };
		return java.lang.invoke.MethodType.methodType(Object.class, parameters);
	}
}
