/*
 * Resolves fields, methods and classes named by packed long keys and binds them into mutable call
 * sites. bootstrap builds a site whose first call goes through invokeLinked. invokeLinked uses the
 * mode's first character and the trailing long key to find the member with resolveHandle, then
 * retargets the site straight to that member. decodeString turns a key into a slot index and
 * decodes that slot's text once into strings. cache holds a String placeholder per slot until
 * resolveClass, resolveMethod or resolveField replaces it with the resolved object. Text helpers
 * and bootstrap handles are linked lazily into LinkageCell slots, which keep the first outcome,
 * errors included.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Reflection helper that resolves fields and methods from encoded keys and links them to call sites.
public class Reflect {
	/**
	 * Maps the eight primitive types, void and the eight primitive array classes to fixed texts;
	 * typeName asks a call-site helper for any other class.
	 */
	private static Map<Class, String> typeNames;
	/**
	 * Plain static value read by probe; the static initializer sets it to 15, so probe returns 0
	 * unless setStatus(0) runs later.
	 */
	private static int status;
	/**
	 * Indexed by the slot from decodeString: a String placeholder until the slot is resolved, then
	 * the Class, Method or Field found for it. A key whose top bits give an index of 8 or more
	 * fails with ArrayIndexOutOfBoundsException.
	 */
	private static final Object[] cache = new Object[8];
	/**
	 * Decoded text per slot, written once by decodeString; a non-null entry means the slot needs
	 * no further decoding.
	 */
	private static final String[] strings = new String[8];
	static {
		// Runs first, so every cache slot holds its placeholder, or int.class in slot 3, before
		// any key is resolved.
		initCache();
		typeNames=new HashMap<Class, String>();
		typeNames.put(boolean.class, text0(1204, 554607556965892L));
		typeNames.put(byte.class, text1(1205, 554607556965892L));
		typeNames.put(char.class, text2(1206, 554607556965892L));
		typeNames.put(short.class, text3(1207, 554607556965892L));
		typeNames.put(int.class, text4(1208, 554607556965892L));
		typeNames.put(long.class, text5(1209, 554607556965892L));
		typeNames.put(float.class, text6(1210, 554607556965892L));
		typeNames.put(double.class, text7(1211, 554607556965892L));
		// Set between the two groups of entries; once class initialization finishes, probe reports
		// 0.
		setStatus(15);
		
		typeNames.put(void.class, text8(1212, 554607556965892L));
		typeNames.put(boolean[].class, text9(1213, 554607556965892L));
		typeNames.put(byte[].class, text10(1214, 554607556965892L));
		typeNames.put(char[].class, text11(1215, 554607556965892L));
		typeNames.put(short[].class, text12(1216, 554607556965892L));
		typeNames.put(int[].class, text13(1217, 554607556965892L));
		typeNames.put(long[].class, text14(1218, 554607556965892L));
		typeNames.put(float[].class, text15(1219, 554607556965892L));
		typeNames.put(double[].class, text16(1220, 554607556965892L));
	}
	
	/**
	 * Reads status once, so a concurrent setStatus cannot change the answer midway. The catch
	 * passes the same exception on unchanged through passThrough.
	 */
	public static int probe() {
		int t=getStatus();
		try {
			// 61 while no status is set, otherwise 0.
			return t==0?61:0;
		}catch(ReflectiveException e) {
			throw passThrough(e);
		}
	}

	/**
	 * Shape of invokeLinked: caller, site, mode and member type bound by bootstrap, then the
	 * call's own arguments collected into an Object[].
	 */
	private static MethodType invokeSiteType() {
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class});
	}

	/**
	 * Shape of the text call sites, with an int and a long in and a String out; text0 to text21
	 * must pass exactly these types because they use invokeExact.
	 */
	private static MethodType textSiteType() {
		return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	}

	/**
	 * Standard three-argument bootstrap shape (lookup, name, type) returning a CallSite, the same
	 * parameters bootstrap takes.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	/**
	 * Call-site shape for typeNameText and arrayTypeNameText, with a Class and a long in and a
	 * String out.
	 */
	private static MethodType typeNameSiteType() {
		return MethodType.methodType(String.class, new Class<?>[]{Class.class, long.class});
	}

	/**
	 * Call-site shape for namedClass, with a String and a long in and a Class out.
	 */
	private static MethodType namedClassSiteType() {
		return MethodType.methodType(Class.class, new Class<?>[]{String.class, long.class});
	}

	/**
	 * Looks up the bootstrap handle for every text helper once and keeps it in LinkageCell slot 1.
	 * A lookup failure is converted to a LinkageError and stored instead, so each later call
	 * rethrows that same error from cell.get().
	 */
	private static MethodHandle stringBootstrap() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Reflect.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(1, null, failure);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Same lazy pattern as stringBootstrap, for slot 19 and invokeLinked's shape; bootstrap wraps
	 * this handle in a collector for each site it builds.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(19);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(19, MethodHandles.lookup().findStatic(Reflect.class, "", invokeSiteType()), null);
			} catch (ReflectiveOperationException failure) {
				cell = LinkageCell.keep(19, null, LinkageCell.failure(failure));
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(19, null, failure);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Runs on the first call through a site built by bootstrap. args holds that call's own
	 * arguments.
	 */
	private static Object invokeLinked(final MethodHandles.Lookup caller, final MutableCallSite site, final String mode, final MethodType type, final Object[] args) {
		try {
			// The last argument is the encoded member key.
			final MethodHandle plain = resolveHandle(caller, site, mode, type, (Long) args[args.length - 1]);
			// Retargeting before invoking means later calls through the site go straight to the
			// member and skip this method. explicitCastArguments adapts the resolved handle's
			// exact types to the site's type.
			site.setTarget(MethodHandles.explicitCastArguments(plain, type));
			// The first call still needs its result. asSpreader unpacks every argument, the
			// trailing key included, which the handle from resolveHandle accepts and ignores.
			// Example: a site of type (Object,int,long)Object gets three args and spreads all
			// three.
			return plain.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable fault) {
			// rethrow throws the original Throwable unchanged, checked ones included; the throw
			// keyword only satisfies the compiler.
			throw rethrow(fault);
		}
	}

	/**
	 * The site starts with a target that gathers its type.parameterCount() arguments into an
	 * Object[] and hands them to invokeLinked after the four bound values.
	 */
	private static CallSite bootstrap(final MethodHandles.Lookup caller, final String mode, final MethodType type) {
		final MutableCallSite site = new MutableCallSite(type);
		try {
			final MethodHandle handler = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
			// Binding caller, site, mode and type at positions 0 to 3 leaves only the collected
			// parameters, one per site parameter, which explicitCastArguments then fits to the
			// site's exact type.
			final MethodHandle result = MethodHandles.insertArguments(handler, 0, caller, site, mode, type);
			site.setTarget(MethodHandles.explicitCastArguments(result, type));
			return site;
		} catch (final Exception failed) {
			// The message carries the mode and method type, and the original failure is chained as
			// cause.
			throw new RuntimeException(" : "+mode+" : "+type.toString(), failed);
		}
	}
	
	/**
	 * name is the packed member key; type is the site's type, whose last parameter is that key.
	 */
	private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite site, final String mode, final MethodType type, final long name) {
		final char opCode = mode.charAt(0);
		MethodHandle base;
		Field field = null;
		Method method = null;
		Class ownerClass = null;
		Class valueClass = null;
		String memberName = null;
		MethodType memberType = null;
		try {
			// The first character of the mode selects the kind of member access.
			if (opCode == '\u00f6' || opCode == 'I' || opCode == '\u00a5' || opCode == 'h') {
				field = resolveField(name);
				ownerClass = field.getDeclaringClass();
				memberName = field.getName();
				valueClass = field.getType();
				base = (opCode == '\u00f6') ? caller.findGetter(ownerClass, memberName, valueClass) : ((opCode == 'I') ? caller.findSetter(ownerClass, memberName, valueClass) : ((opCode == '\u00a5') ? caller.findStaticGetter(ownerClass, memberName, valueClass) : caller.findStaticSetter(ownerClass, memberName, valueClass)));
			} else {
				method = resolveMethod(name);
				ownerClass = method.getDeclaringClass();
				memberName = method.getName();
				// Built from the reflected return and parameter types, so the lookup matches
				// exactly the method resolveMethod found.
				memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				base = (opCode == '\u00f4') ? caller.findVirtual(ownerClass, memberName, memberType) : ((opCode == '\u00eb') ? caller.findStatic(ownerClass, memberName, memberType) : caller.findSpecial(ownerClass, memberName, memberType, caller.lookupClass()));
			}
			// Adds an ignored long at the last position so the handle fits the site's trailing
			// key. Example: a virtual handle (Owner,int)void against site type
			// (Owner,int,long)void gets the long dropped at index 2.
			return MethodHandles.dropArguments(base, type.parameterCount() - 1, long.class);
		} catch (final Exception failure) {
			// The message joins the failure's class name, the field or method found (or " null "
			// when resolution failed before either), and the failure's text.
			throw new RuntimeException(failure.getClass().getName()+" : "+(field!=null?field.toString():(method!=null?method.toString():" null "))+" : "+failure.toString());
		}
	}

	/**
	 * Returns the cached Method once the slot is resolved. Otherwise it parses the slot's decoded
	 * entry, searches the owner's class chain and then its interfaces, and caches the first match
	 * in the slot.
	 */
	private static Method resolveMethod(long name) {
		final int index = decodeString(name);
		final Object cached = cache[index];
		if (!(cached instanceof String)) return (Method) cached;
		// Entry layout: owner key, name, parameter keys and return key, separated by char 8.
		final String metadata = strings[index];
		int idx=metadata.indexOf(8);
		// Type keys are base-36 text parsed to a long and resolved through resolveClass.
		final long baseName = Long.parseLong(metadata.substring(0, idx), 36);
		Class returnType = null, primary = resolveClass(baseName);
		int nidx=idx+1;
		
		idx=metadata.indexOf(8, nidx);
		final String methodName=metadata.substring(nidx, idx);
		// The loop leaves paramCount equal to the number of type keys, parameters plus return.
		// Every key, the last included, must be followed by char 8. Example: owner, foo, b and c,
		// each followed by char 8, give paramCount 2: parameter b and return type c.
		int paramCount = -1;
		nidx=idx;
		do {
			paramCount++;
			nidx++;
		} while ((nidx = metadata.indexOf(8, nidx)) > -1);
		// The entry needs at least the return key; with no type keys paramCount is 0 and the array
		// length would be -1.
		final Class[] paramTypes=new Class[paramCount-1];
		nidx = idx + 1;
		for (int i=0; i < paramCount; ++i) {
			idx = metadata.indexOf(8, nidx);
			// Each key in turn lands in returnType; the earlier ones are copied into paramTypes,
			// and only the last one stays there as the return type.
			returnType = resolveClass(Long.parseLong(metadata.substring(nidx, idx), 36));
			if (i < paramCount - 1) { 
				paramTypes[i]=returnType;
			} 
			nidx = idx + 1;
		}
		Class target = primary;

		// First pass: declared methods of the owner, then of each superclass, up to and including
		// java.lang.Object. When getSuperclass returns null, as for an interface owner, the walk
		// continues from the class resolved from a fixed key.
		while (true) {
			Method located = matchDeclaredMethod(target, methodName, returnType, paramCount - 1, paramTypes);
			if (located != null) {
				cache[index] = located;
				return located;
			}
			if (target.getName().equals("java.lang.Object")) break;
			target = target.getSuperclass();
			if (target == null) {
				target = resolveClass(304472881431859L);
			}
		}
		// Second pass, reached only when no class in the chain declares a match: each class's
		// interfaces are searched depth-first through findMethod.
		target = primary;
		while (true) {
			Class[] ifaces = target.getInterfaces();
			if (ifaces != null) {
				for (int q = 0; q < ifaces.length; q++) {
					Method located = findMethod(ifaces[q], methodName, returnType, paramCount - 1, paramTypes);
					if (located != null) {
						cache[index] = located;
						return located;
					}
				}
			}

			if (target.getName().equals("java.lang.Object")) break;
			target = target.getSuperclass();
			if (target == null) target = resolveClass(304472881431859L);
		}
		

		// Lists owner, return type, name and comma-separated parameter types, e.g.
		// "NoSuchMethodException in a.B int foo(java.lang.String, long)".
		final StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(primary.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
		for (int param = 0; param < paramCount - 1; ++param) {
			sb.append(paramTypes[param].getName());
			if (param + 1 < paramCount - 1) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	/**
	 * Considers only methods declared by l itself, of any access. The first whose name matches and
	 * whose return and parameter types are the very same Class objects wins, so no widening,
	 * boxing or subtype match applies. Returns null if none match.
	 */
	private static Method matchDeclaredMethod(Class l, String name, Class returnType, int paramCount, Class[] paramTypes) {
		for (Method m : l.getDeclaredMethods()) {
			if (!m.getName().equals(name)) continue;
			if (m.getReturnType() != returnType) continue;
			Class[] mp = m.getParameterTypes();
			if (mp.length != paramCount) continue;
			boolean accept = true;
			for (int i=0; i < paramCount; ++i) {
				if(mp[i] != paramTypes[i]){
					accept=false;
					break;
				}
			}
			if (accept) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Depth-first over an interface and its superinterfaces in getInterfaces order; returns the
	 * first declaration found, or null.
	 */
	private static Method findMethod(Class l, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method t = null;

		t = matchDeclaredMethod(l, name, returnType, paramCount, paramTypes);
		if (t != null) return t;
		
		Class[] ifaces = l.getInterfaces();
		if (ifaces != null) {
			for (int q = 0; q < ifaces.length; q++) {
				t = findMethod(ifaces[q], name, returnType, paramCount, paramTypes);
				if (t != null) return t;
			}
		}

		return null;
	}


	/**
	 * Same slot caching as resolveMethod. For each class in the chain it checks declared fields,
	 * then that class's interfaces recursively, before moving to the superclass.
	 */
	private static Field resolveField(long name) {
		int index = decodeString(name);
		Object cached = cache[index];
		if(cached instanceof String){
		// Entry layout: owner key, name and type key, separated by char 8.
		final String metadata=strings[index];
		int idx=metadata.indexOf(8);
		final long baseName = Long.parseLong(metadata.substring(0, idx), 36);
		final Class fieldClass, primary = resolveClass(baseName);
		int nidx=idx+1;
		
		idx=metadata.indexOf(8, nidx);
		final String fieldName=metadata.substring(nidx, idx);
		nidx=idx+1;
		// The field type key runs to the end of the entry, so unlike method entries no separator
		// follows it.
		final long fieldTypeName = Long.parseLong(metadata.substring(nidx), 36);
		fieldClass=resolveClass(fieldTypeName);

		Class target = primary;
		while (true) {
			final Field found = matchDeclaredField(target, fieldName, fieldClass);
			if (found != null) {
				cache[index] = found;
				return found;
			}
			final Class[] ifaces = target.getInterfaces();
			if (ifaces != null) {
				for (int q = 0; q < ifaces.length; q++) {
					Field located = findField(ifaces[q], fieldName, fieldClass);
					if (located != null) {
						cache[index] = located;
						return located;
					}
				}
			}
			// Object's own fields and interfaces were checked just above, so this error means the
			// whole chain had no match.
			if (target.getName().equals("java.lang.Object")) {
				final StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException in ").append(primary.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
				throw new RuntimeException(sb.toString());
			}

			// A null superclass, as for an interface owner, continues from the class of a fixed
			// key, as in resolveMethod.
			target = target.getSuperclass();
			if (target == null) {
				target = resolveClass(304472881431859L);
			}

		}
		}
		// Reached only when the slot already held a resolved object, since the parsing block
		// either returns or throws.
		return (Field) cached;
	}



	/**
	 * Checks the fields declared by l, then recurses into each superinterface in order; returns
	 * the first match or null.
	 */
	private static Field findField(Class l, String name, Class fieldClass) {
		Field f = null;
		final Field found = matchDeclaredField(l, name, fieldClass);
		if (found != null) return found;
		
		Class[] ifaces = l.getInterfaces();
		if (ifaces != null) {
			for (int q = 0; q < ifaces.length; q++) {
				f = findField(ifaces[q], name, fieldClass);
				if (f != null) return f;
			}
		}
		
		return null;
	}

	/**
	 * The name must match and the declared type must be the identical Class; a same-named field of
	 * another type is skipped.
	 */
	private static Field matchDeclaredField(Class l, String name, Class fieldClass) {
		for (Field f : l.getDeclaredFields()) {
			if (!f.getName().equals(name)) continue;
			if (f.getType() == fieldClass) return f;
		}
		return null;
	}

	/**
	 * Loads the class named by the slot's decoded text with Class.forName on first use and stores
	 * it in cache. Later calls, and preset slot 3, return the cached Class. A load failure becomes
	 * a RuntimeException with only the failure's text, and the slot keeps its placeholder, so the
	 * next call tries again.
	 */
	private static Class resolveClass(long name) {
		Class newClass = null;
		
		int index = decodeString(name);
		Object cached = cache[index];
		if (cached instanceof String) {
			try {
				cache[index] = (newClass = Class.forName(strings[index]));
			}catch (Exception sux) {
				throw new RuntimeException(sux.toString());
			}
		} else {
			return (Class) cached;
		}
		
		return newClass;
	}

	/**
	 * Joins a text from one call site, each parameter's typeName in order with no separator, a
	 * second text, and the return type's typeName. With no parameters the two texts sit side by
	 * side.
	 */
	public static String describeMethod(Class returnType, Class... paramTypes) {
		final StringBuilder sb=new StringBuilder();
		sb.append(text18(1201, 554607556965892L));
		for(Class<?> param : paramTypes){
			sb.append(typeName(param));
		}
		sb.append(text19(1202, 554607556965892L));
		sb.append(typeName(returnType));
		return sb.toString();
	}

	public static String typeName(Class c) {
		// The map is checked first, so primitives, void and primitive arrays never reach the call
		// site; every other class goes to typeNameText.
		return typeNames.containsKey(c)?typeNames.get(c):typeNameText(c, 358632210138522L);
	}

	public static Class arrayClassOf(Class c) {
		// A prefix text plus the class's text from arrayTypeNameText form a name that namedClass
		// turns into a Class.
		return namedClass(text21(1203, 554607556965892L)+arrayTypeNameText(c, 358632210138522L), 451997613501551L);
	}

	/**
	 * Plain write to the shared field; probe and getStatus read whatever was written last.
	 */
	public static void setStatus(int state) {
		status=state;
	}

	public static int getStatus() {
		return status;
	}

	/**
	 * Passes each frame of the current thread's stack, from the top of the stack down, to
	 * DebugLog.log, one call per frame.
	 */
	public static void logStackTrace() {
		final StackTraceElement[] el = Thread.currentThread().getStackTrace();
		for(StackTraceElement e : el) {
			DebugLog.log(e.toString());
		}
	}

	// The top bits of the key select the slot; the rest give the XOR key used to decode its text once.
	private static int decodeString(long name) {
		// The top 18 bits give the slot index; the arrays have 8 slots.
		int index=(int)(name >>> 46);
		// Fast paths: a slot already decoded, or one whose cache entry is not a String such as
		// slot 3, is returned without decoding.
		if(strings[index] != null) return index;
		Object cached = cache[index];
		if(!(cached instanceof String)) return index;
		int key=0;
		// Bits 42 to 47 select an offset from the switch's table.
		switch((int)((name >>> 42) & 63)){
			default: key=30; break;case 0: key=1; break;case 1: key=14; break;case 2: key=55; break;case 3: key=42; break;case 4: key=43; break;case 5: key=36; break;case 6: key=49; break;case 7: key=59; break;case 8: key=29; break;case 9: key=37; break;case 10: key=23; break;case 11: key=11; break;case 12: key=50; break;case 13: key=39; break;case 14: key=33; break;case 15: key=7; break;case 16: key=53; break;case 17: key=27; break;case 18: key=25; break;case 19: key=48; break;case 20: key=57; break;case 21: key=3; break;case 22: key=35; break;case 23: key=62; break;case 24: key=58; break;case 25: key=6; break;case 26: key=21; break;case 27: key=34; break;case 28: key=22; break;case 29: key=54; break;case 30: key=0; break;case 31: key=56; break;case 32: key=15; break;case 33: key=13; break;case 34: key=31; break;case 35: key=16; break;case 36: key=51; break;case 37: key=45; break;case 38: key=28; break;case 39: key=24; break;case 40: key=52; break;case 41: key=61; break;case 42: key=17; break;case 43: key=40; break;case 44: key=41; break;case 45: key=2; break;case 46: key=38; break;case 47: key=5; break;case 48: key=32; break;case 49: key=19; break;case 50: key=9; break;case 51: key=8; break;case 52: key=4; break;case 53: key=63; break;case 54: key=20; break;case 55: key=60; break;case 56: key=18; break;case 57: key=46; break;case 58: key=10; break;case 59: key=12; break;case 60: key=26; break;case 61: key=44; break;case 62: key=47; break;
		}
		// Six 7-bit groups from the low 42 bits, most significant first, each minus the offset and
		// wrapped into 0..127, form the XOR key. Example: a group of 3 with an offset of 10 gives
		// -7, stored as 121.
		int x = key, c=0, l=6, klen=l;
		int[] keyr = new int[klen];
		while(c < l){
			int n = (int)((name >>> 7*(l - c - 1)) & 127) - x;
			keyr[c++]=n < 0 ? n + 128 : n;
		}
		char[] chars=((String)cached).toCharArray();
		char k;
		// The six key values are applied cyclically; a zero key value ends decoding and leaves
		// later chars as they were.
		for(int pos=0, klenb=klen; pos < chars.length; ++pos){
			k=(char)keyr[pos % klenb];
			if(k==0) break;
			chars[pos]^=k;
		}
		// Stored so later calls take the fast path; the cache entry stays a String, which the
		// resolvers read as unresolved.
		strings[index]=new String(chars);
		return index;
	}

	/**
	 * Slots 0 to 7 get placeholders; slot 3 is preset to int.class with its text, so it is never
	 * decoded or loaded through Class.forName.
	 */
	private static void initCache() {
		cache[0] = "";
		cache[1] = "";
		cache[2] = "";
		cache[3] = int.class;
		strings[3] = "java/lang/Integer";
		cache[4] = "";
		cache[5] = "";
		cache[6] = "";
		cache[7] = "";
	}

	/**
	 * Returns its argument unchanged, so callers can write throw passThrough(e).
	 */
	private static ReflectiveException passThrough(final ReflectiveException t) {
		return t;
	}

	/**
	 * The erased cast to T lets any Throwable, checked ones included, escape without a throws
	 * clause; it never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable nx) throws T {
		throw (T)nx;
	}

	/**
	 * Immutable outcome of one lazy linkage step: either a value or the LinkageError raised while
	 * producing it.
	 */
	private static final class LinkageCell {
		/**
		 * Slots 0 to 24, one per linkage helper of Reflect; no two helpers share a slot.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(25);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null lets only the first writer store a cell. Racing threads all get
		 * back that stored cell, so each slot is linked at most once and keeps that outcome,
		 * failures included.
		 */
		static LinkageCell keep(int name, Object value, LinkageError error) {
			cells.compareAndSet(name, null, new LinkageCell(value, error));
			return cells.get(name);
		}

		/**
		 * A stored error is thrown again on every call, so a failed linkage is never retried.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Runs a bootstrap with (lookup, name, type) and checks that the result is a CallSite
		 * whose target type equals the requested type in args[2]. Errors pass through unchanged;
		 * any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters, a Lookup first, then runs it and
		 * passes the result through an identity handle for the Class in args[2], which checks the
		 * result against that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Picks a LinkageError for a reflective failure: its cause if that already is one, else
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, else
		 * IncompatibleClassChangeError. The failure's cause, or the failure itself, is chained.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
			LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException) result = new IllegalAccessError(failure.getMessage());
			if (failure instanceof NoSuchMethodException) result = new NoSuchMethodError(failure.getMessage());
			if (failure instanceof NoSuchFieldException) result = new NoSuchFieldError(failure.getMessage());
			result.initCause(failure.getCause() == null ? failure : failure.getCause());
			return result;
		}

		/**
		 * Same erased-cast rethrow as Reflect.rethrow, used by the text helpers.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Links slot 0 on first use through the shared bootstrap for the (int,long)String shape, then
	 * invokes the site's current target with the arguments; the other text helpers repeat this
	 * with their own slots.
	 */
	private static String text0(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(0, null, failure);
			}
		}
		try {
			// invokeExact needs the exact (int,long)String type, hence the String cast. Any
			// failure, including a stored LinkageError, is rethrown unchanged.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Slot 2, since slot 1 holds the handle from stringBootstrap.
	 */
	private static String text1(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(2, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text2(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(3, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text3(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(4, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(4, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text4(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(5, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(5, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text5(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(6, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(6, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text6(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(7);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(7, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(7, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text7(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(8);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(8, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(8, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Slot 9; its text is stored for void in typeNames.
	 */
	private static String text8(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(9);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(9, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(9, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text9(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(10);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(10, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(10, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text10(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(11);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(11, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(11, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text11(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(12);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(12, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(12, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text12(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(13);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(13, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(13, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text13(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(14);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(14, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(14, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text14(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(15);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(15, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(15, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text15(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(16);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(16, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(16, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	private static String text16(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(17);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(17, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(17, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Slot 20; describeMethod uses it before the parameter names.
	 */
	private static String text18(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(20);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(20, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(20, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Slot 21; describeMethod uses it between the parameter names and the return type.
	 */
	private static String text19(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(21);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(21, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(21, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Slot 23; supplies the prefix that arrayClassOf puts before the class's text.
	 */
	private static String text21(int name, long text) {
		LinkageCell cell = LinkageCell.cells.get(23);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(23, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(23, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Slot 24, with the (Class,long)String shape; arrayClassOf uses it for the class-specific part
	 * of the name.
	 */
	private static String arrayTypeNameText(Class value, long text) {
		LinkageCell cell = LinkageCell.cells.get(24);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(24, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", typeNameSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(24, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(value, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Slot 22, with the (String,long)Class shape; returns whatever Class the linked site produces
	 * for the composed name.
	 */
	private static Class namedClass(String name, long text) {
		LinkageCell cell = LinkageCell.cells.get(22);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(22, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", namedClassSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(22, null, failure);
			}
		}
		try {
			return (Class) ((CallSite) cell.get()).getTarget().invokeExact(name, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Slot 18, with the (Class,long)String shape; typeName calls it only for classes that are not
	 * in typeNames.
	 */
	private static String typeNameText(Class value, long text) {
		LinkageCell cell = LinkageCell.cells.get(18);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(18, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", typeNameSiteType()), null);
			} catch (LinkageError failure) {
				cell = LinkageCell.keep(18, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(value, text);
		} catch (Throwable failure) {
			throw LinkageCell.<RuntimeException>pass(failure);
		}
	}

}
