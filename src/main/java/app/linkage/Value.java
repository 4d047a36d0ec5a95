/*
 * A named, typed setting that belongs to a GUI element, can have a parent, and on construction
 * registers itself with the client's player data or profile depending on its target. It writes
 * itself to a JsonObject keyed by its path and reads back only the entry whose path matches,
 * handing the text to the subclass's applyText. Its string keys come from call sites that are
 * linked lazily and cached in LinkageCell slots. Other static helpers turn encoded long keys into
 * classes, fields, methods and method handles, caching each result in two parallel five-slot
 * arrays, and link mutable call sites that resolve on first use and then rebind.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class Value<K, C extends GuiElement> implements Named {

	/**
	 * Final, and it decides registration in the constructor; getTarget exposes it unchanged.
	 */
	private final Object target;
	private String name;
	/**
	 * The stored value, kept apart from computeValue; reapply pushes this field, while toJson
	 * writes computeValue.
	 */
	private K value;
	private C owner;
	private boolean enabled = true;
	/**
	 * Used only by getPath, and only one level deep.
	 */
	private Value parent;


	/**
	 * Registration runs inside the superclass constructor, so a subclass's own field initializers
	 * have not run yet when this object is registered. A null target or a Module target is not
	 * registered, a CallSiteLinker target goes to player data, and any other target goes to the
	 * profile.
	 */
	public Value(Object target, String name, C owner) {
		this.target = target;
		this.name = name;
		this.owner = owner;
		if(target != null) {
			if(target instanceof CallSiteLinker) {
				ClientCore.instance.getPlayerData().register(this);
			} else if (!(target instanceof Module)) {
				ClientCore.instance.getProfile().register(this);
			}
		}
	}

	/**
	 * Used when the decoded entry is still a String. That string holds three parts separated by
	 * char 8: a base-36 class key, the field name, and a base-36 type key. The search checks each
	 * class's declared fields, then its interfaces depth-first, then moves to the superclass. The
	 * Field found replaces the string in objectCache, so later calls return it directly.
	 */
	private static Field resolveField(long encoded) {
		int cacheIndex = decodeEntry(encoded);
		Object cached = objectCache[cacheIndex];
		if (cached instanceof String) {
			String encodedInfo = stringCache[cacheIndex];
			int delimiterIndex = encodedInfo.indexOf(8);
			Class ownerClass = resolveClass(Long.parseLong(encodedInfo.substring(0, delimiterIndex), 36));
			int nextDelim = encodedInfo.indexOf(8, delimiterIndex + 1);
			String fieldName = encodedInfo.substring(delimiterIndex + 1, nextDelim);
			Class fieldType = resolveClass(Long.parseLong(encodedInfo.substring(nextDelim + 1), 36));
			Class currentClass = ownerClass;
			for (;;) {
				Field field = findDeclaredField(currentClass, fieldName, fieldType);
				if (field != null) {
					objectCache[cacheIndex] = field;
					return field;
				}
				Class interfaces[] = currentClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((field = findFieldWithInterfaces(interfaces[i], fieldName, fieldType)) != null) {
							objectCache[cacheIndex] = field;
							return field;
						}
					}
				}
				// Object has been checked along with its interfaces, so the search stops here, and
				// the message names the owner, type and field.
				if (currentClass.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException").append(" in ");
					sb.append(ownerClass.getName()).append(' ');
					sb.append(fieldType.getName()).append(' ');
					sb.append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				// When a class has no superclass, the search goes on from the class stored under
				// this fixed key. The loop ends only on a match or on a class named
				// java.lang.Object.
				if ((currentClass = currentClass.getSuperclass()) == null)
					currentClass = resolveClass(278213671661624L);
			}
		}
		return (Field) cached;
	}

	public C getOwner() {
		return this.owner;
	}

	public Value getParent() {
		return this.parent;
	}

	public static void setKeyTable(String[] aKeyTable) {
		app.linkage.Value.keyTable = aKeyTable;
	}

	/**
	 * Depth-first through superinterfaces, and the first exact name and type match wins.
	 */
	private static Field findFieldWithInterfaces(Class owner, String name, Class fieldType) {
		Field field = findDeclaredField(owner, name, fieldType);
		if (field != null)
			return field;
		Class interfaces[] = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findFieldWithInterfaces(interfaces[i], name, fieldType);
				if (field != null)
					return field;
			}
		}
		return null;
	}

	/**
	 * If the slot still holds a String, the decoded name is loaded with Class.forName and cached
	 * in its place. Slots preset to a Class, such as the primitive int in initTables, are returned
	 * as is, since Class.forName cannot load primitives. A load failure keeps only the exception
	 * text and not the cause.
	 */
	private static Class resolveClass(long encoded) {
		Object cached = null;
		int cacheIndex = decodeEntry(encoded);
		cached = objectCache[cacheIndex];
		try {
			if (cached instanceof String)
				objectCache[cacheIndex] = cached = Class.forName(stringCache[cacheIndex]);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class)cached;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setValue(K value) {
		this.value = value;
	}

	/**
	 * Uses the parent's bare name, not the parent's path, so a grandparent never appears; without
	 * a parent the path is just the name.
	 */
	public String getPath() {
		String s = this.name;

		if (this.parent != null)
			s = this.parent.name + stringSite0(2018, 304391026388508L) + this.name;
		return s;
	}

	public void onLoaded() {

	}

	/**
	 * The first character of the call-site name chooses the handle kind. Two characters give a
	 * virtual or a static method, any other character outside the four field codes gives
	 * findSpecial with the lookup class as caller, and the four field codes give instance or
	 * static getters and setters. All of them resolve the member from the trailing long key.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite unused, String s, MethodType methodType, long l) {
		char c = s.charAt(0);
		MethodHandle handle = null;
		Field field = null;
		Method m = null;
		try {
			switch (c) {
				case '\u00fa':
				case '\u00ce':
				default:
					switch (c) {
						case '\u00fa':
							m = resolveMethod(l);
							handle = lookup.findVirtual(m.getDeclaringClass(), m.getName(),
									MethodType.methodType(m.getReturnType(), m.getParameterTypes()));
							break;
						case '\u00ce':
							m = resolveMethod(l);
							handle = lookup.findStatic(m.getDeclaringClass(), m.getName(),
									MethodType.methodType(m.getReturnType(), m.getParameterTypes()));
							break;
						default:
							m = resolveMethod(l);
							Class decl = m.getDeclaringClass();
							handle = lookup.findSpecial(decl, m.getName(),
									MethodType.methodType(m.getReturnType(), m.getParameterTypes()), lookup.lookupClass());
					}
					break;
				case 'c':
				case '\u00a3':
				case '\u00ed':
				case 'i':
					field = resolveField(l);
					switch (c) {
						case 'c':
							handle = lookup.findGetter(field.getDeclaringClass(), field.getName(), field.getType());
							break;
						case '\u00a3':
							handle = lookup.findSetter(field.getDeclaringClass(), field.getName(), field.getType());
							break;
						case '\u00ed':
							handle = lookup.findStaticGetter(field.getDeclaringClass(), field.getName(),
									field.getType());
							break;
						case 'i':
							handle = lookup.findStaticSetter(field.getDeclaringClass(), field.getName(),
									field.getType());
							break;
					}
			}
			// The call site passes the long key as its last argument, so an ignored long is
			// appended. For a site type (String,long), parameterCount 2 drops a long at index 1.
			handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// Any lookup failure is reported with the exception class, the member if it was
			// resolved, and the original text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			sb.append(field != null ? field.toString() : (m != null ? m.toString() : " null ")).append(" : ");
			sb.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		return handle;
	}

	/**
	 * Runs on the first call through a site built by bootstrapCallSite, with every argument
	 * collected into args and the key last.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String s, MethodType methodType, Object[] args) {
		try {
			MethodHandle linked = resolveHandle(lookup, callSite, s, methodType, ((Long)args[args.length - 1]).longValue());
			// Later calls go straight to the resolved handle, cast to the site's exact type, and
			// no longer reach this method.
			callSite.setTarget(MethodHandles.explicitCastArguments(linked, methodType));
			// This first call still needs a result, so the collected arguments are spread back
			// onto the resolved handle.
			Object result = linked.asSpreader(Object[].class, args.length).invoke(args);
			return result;
		} catch (Throwable ex) {
			// Rethrows any throwable unchanged, checked ones included, without wrapping.
			throw rethrow(ex);
		}
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String s, MethodType methodType) {
		MutableCallSite cs = new MutableCallSite(methodType);
		try {
			// The first four invoker parameters are bound here, and the remaining site arguments
			// are gathered into one Object[] of parameterCount elements.
			MethodHandle mh = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, cs, s, methodType);
			cs.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), e);
		}
		return cs;
	}

	// Decodes the table entry selected by the key in place and returns its index.
	private static int decodeEntry(long l) {
		// The top 18 bits give the slot, so only keys whose value shifted right by 46 is 0 to 4
		// fit the five-slot arrays. A slot already decoded, or holding a non-String, returns at
		// once without touching the arrays.
		int index = (int)(l >>> 46);
		if (stringCache[index] != null)
			return index;
		Object cache = objectCache[index];
		if (!(cache instanceof String))
			return index;

		// The 6 bits from bit 42 pick an offset through the fixed mapping below.
		int ord = (int)(l >>> 42 & 63L);

		switch (ord) {
			case 0:
				ord = 21;
				break;
			case 1:
				ord = 24;
				break;
			case 2:
				ord = 19;
				break;
			case 3:
				ord = 55;
				break;
			case 4:
				ord = 50;
				break;
			case 5:
				ord = 62;
				break;
			case 6:
				ord = 10;
				break;
			case 7:
				ord = 38;
				break;
			case 8:
				ord = 27;
				break;
			case 9:
				ord = 5;
				break;
			case 10:
				ord = 37;
				break;
			case 11:
				ord = 33;
				break;
			case 12:
				ord = 14;
				break;
			case 13:
				ord = 17;
				break;
			case 14:
				ord = 20;
				break;
			case 15:
				ord = 8;
				break;
			case 16:
				ord = 36;
				break;
			case 17:
				ord = 15;
				break;
			case 18:
				ord = 11;
				break;
			case 19:
				ord = 48;
				break;
			case 20:
				ord = 42;
				break;
			case 21:
				ord = 13;
				break;
			case 22:
				ord = 18;
				break;
			case 23:
				ord = 1;
				break;
			case 24:
				ord = 40;
				break;
			case 25:
				ord = 25;
				break;
			case 26:
				ord = 63;
				break;
			case 27:
				ord = 43;
				break;
			case 28:
				ord = 44;
				break;
			case 29:
				ord = 22;
				break;
			case 30:
				ord = 49;
				break;
			case 31:
				ord = 45;
				break;
			case 32:
				ord = 34;
				break;
			case 33:
				ord = 41;
				break;
			case 34:
				ord = 52;
				break;
			case 35:
				ord = 59;
				break;
			case 36:
				ord = 57;
				break;
			case 37:
				ord = 6;
				break;
			case 38:
				ord = 51;
				break;
			case 39:
				ord = 35;
				break;
			case 40:
				ord = 30;
				break;
			case 41:
				ord = 32;
				break;
			case 42:
				ord = 26;
				break;
			case 43:
				ord = 7;
				break;
			case 44:
				ord = 2;
				break;
			case 45:
				ord = 53;
				break;
			case 46:
				ord = 29;
				break;
			case 47:
				ord = 58;
				break;
			case 48:
				ord = 54;
				break;
			case 49:
				ord = 61;
				break;
			case 50:
				ord = 12;
				break;
			case 51:
				ord = 4;
				break;
			case 52:
				ord = 31;
				break;
			case 53:
				ord = 9;
				break;
			case 54:
				ord = 3;
				break;
			case 55:
				ord = 0;
				break;
			case 56:
				ord = 47;
				break;
			case 57:
				ord = 23;
				break;
			case 58:
				ord = 60;
				break;
			case 59:
				ord = 16;
				break;
			case 60:
				ord = 46;
				break;
			case 61:
				ord = 56;
				break;
			case 62:
				ord = 28;
				break;
			default:
				ord = 39;
		}

		// Each of six 7-bit groups, taken from bit 35 down to bit 0, minus the offset, wrapped
		// into 0 to 127, becomes one key value. A group of 5 with offset 9 gives 5 - 9 + 128 =
		// 124.
		int i = ord;
		final int key[] = new int[6];
		for (int k = 0; k < 6; k++) {
			key[k] = ((((int)(l >>> 7 * (5 - k) & 127L)) - i));
			if (key[k] < 0)
				key[k] += 128;
		}

		// Characters are XORed with the key values in turn. A key value of 0 stops the loop,
		// leaving the rest of the string unchanged.
		char[] chars = ((String)cache).toCharArray();
		for (int m = 0; m < chars.length; m++) {
			int ch = key[m % key.length];
			if (ch != 0)
				chars[m] ^= ch;
			else
				break;
		}
		// Only stringCache is written; objectCache keeps its String until a resolver replaces it
		// with a Class, Field or Method.
		stringCache[index] = new String(chars);
		return index;
	}

	/**
	 * Depth-first through superinterfaces, mirroring findFieldWithInterfaces for methods.
	 */
	private static Method findMethodWithInterfaces(Class owner, String name, Class returnType, int paramCount, Class paramTypes[]) {
		Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
		if (method != null)
			return method;
		Class interfaces[] = owner.getInterfaces();
		if (interfaces != null)
			for (int k = 0; k < interfaces.length; k++) {
				method = findMethodWithInterfaces(interfaces[k], name, returnType, paramCount, paramTypes);
				if (method != null)
					return method;
			}

		return null;
	}

	/**
	 * Return and parameter types must be identical Class objects, so subtypes and boxed forms
	 * never match.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class paramTypes[]) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class params[] = method.getParameterTypes();
				if (params.length == paramCount) {
					boolean flag = true;
					for (int j = 0; j < paramCount; j++)
						if (params[j] != paramTypes[j]) {
							flag = false;
							break;
						}

					if (flag) {
						return method;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The field type must be the identical Class, so a subtype does not match.
	 */
	private static Field findDeclaredField(Class owner, String name, Class fieldType) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == fieldType)
				return field;
		}
		return null;
	}

	public Object getTarget() {
		return this.target;
	}

	public void setParent(Value parent) {
		this.parent = parent;
	}

	protected void setOwner(C owner) {
		this.owner = owner;
	}

	public abstract void applyText(String text);

	public abstract void applyValue(K value);

	/**
	 * The path property must be present, since JsonObject.get returns null for an absent member
	 * and getAsString would then throw. A path match is case-insensitive. Only when the value
	 * property is present is the text applied, followed by onLoaded, and true returned.
	 */
	public boolean loadFromJson(JsonObject json) {
		if (json.get(stringSite1(2021, 304391026388508L)).getAsString().equalsIgnoreCase(this.getPath())) {
			if (json.has(stringSite2(2022, 304391026388508L))) {
				String text = json.get(stringSite3(2023, 304391026388508L)).getAsString();
				this.applyText(text);
				this.onLoaded();
				return true;
			}
		}
		return false;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Pushes the stored field rather than computeValue through applyValue.
	 */
	public void reapply() {
		this.applyValue(this.getValue());
	}

	/**
	 * The decoded string holds the class key and the method name, then type keys that each end
	 * with char 8. The last type key is the return type and the others are the parameters.
	 */
	private static Method resolveMethod(long l) {
		int cacheIndex = decodeEntry(l);
		Object cached = objectCache[cacheIndex];
		if (cached instanceof String) {
			String encodedInfo = stringCache[cacheIndex];
			int delimiterIndex = encodedInfo.indexOf('\b');
			Class ownerClass = resolveClass(Long.parseLong(encodedInfo.substring(0, delimiterIndex), 36));
			int nameEnd = encodedInfo.indexOf('\b', delimiterIndex + 1);
			String methodName = encodedInfo.substring(delimiterIndex + 1, nameEnd);
			int classCount = -1;
			int position = nameEnd;
			// Counts the delimiters after the name. For two type keys, each ending in char 8,
			// classCount becomes 2, which gives one parameter and a return type. With no type keys
			// classCount is 0, and the array below gets size -1 and throws.
			do {
				classCount++;
				position++;
			} while ((position = encodedInfo.indexOf('\b', position)) > -1);
			Class params[] = new Class[classCount - 1];
			Class returnType = null;
			position = nameEnd + 1;
			for (int k = 0; k < classCount; k++) {
				int nextDelim = encodedInfo.indexOf('\b', position);
				returnType = resolveClass(Long.parseLong(encodedInfo.substring(position, nextDelim), 36));
				if (k < params.length)
					params[k] = returnType;
				position = nextDelim + 1;
			}

			// First pass: declared methods along the superclass chain.
			Class currentClass = ownerClass;
			while (true) {
				Method method = findDeclaredMethod(currentClass, methodName, returnType, params.length, params);
				if (method != null) {
					objectCache[cacheIndex] = method;
					return method;
				}
				if (currentClass.getName().equals("java.lang.Object"))
					break;
				if ((currentClass = currentClass.getSuperclass()) == null) {
					currentClass = resolveClass(278213671661624L);
				}
			}

			// Second pass: interfaces of each class along the same chain, searched depth-first.
			currentClass = ownerClass;
			while (true) {
				Class interfaces[];
				if ((interfaces = currentClass.getInterfaces()) != null) {
					for (int k = 0; k < interfaces.length; k++) {
						Method method = findMethodWithInterfaces(interfaces[k], methodName, returnType, params.length, params);
						if (method != null) {
							objectCache[cacheIndex] = method;
							return method;
						}
					}
				}
				if (currentClass.getName().equals("java.lang.Object"))
					break;
				if ((currentClass = currentClass.getSuperclass()) == null)
					currentClass = resolveClass(278213671661624L);
			}

			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException").append(" in ");
			sb.append(ownerClass.getName()).append(' ');
			sb.append(returnType.getName()).append(' ');
			sb.append(methodName).append('(');
			for (int j = 0; j < params.length; j++) {
				sb.append(params[j].getName());
				if (j + 1 < params.length)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) cached;
	}

	/**
	 * computeValue is called twice, once for the null check and once for the text, so any work it
	 * does runs twice; a null result leaves out the value property.
	 */
	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty(stringSite4(2019, 304391026388508L), this.getPath());
		if (this.computeValue() != null) {
			json.addProperty(stringSite5(2020, 304391026388508L), this.computeValue().toString());
		}
		return json;
	}

	public abstract K computeValue();

	public boolean isEnabled() {
		return this.enabled;
	}

	public static String[] getKeyTable() {
		return app.linkage.Value.keyTable;
	}

	public K getValue() {
		return this.value;
	}

	/**
	 * Saves the whole client state, not just this value.
	 */
	public void persist() {
		ClientCore.instance.save();
	}

	/**
	 * Slot 1 has both a Class and a string, so decodeEntry skips it and resolveClass returns the
	 * primitive int without calling Class.forName.
	 */
	private static void initTables() {
		objectCache[0] = "";
		objectCache[1] = Integer.TYPE;
		stringCache[1] = "java/lang/Integer";
		objectCache[2] = "";
		objectCache[3] = "";
		objectCache[4] = "";
	}

	/**
	 * The generic cast is erased, so any throwable, checked ones included, passes out unwrapped;
	 * the return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * On first use, links a call site through bootstrapHandle0 and stores it, or the LinkageError,
	 * in cell 0; later calls reuse that cell. A stored error is thrown again on every call. The
	 * other string-site methods follow the same steps with cells 3 to 7.
	 */
	private static String stringSite0(int index, long key) {
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(0, LinkageCell.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Looks up a static method of this class with the standard bootstrap signature and caches it
	 * in cell 1. A reflective failure is cached as the LinkageError built by failure.
	 */
	private static MethodHandle bootstrapHandle0() {
		LinkageCell linked = LinkageCell.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Value.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same as bootstrapHandle0 but with the invoker signature, cached in cell 2; bootstrapCallSite
	 * binds its first four arguments.
	 */
	private static MethodHandle bootstrapHandle1() {
		LinkageCell linked = LinkageCell.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(Value.class, "", invokerType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokerType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static String stringSite1(int index, long key) {
		LinkageCell linked = LinkageCell.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(3, LinkageCell.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String stringSite2(int index, long key) {
		LinkageCell linked = LinkageCell.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(4, LinkageCell.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String stringSite3(int index, long key) {
		LinkageCell linked = LinkageCell.cells.get(5);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(5, LinkageCell.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String stringSite4(int index, long key) {
		LinkageCell linked = LinkageCell.cells.get(6);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(6, LinkageCell.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String stringSite5(int index, long key) {
		LinkageCell linked = LinkageCell.cells.get(7);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(7, LinkageCell.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Holds either a linked result or the LinkageError from linking it, written once per slot of
	 * the shared cells array.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells;

		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null means the first writer wins; the returned cell is whatever won,
		 * which may not be the one built here.
		 */
		static LinkageCell keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}

		/**
		 * Throws the stored error, the same instance on every call, instead of returning.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments are the lookup, the name and the expected type; the result must be a CallSite
		 * whose target type equals arguments[2]. Errors pass through, and any other throwable
		 * becomes a BootstrapMethodError.
		 */
		static Object link(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires at least two bootstrap parameters with a Lookup first. The result is converted
		 * through an identity handle of the class in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the matching error
		 * subclass is built, defaulting to IncompatibleClassChangeError, with the original cause,
		 * or the exception itself, attached.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

		static {
			// One slot per lazily linked item: cells 0 and 3 to 7 for string sites, 1 and 2 for
			// bootstrap handles.
			cells = new AtomicReferenceArray<LinkageCell>(8);
		}
	}
	private static String keyTable[];
	/**
	 * Parallel to stringCache: a slot holds a String until a resolver replaces it with a Class,
	 * Field or Method.
	 */
	private static final Object objectCache[] = new Object[5];
	private static final String stringCache[] = new String[5];
	static {
		// The cache arrays are initialized above, before this block runs, so initTables can fill
		// them before any key is decoded.
		initTables();
		if (getKeyTable() == null)
			setKeyTable(new String[5]);
	}
}
