/*
 * Renders a small HUD box that shows a timer string, taking its color and background alpha from
 * the keystrokes overlay, and holds a reflective linkage layer that turns long member keys into
 * method handles. bootstrapCallSite builds a mutable call site whose first target is
 * bootstrapLink; on the first call, bootstrapLink resolves the member named by the trailing long
 * key, points the site at it and invokes it. decodeName turns encoded entries of resolvedCache
 * into text in stringCache, and resolveClass, resolveField and resolveMethod then replace the
 * entry with the Class, Field or Method they find. CallSiteLinkage keeps lazily made handles and
 * call sites in three atomic cells.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TooltipBox extends HudPanel {
	// encoded names, or the classes and members already resolved from them
	private static final Object[] resolvedCache = new Object[5];
	// decoded names, filled on first use
	private static final String[] stringCache = new String[5];

	static {
		// The caches must be seeded before any key is resolved, so this runs during class
		// initialization.
		initCaches();
	}

	public TooltipBox() {
		// The size is fixed at 62 by 16; render also resets the height to 16 on every frame.
		super(Strings.get( 2609 ), 62.0, 16.0);
	}

	/**
	 * Runs on the first call through a site built by bootstrapCallSite; args holds that call's own
	 * arguments, and its last element is the long member key. After the site is pointed at the
	 * member, later calls skip this method. The first call is finished by spreading args into the
	 * resolved handle, and any throwable passes out unchanged through rethrow.
	 */
	private static java.lang.Object bootstrapLink(
			java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String name,
			java.lang.invoke.MethodType typ, java.lang.Object[] args) {
		try {
			MethodHandle handle = resolveHandle(lookup, site, name, typ, ((Long) args[args.length - 1]).longValue());
			// setTarget needs the exact site type, so explicitCastArguments adapts the resolved
			// handle to it first.
			site.setTarget(MethodHandles.explicitCastArguments(handle, typ));
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static java.lang.invoke.MethodHandle resolveHandle(
			java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String name,
			java.lang.invoke.MethodType typ, long nameKey) {
		java.lang.reflect.Field field = null;
		java.lang.reflect.Method method = null;

		// the first character selects the kind of handle to look up
		char type = name.charAt(0);

		String memberName;

		try {
			java.lang.invoke.MethodHandle handle;
			if (type != 'Y' && type != 'k' && type != 'u' && type != 'B') {
				method = resolveMethod(nameKey);
				Class caller = (method).getDeclaringClass();
				memberName = (method).getName();
				java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType((method).getReturnType(),
						(method).getParameterTypes());
				if (type == '\u00b5') {
					handle = lookup.findVirtual(caller, memberName, methodType);
				} else if (type == '\u00fa') {
					handle = lookup.findStatic(caller, memberName, methodType);
				} else {
					handle = lookup.findSpecial(caller, memberName, methodType, lookup.lookupClass());
				}
			} else {
				field = resolveField(nameKey);
				Class owner = (field).getDeclaringClass();
				memberName = (field).getName();
				Class fieldType = (field).getType();
				if (type == 'Y') {
					handle = lookup.findGetter(owner, memberName, fieldType);
				} else if (type == 'k') {
					handle = lookup.findSetter(owner, memberName, fieldType);
				} else if (type == 'u') {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			}

			// The site type has the long key as its last parameter, which the member does not
			// take. dropArguments adds an ignored long at that position, so a virtual (Obj)int
			// handle becomes (Obj, long)int.
			handle = java.lang.invoke.MethodHandles.dropArguments(handle, typ.parameterCount() - 1,
					new Class[] { Long.TYPE });
			return handle;
		} catch (Exception e) {
			// The message names the field or method when one was found before the failure, and
			// otherwise " null ".
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Binds lookup, site, name and type in front of the bootstrap handle and collects all call
	 * arguments into an Object array. explicitCastArguments then fits that Object-returning handle
	 * to the site type.
	 */
	private static java.lang.invoke.CallSite bootstrapCallSite(
			java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name,
			java.lang.invoke.MethodType typ) {
		java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(typ);

		try {
			site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(java.lang.invoke.MethodHandles
					.insertArguments(bootstrapHandle().asCollector(Object[].class, typ.parameterCount()), 0,
							new java.lang.Object[] { lookup, site, name, typ }),
					typ));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(typ.toString()).toString(), e);
		}
	}

	/**
	 * Checks only the methods declared on cls itself. Name, return type and every parameter type
	 * must match exactly, and the first match in getDeclaredMethods order is returned, or null if
	 * none matches. paramList must have at least paramSize entries.
	 */
	private static java.lang.reflect.Method findMethodIn(
			Class cls, java.lang.String name,
			Class retCls, int paramSize, Class[] paramList) {
		java.lang.reflect.Method[] methods = cls.getDeclaredMethods();
		int i = 0;

		for (int count = methods.length; i < count; ++i) {
			java.lang.reflect.Method candidate = methods[i];
			if (candidate.getName().equals(name) && candidate.getReturnType() == retCls) {
				Class[] params = candidate.getParameterTypes();
				if (params.length == paramSize) {
					boolean matches;
					// Leaving the labeled block early keeps matches false.
					paramCheck: {
						for (int j = 0; j < paramSize; ++j) {
							if (params[j] != paramList[j]) {
								matches = false;
								break paramCheck;
							}
						}

						matches = true;
					}

					if (matches) {
						return candidate;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Checks only the fields declared on cls itself and needs an exact name and type match;
	 * returns null when none matches.
	 */
	private static java.lang.reflect.Field findFieldIn(Class cls, java.lang.String name, Class retCls) {
		java.lang.reflect.Field[] fields = cls.getDeclaredFields();
		int i = 0;

		for (int count = fields.length; i < count; ++i) {
			java.lang.reflect.Field candidate = fields[i];
			if (candidate.getName().equals(name) && candidate.getType() == retCls) {
				return candidate;
			}
		}

		return null;
	}

	// decodes the cached name for the key in place and returns its cache index
	private static int decodeName(long nameKey) {
		// The top 18 bits of the key give the cache index. An entry already decoded, or already
		// replaced by a resolved object, is returned as it is, so each index is decoded at most
		// once.
		int src = (int) (nameKey >>> 46);
		if (stringCache[src] != null || !(resolvedCache[src] instanceof String)) {
			return src;
		} else {
			int offset;
			// Bits 42 to 47 select one of 64 offsets from this table. Changing an entry changes
			// every name decoded through it.
			switch ((int) (nameKey >>> 42 & 63L)) {
			case 0:
				offset = 58;
				break;
			case 1:
				offset = 44;
				break;
			case 2:
				offset = 3;
				break;
			case 3:
				offset = 28;
				break;
			case 4:
				offset = 4;
				break;
			case 5:
				offset = 0;
				break;
			case 6:
				offset = 41;
				break;
			case 7:
				offset = 26;
				break;
			case 8:
				offset = 17;
				break;
			case 9:
				offset = 35;
				break;
			case 10:
				offset = 56;
				break;
			case 11:
				offset = 55;
				break;
			case 12:
				offset = 54;
				break;
			case 13:
				offset = 6;
				break;
			case 14:
				offset = 52;
				break;
			case 15:
				offset = 33;
				break;
			case 16:
				offset = 57;
				break;
			case 17:
				offset = 20;
				break;
			case 18:
				offset = 51;
				break;
			case 19:
				offset = 37;
				break;
			case 20:
				offset = 34;
				break;
			case 21:
				offset = 32;
				break;
			case 22:
				offset = 30;
				break;
			case 23:
				offset = 50;
				break;
			case 24:
				offset = 7;
				break;
			case 25:
				offset = 38;
				break;
			case 26:
				offset = 45;
				break;
			case 27:
				offset = 9;
				break;
			case 28:
				offset = 63;
				break;
			case 29:
				offset = 25;
				break;
			case 30:
				offset = 12;
				break;
			case 31:
				offset = 42;
				break;
			case 32:
				offset = 60;
				break;
			case 33:
				offset = 47;
				break;
			case 34:
				offset = 53;
				break;
			case 35:
				offset = 27;
				break;
			case 36:
				offset = 39;
				break;
			case 37:
				offset = 13;
				break;
			case 38:
				offset = 62;
				break;
			case 39:
				offset = 36;
				break;
			case 40:
				offset = 29;
				break;
			case 41:
				offset = 49;
				break;
			case 42:
				offset = 24;
				break;
			case 43:
				offset = 23;
				break;
			case 44:
				offset = 31;
				break;
			case 45:
				offset = 22;
				break;
			case 46:
				offset = 1;
				break;
			case 47:
				offset = 11;
				break;
			case 48:
				offset = 14;
				break;
			case 49:
				offset = 8;
				break;
			case 50:
				offset = 2;
				break;
			case 51:
				offset = 40;
				break;
			case 52:
				offset = 21;
				break;
			case 53:
				offset = 18;
				break;
			case 54:
				offset = 5;
				break;
			case 55:
				offset = 19;
				break;
			case 56:
				offset = 46;
				break;
			case 57:
				offset = 43;
				break;
			case 58:
				offset = 61;
				break;
			case 59:
				offset = 59;
				break;
			case 60:
				offset = 10;
				break;
			case 61:
				offset = 16;
				break;
			case 62:
				offset = 48;
				break;
			default:
				offset = 15;
			}

			// The low 42 bits hold six 7-bit values, highest first. Each value has the offset
			// subtracted modulo 128, e.g. a value of 5 with offset 58 gives 5 - 58 + 128 = 75.
			int[] keys = new int[6];

			for (int i = 0; i < keys.length; ++i) {
				int val = (int) (nameKey >>> 7 * (5 - i) & 127L);
				keys[i] = (val -= offset) < 0 ? val + 128 : val;
			}

			char[] temp = ((String) resolvedCache[src]).toCharArray();

			// Characters are XORed with the six keys in turn, cycling back to the first after the
			// sixth. A zero key stops the loop and leaves that character and all later ones
			// unchanged.
			for (int i = 0; i < temp.length; ++i) {
				int key = keys[i % keys.length];
				if (key == 0) {
					break;
				}

				temp[i] = (char) (temp[i] ^ key);
			}

			// The encoded string stays in resolvedCache until a resolver replaces it with the
			// object it finds.
			stringCache[src] = new String(temp);

			return src;
		}
	}

	/**
	 * While the entry is still a string, the class is loaded by its decoded name and stored in
	 * place, so later calls return the cached Class. A load failure becomes a RuntimeException
	 * that carries only the message text.
	 */
	private static Class resolveClass(long nameKey) {
		int index = decodeName(nameKey);
		Object result = resolvedCache[index];
		Class cls;

		try {
			if (result instanceof String) {
				cls = Class.forName(stringCache[index]);
				resolvedCache[index] = cls;
				return cls;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		cls = (Class) result;
		return cls;
	}

	/**
	 * Searches depth-first: first the class itself, then each superinterface in turn, recursing
	 * into their interfaces; the first match wins.
	 */
	private static java.lang.reflect.Field findFieldInInterfaces(
			Class cls, java.lang.String name, Class retCls) {
		java.lang.reflect.Field found = findFieldIn(cls, name, retCls);
		if (found != null) {
			return found;
		} else {
			Class[] interfaces = cls.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					found = findFieldInInterfaces(interfaces[i], name, retCls);
					if (found != null) {
						break;
					}
				}
			}

			return found;
		}
	}

	/**
	 * Uses the same depth-first order as the field search: the class itself first, then each
	 * superinterface recursively.
	 */
	private static java.lang.reflect.Method findMethodInInterfaces(
			Class cls, java.lang.String name, Class retCls,
			int paramSize, Class[] paramList) {
		java.lang.reflect.Method found = findMethodIn(cls, name, retCls, paramSize, paramList);
		if (found != null) {
			return found;
		} else {
			Class[] interfaces = cls.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					found = findMethodInInterfaces(interfaces[i], name, retCls, paramSize, paramList);
					if (found != null) {
						break;
					}
				}
			}

			return found;
		}
	}

	/**
	 * The decoded text has three parts split by char 8: a base-36 class key, the field name and a
	 * base-36 type key, and both keys go back through resolveClass. The search walks from owner up
	 * the superclass chain. At each level it checks the declared fields, then the interfaces, and
	 * caches the first match in place of the string.
	 */
	private static java.lang.reflect.Field resolveField(long nameKey) {
		int index = decodeName(nameKey);
		Object mloc = resolvedCache[index];
		if (mloc instanceof String) {
			String rstring = stringCache[index];
			int separator = rstring.indexOf(8);
			Class owner = resolveClass(Long.parseLong(rstring.substring(0, separator), 36));
			int start = separator + 1;
			int end = rstring.indexOf(8, start);
			String fieldName = rstring.substring(start, end);
			start = end + 1;
			Class typ = resolveClass(Long.parseLong(rstring.substring(start), 36));
			Class look = owner;

			while (true) {
				java.lang.reflect.Field field = findFieldIn(look, fieldName, typ);
				if (field != null) {
					resolvedCache[index] = field;
					return field;
				}

				Class[] classes = look.getInterfaces();
				if (classes != null) {
					for (int i = 0; i < classes.length; ++i) {
						field = findFieldInInterfaces(classes[i], fieldName, typ);
						if (field != null) {
							resolvedCache[index] = field;
							return field;
						}
					}
				}

				// The walk ends once java.lang.Object has been checked. If getSuperclass returns
				// null earlier, the walk continues from the class resolved from the fixed key.
				if (look.getName().equals("java.lang.Object")) {
					break;
				}

				look = look.getSuperclass();
				if (look == null) {
					look = resolveClass(215996395032462L);
				}
			}

			// Reached only if no level of the chain matched; the entry then stays encoded.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
					.append(typ.getName()).append(' ').append(fieldName);
			throw new RuntimeException(buffer.toString());
		}

		return (java.lang.reflect.Field) mloc;
	}

	/**
	 * The decoded text is a class key, the method name, then type keys that each end with char 8.
	 * The last type key is the return type, and all the keys before it are parameters. For
	 * "C\bname\bA\bR\b" the count is 2, giving one parameter A and return type R.
	 */
	private static java.lang.reflect.Method resolveMethod(long nameKey) {
		int index = decodeName(nameKey);
		Object mloc = resolvedCache[index];
		if (mloc instanceof String) {
			String rstring = stringCache[index];
			int separator = rstring.indexOf(8);
			Class owner = resolveClass(Long.parseLong(rstring.substring(0, separator), 36));
			int start = separator + 1;
			int nameEnd = rstring.indexOf(8, start);
			String methodName = rstring.substring(start, nameEnd);
			// count the type keys after the name; the last one is the return type
			int typeCount = -1;
			int pos = nameEnd;

			do {
				++typeCount;
				++pos;
			} while ((pos = rstring.indexOf(8, pos)) > -1);

			Class[] paramTypes = new Class[typeCount - 1];
			Class returnType = null;
			int typeStart = nameEnd + 1;

			// Each type key is resolved in order and overwrites returnType, so after the loop
			// returnType holds the last key while the earlier keys fill paramTypes.
			for (int i = 0; i < typeCount; ++i) {
				int typeEnd = rstring.indexOf(8, typeStart);
				returnType = resolveClass(Long.parseLong(rstring.substring(typeStart, typeEnd), 36));
				if (i < paramTypes.length) {
					paramTypes[i] = returnType;
				}

				typeStart = typeEnd + 1;
			}

			// The first pass checks only the declared methods up the superclass chain, so a class
			// method wins over an interface method anywhere in the hierarchy.
			Class look = owner;

			while (true) {
				java.lang.reflect.Method meth = findMethodIn(look, methodName, returnType, paramTypes.length, paramTypes);
				if (meth != null) {
					resolvedCache[index] = meth;
					return meth;
				}

				if (look.getName().equals("java.lang.Object")) {
					break;
				}

				look = look.getSuperclass();
				if (look == null) {
					look = resolveClass(215996395032462L);
				}
			}

			// The second pass walks the same chain again and searches the interfaces at each
			// level.
			look = owner;

			while (true) {
				Class[] ifaceList = look.getInterfaces();
				if (ifaceList != null) {
					for (int i = 0; i < ifaceList.length; ++i) {
						java.lang.reflect.Method meth = findMethodInInterfaces(ifaceList[i], methodName, returnType,
								paramTypes.length, paramTypes);
						if (meth != null) {
							resolvedCache[index] = meth;
							return meth;
						}
					}
				}

				if (look.getName().equals("java.lang.Object")) {
					break;
				}

				look = look.getSuperclass();
				if (look == null) {
					look = resolveClass(215996395032462L);
				}
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(methodName).append('(');
			int i = 0;

			for (int count = paramTypes.length; i < count; ++i) {
				buffer.append(paramTypes[i].getName());
				if (i + 1 < count) {
					buffer.append(", ");
				}
			}

			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}

		return (java.lang.reflect.Method) mloc;
	}

	/**
	 * Index 1 starts as a resolved Class with its text already set, so decodeName skips it and
	 * resolveClass returns it without loading anything.
	 */
	private static void initCaches() {
		Object[] cache = resolvedCache;
		cache[0] = ":'0";
		cache[1] = Integer.TYPE;
		stringCache[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * The generic cast lets checked throwables escape without being declared. It never returns
	 * normally; the return type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Cell 0 keeps the first lookup result or failure. get throws a stored failure again on every
	 * call, so a failed lookup is never retried.
	 */
	private static final java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0,
						MethodHandles.lookup().findStatic(TooltipBox.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) linked.get();
	}

	/**
	 * Must match the parameters and return type of bootstrapLink.
	 */
	private static final java.lang.invoke.MethodType bootstrapType() {
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return java.lang.invoke.MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Cell 1 holds a call site made by the call-site bootstrap with type (int, long)String.
	 * invokeExact needs those exact types, so the arguments stay int and long and the result is
	 * cast to String.
	 */
	private static String linkedString(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, CallSiteLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(),
						"", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 2 caches the handle in the same way as cell 0, storing the first success or failure.
	 */
	private static MethodHandle callSiteBootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2,
						MethodHandles.lookup().findStatic(TooltipBox.class, "", callSiteBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType callSiteBootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Does nothing unless the HUD manager lists a KeystrokesOverlay panel; the first one found
	 * supplies the text color and background alpha.
	 */
	@Override
	public void render(boolean isInv) {
		KeystrokesOverlay overlay = null;

		for (BaseView e : ClientCore.instance.getHudManager().getPanels()) {
			if (e instanceof KeystrokesOverlay) {
				overlay = (KeystrokesOverlay) e;
				break;
			}
		}
		if (overlay == null) {
			return;
		}

		Color color = overlay.getDisplayColor();

		// Every path after this point reaches the matching pop, so the matrix stack stays
		// balanced.
		GL11.glPushMatrix();

		RenderUtil.drawRect(getX(), getY(), getX() + getWidth(),
				getY() + getHeight(),
				new Color(0, 0, 0,
						overlay.getBackgroundAlpha()));

		// The client timer value is followed by a string fetched through the linked call site.
		String text = Client.getTimer() + linkedString( 2610, 337804746778547L);

		double textHeight = getFont().getStringHeight(text);

		if (!ClickGui.keyboardEnabled) {
			RenderUtil.drawRect(0D, 0D, 0D, 0D, color);
		}

		// Vertically centered: the middle of the box minus half the text height, e.g. y 100,
		// height 16 and text height 8 give 104.
		getFont().drawCenteredString(text, getX() + getWidth() / 2.0, getY() + getHeight() / 2.0 - textHeight / 2, color);

		if (!ClickGui.keyboardEnabled) {
			getFont().drawString("", 0D, 0D, -1);
		}

		setHeight(16.0);

		GL11.glPopMatrix();

		// The parent renders after the matrix is popped.
		super.render(isInv);
	}

	// lazily linked method handles and call sites, one cell each
	private static final class CallSiteLinkage {
		/**
		 * Index 0 is used by bootstrapHandle, index 1 by linkedString and index 2 by
		 * callSiteBootstrapHandle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
		final java.lang.Object value;
		final LinkageError error;

		CallSiteLinkage(java.lang.Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only fills an empty cell, so when callers race, the first stored result
		 * wins and every caller gets that same cell back.
		 */
		static CallSiteLinkage keep(int site, java.lang.Object value, LinkageError error) {
			cells.compareAndSet(site, (CallSiteLinkage) null, new CallSiteLinkage(value, error));
			return (CallSiteLinkage) cells.get(site);
		}

		/**
		 * A stored error is thrown again on each call instead of returning a value.
		 */
		java.lang.Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Invokes the bootstrap, then requires a CallSite whose target type equals arguments[2].
		 * Errors pass through unchanged, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
			java.lang.Object made;
			try {
				made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}

			return made;
		}

		/**
		 * Requires a bootstrap that takes at least two parameters with a Lookup first. It then
		 * passes the bootstrap's result through identity on arguments[2], which casts the result
		 * to that class.
		 */
		static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError, using the cause directly when
		 * it already is one. Later instanceof checks override earlier ones, and the cause is set
		 * to the original cause or, if there is none, to the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}

			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}

			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}

			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}

			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as the outer class's rethrow; callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
