/*
 * Keeps a module entry's label in step with keyboard and panel state, and carries a linkage layer
 * that resolves members at run time. accept shows the module's description or its name depending
 * on whether Tab is held, colours the label by ready and availability state, then copies readiness
 * from the parent panel. The linkage side maps a packed long slot to a cache index and spec text.
 * It resolves classes, fields and methods from that spec into the shared cacheValues array and
 * turns them into method handles behind mutable call sites. CallLinkage stores bootstrap handles
 * and call sites once per cell, failures included.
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

import org.lwjgl.input.Keyboard;

class SneakListener implements Callback2 {

	final Module module;
	final ClickGui clickGui;
	final EditorView owner;
	/**
	 * Per-slot cache: a slot holds a String placeholder until a resolver replaces it with the
	 * Class, Field or Method it found, and later lookups return that object directly.
	 */
	private static final Object[] cacheValues = new Object[4];
	/**
	 * Spec text for each slot, filled by decodeIndex; a non-null entry makes decodeIndex return at
	 * once, so each slot is decoded at most once.
	 */
	private static final String[] cacheNames = new String[4];

	static {
		// The tables must be seeded before any resolver runs, because decodeIndex reads them.
		initTables();
	}
	
	SneakListener(EditorView owner, Module module, ClickGui clickGui) {
		this.owner = owner;
		this.module = module;
		this.clickGui = clickGui;
	}

	/**
	 * Spec layout: owner class slot in base 36, char 8, field name, char 8, then the field type
	 * slot in base 36 running to the end. The search climbs the superclass chain, checking
	 * declared fields and then the interface trees at each level; a match needs the exact name and
	 * the identical type.
	 */
	private static Field resolveField(long slot) {
		int index = decodeIndex(slot);
		Object cached = cacheValues[index];
		if (cached instanceof String) {
			String spec = cacheNames[index];
			int sep = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
			sep++;
			int sep2 = spec.indexOf(8, sep);
			String member = spec.substring(sep, sep2);
			sep2++;
			Class type = resolveClass(Long.parseLong(spec.substring(sep2), 36));
			Class current = owner;
			for (;;) {
				Field f = findField(current, member, type);
				if (f != null) {
					cacheValues[index] = f;
					return f;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field inherited = findFieldIn(interfaces[i], member, type);
						if (inherited != null) {
							cacheValues[index] = inherited;
							return inherited;
						}
					}
				}
				// Reaching Object without a match ends the search with a RuntimeException naming
				// the owner, the type and the field.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ")
							.append(owner.getName()).append(' ')
							.append(type.getName()).append(' ').append(member);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				// getSuperclass returns null for interfaces, so the walk continues from the class
				// resolved from a fixed slot.
				if (current == null) {
					current = resolveClass(186383188845106L);
				}
			}
		}
		return (Field) cached;
	}

	/**
	 * Searches the interface graph depth first: the type's own declared methods, then each
	 * superinterface in declaration order. It returns the first match, or null.
	 */
	private static Method findMethodIn(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findMethod(type, name, returnType, paramCount, paramTypes);
		if (method != null)
			return method;
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method inherited = findMethodIn(interfaces[i], name, returnType, paramCount, paramTypes);
				if (inherited != null)
					return inherited;
			}
		}
		return null;
	}

	/**
	 * Uses the same depth-first interface search as findMethodIn, for fields whose name and type
	 * match exactly.
	 */
	private static Field findFieldIn(Class type, String name, Class fieldType) {
		Field field = findField(type, name, fieldType);
		if (field != null)
			return field;
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field inherited = findFieldIn(interfaces[i], name, fieldType);
				if (inherited != null)
					return inherited;
			}
		}
		return null;
	}

	/**
	 * On first use, loads the class named by the slot's spec with Class.forName and caches it; a
	 * load failure becomes a RuntimeException that carries only the exception's text. Slot 1
	 * returns boolean.class straight from the seeded cache.
	 */
	private static Class resolveClass(long slot) {
		Class result = null;
		int index = decodeIndex(slot);
		Object cached = cacheValues[index];
		try {
			if (cached instanceof String) {
				result = Class.forName(cacheNames[index]);
				cacheValues[index] = result;
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		result = (Class) cached;
		return result;
	}

	@Override
	public void accept(GuiElement event) {
		// The label text and anchor change only while the tools panel is closed.
		if (!EditorView.getTools(owner).isOpen()) {
			if (Keyboard.isKeyDown(Keyboard.KEY_TAB)) {
				// The dirty flag makes the description swap happen once per Tab press, not on
				// every call while the key stays down.
				if (!EditorView.isDirty(owner)) {
					// An empty description leaves the name showing, but dirty is still set, so
					// releasing Tab restores the name anyway.
					if (!module.getDescription().isEmpty()) {
						owner.getDisplay().getLabel().setText(module.getDescription());
						owner.getDisplay().getLabel().setAnchor(StateCodes.STATE_0);
					}
					EditorView.setDirty(owner, true);
				}
			} else {
				if (EditorView.isBaseActive(owner)) {
					if (clickGui.isForced()) {
						owner.getDisplay().getLabel().setAnchor(StateCodes.STATE_0);
					} else {
						owner.getDisplay().getLabel().setAnchor(StateCodes.STATE_1);
					}
				}
				// On release, a label still showing the description gets the module name back,
				// with anchor STATE_1.
				if (EditorView.isDirty(owner)) {
					owner.getDisplay().getLabel().setText(module.getName());
					EditorView.setDirty(owner, false);
					owner.getDisplay().getLabel().setAnchor(StateCodes.STATE_1);
				}
			}
		}
		// The colour reads ready before it is updated at the end of this method, so it reflects
		// the previous state. A ready entry takes the adjusted accent colour. Otherwise gray marks
		// a module whose flag check fails or whose required entries list is empty, and every other
		// module is white.
		if (owner.isReady()) {
			owner.getDisplay().getLabel().setColor(
					ColorUtils.adjust(owner.getDisplay().getAccentColor(), 45, 240));
		} else if (module.requiresFlag() && !testFlag(232968305271237L) || module.needsEntries() && module.getEntries().isEmpty()) {
			owner.getDisplay().getLabel().setColor(Color.GRAY);
		} else {
			owner.getDisplay().getLabel().setColor(Color.WHITE);
		}
		// While the parent is active, a forced click GUI pins ready to true; otherwise ready
		// mirrors the super panel.
		if (EditorView.isParentActive(owner)) {
			if (!clickGui.isForced()) {
				owner.setReady(EditorView.getSuperPanel(owner).isReady());
			} else {
				owner.setReady(true);
			}
		}
	}

	/**
	 * kind picks the handle. 'I', 'Û', 't' and 'D' select the instance getter, instance setter,
	 * static getter and static setter of the slot's field. Any other char means the slot names a
	 * method: 'U' binds it as virtual, 'F' as static, and any other char as special, with the
	 * lookup class as caller.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String spec, MethodType type, long slot) {
		char kind = spec.charAt(0);
		Object ref = null;
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle = null;
			if (kind != 'I' && kind != 'Û' && kind != 't' && kind != 'D') {
				method = resolveMethod(slot);
				Class declaringClass = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(
						method.getReturnType(), method.getParameterTypes());
				if (kind == 'U') {
					handle = lookup.findVirtual(declaringClass, name, methodType);
				} else if (kind == 'F') {
					handle = lookup.findStatic(declaringClass, name, methodType);
				} else {
					handle = lookup.findSpecial(declaringClass, name, methodType,
							lookup.lookupClass());
				}
			} else {
				field = resolveField(slot);
				Class declaringClass = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (kind == 'I') {
					handle = lookup.findGetter(declaringClass, name, fieldType);
				} else if (kind == 'Û') {
					handle = lookup.findSetter(declaringClass, name, fieldType);
				} else if (kind == 't') {
					handle = lookup.findStaticGetter(declaringClass, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, name, fieldType);
				}
			}
			// Adds an ignored long parameter at the call site's last position, so the member
			// handle also accepts the trailing slot argument.
			return MethodHandles.dropArguments(handle,
					type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The error message names the exception class, then the field or method if it was
			// already resolved, then the cause's text.
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName())
			.append(" : ")
			.append(field != null ? field.toString() :
			method != null ? method.toString() : " null ").append(" : ")
			.append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Runs on the site's first call. It resolves the handle from the slot in the last argument and
	 * rebinds the site, so later calls go straight to the member. It then finishes this call by
	 * spreading the collected values back into arguments.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String spec, MethodType type, Object[] values) {
		try {
			MethodHandle handle = resolveHandle(lookup, site, spec, type,
					((Long) values[values.length - 1]).longValue());
			// explicitCastArguments adapts the handle to the site's exact type, as setTarget
			// requires.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, values.length)
					.invoke(values);
		} catch (Throwable thrown) {
			// Any throwable, checked or not, reaches the caller unchanged.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Builds a site whose first target puts lookup, site, spec and type in front, collects the
	 * call's own arguments into an Object[] of parameterCount entries, and passes everything to
	 * the handle from invokeBootstrap. The whole adapter is cast to the site type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String spec, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles
					.insertArguments(
							invokeBootstrap().asCollector(Object[].class,
									type.parameterCount()), 0, lookup, site, spec,
							type), type));
		} catch (Exception e) {
			throw new RuntimeException(
					new StringBuilder().append("").append(" : ").append(spec)
							.append(" : ").append(type.toString()).toString(),
					e);
		}
		return site;
	}

	/**
	 * Checks only the declared fields of this one type; the name must match and the type must be
	 * the identical Class.
	 */
	private static Field findField(Class type, String name, Class fieldType) {
		Field[] allFields;
		for (Field field : allFields = type.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == fieldType)
				return field;
		}
		return null;
	}

	/**
	 * Slot 1 gets both a resolved value and a name, so decodeIndex skips it; the other slots start
	 * as String placeholders.
	 */
	private static void initTables() {
		cacheValues[0] = "";
		cacheValues[1] = boolean.class;
		cacheNames[1] = "java/lang/Boolean";
		cacheValues[2] = "";
		cacheValues[3] = "";
	}

	/**
	 * The bits from 46 up give the index, which must be below 4. The six bits from 42 select a
	 * shift from the switch. Six 7-bit groups, from bit 35 down to bit 0, each minus that shift
	 * and wrapped into 0 to 127, form the keys. Example: selector 1 gives shift 14, so a group of
	 * 10 becomes key 124. The placeholder's chars are XORed with the keys in turn, and the result
	 * is stored as the slot's spec.
	 */
	private static int decodeIndex(long slot) {
		int index = (int) (slot >>> 46);
		// A slot that already has spec text or a resolved non-String value needs no decoding.
		if (cacheNames[index] != null)
			return index;
		Object encoded = cacheValues[index];
		if (!(encoded instanceof String))
			return index;
		int offset = 0;
		switch ((int) (slot >>> 42 & 63L)) {
		case 0: // '\0'
			offset = 54;
			break;
		case 1: // '\001'
			offset = 14;
			break;
		case 2: // '\002'
			offset = 63;
			break;
		case 3: // '\003'
			offset = 49;
			break;
		case 4: // '\004'
			offset = 40;
			break;
		case 5: // '\005'
			offset = 23;
			break;
		case 6: // '\006'
			offset = 48;
			break;
		case 7: // '\007'
			offset = 59;
			break;
		case 8: // '\b'
			offset = 32;
			break;
		case 9: // '\t'
			offset = 58;
			break;
		case 10: // '\n'
			offset = 35;
			break;
		case 11: // '\013'
			offset = 27;
			break;
		case 12: // '\f'
			offset = 1;
			break;
		case 13: // '\r'
			offset = 6;
			break;
		case 14: // '\016'
			offset = 42;
			break;
		case 15: // '\017'
			offset = 43;
			break;
		case 16: // '\020'
			offset = 8;
			break;
		case 17: // '\021'
			offset = 20;
			break;
		case 18: // '\022'
			offset = 47;
			break;
		case 19: // '\023'
			offset = 31;
			break;
		case 20: // '\024'
			offset = 45;
			break;
		case 21: // '\025'
			offset = 4;
			break;
		case 22: // '\026'
			offset = 53;
			break;
		case 23: // '\027'
			offset = 56;
			break;
		case 24: // '\030'
			offset = 5;
			break;
		case 25: // '\031'
			offset = 62;
			break;
		case 26: // '\032'
			offset = 52;
			break;
		case 27: // '\033'
			offset = 0;
			break;
		case 28: // '\034'
			offset = 38;
			break;
		case 29: // '\035'
			offset = 2;
			break;
		case 30: // '\036'
			offset = 46;
			break;
		case 31: // '\037'
			offset = 18;
			break;
		case 32: // ' '
			offset = 28;
			break;
		case 33: // '!'
			offset = 19;
			break;
		case 34: // '"'
			offset = 60;
			break;
		case 35: // '#'
			offset = 50;
			break;
		case 36: // '$'
			offset = 10;
			break;
		case 37: // '%'
			offset = 51;
			break;
		case 38: // '&'
			offset = 44;
			break;
		case 39: // '\''
			offset = 16;
			break;
		case 40: // '('
			offset = 13;
			break;
		case 41: // ')'
			offset = 33;
			break;
		case 42: // '*'
			offset = 29;
			break;
		case 43: // '+'
			offset = 41;
			break;
		case 44: // ','
			offset = 55;
			break;
		case 45: // '-'
			offset = 22;
			break;
		case 46: // '.'
			offset = 30;
			break;
		case 47: // '/'
			offset = 11;
			break;
		case 48: // '0'
			offset = 37;
			break;
		case 49: // '1'
			offset = 17;
			break;
		case 50: // '2'
			offset = 25;
			break;
		case 51: // '3'
			offset = 61;
			break;
		case 52: // '4'
			offset = 12;
			break;
		case 53: // '5'
			offset = 15;
			break;
		case 54: // '6'
			offset = 7;
			break;
		case 55: // '7'
			offset = 26;
			break;
		case 56: // '8'
			offset = 34;
			break;
		case 57: // '9'
			offset = 36;
			break;
		case 58: // ':'
			offset = 3;
			break;
		case 59: // ';'
			offset = 24;
			break;
		case 60: // '<'
			offset = 39;
			break;
		case 61: // '='
			offset = 21;
			break;
		case 62: // '>'
			offset = 9;
			break;
		default:
			offset = 57;
			break;
		}
		int shift = offset;
		int[] keys = new int[6];
		for (int k = 0; k < 6; k++) {
			int key = (int) (slot >>> 7 * (5 - k) & 127L) - shift;
			if (key < 0)
				key += 128;
			keys[k] = key;
		}

		char[] chars = ((String) encoded).toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int key = keys[k % keys.length];
			// A zero key stops the XOR early, leaving the remaining chars as they are.
			if (key == 0)
				break;
			chars[k] ^= key;
		}
		cacheNames[index] = new String(chars);
		return index;
	}

	/**
	 * Matches a declared method by name, identical return type, parameter count and identical
	 * parameter classes in order. The loop returns once all paramCount positions match, so a
	 * method with no parameters matches on name and return type alone.
	 */
	private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method[] allMethods;
		for (Method method : allMethods = type.getDeclaredMethods()) {
			if (!method.getName().equals(name) || method.getReturnType() != returnType)
				continue;
			Class[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length != paramCount)
				continue;
			int p = 0;
			do {
				if (p >= paramCount)
					return method;
				if (parameterTypes[p] != paramTypes[p])
					break;
				p++;
			} while (true);
		}

		return null;
	}

	/**
	 * Spec layout: owner slot, char 8, name, char 8, then each parameter type slot and finally the
	 * return type slot, each followed by char 8; all slots are in base 36.
	 */
	private static Method resolveMethod(long slot) {
		int index = decodeIndex(slot);
		Object cached = cacheValues[index];
		if (cached instanceof String) {
			String spec = cacheNames[index];
			int sep = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
			sep++;
			int sep2 = spec.indexOf(8, sep);
			String member = spec.substring(sep, sep2);
			int count = -1;
			int pos = sep2;
			// Counts the separators after the name: for a spec ending p1, p2 and ret, each
			// followed by its separator, count is 3 and paramCount is 2.
			do {
				count++;
				pos++;
			} while ((pos = spec.indexOf(8, pos)) > -1);
			int paramCount;
			Class[] paramTypes = new Class[paramCount = count - 1];
			Class returnType = null;
			int start = sep2 + 1;
			// Each pass parses one type; the last one parsed stays in returnType, and the earlier
			// ones fill paramTypes.
			for (int k = 0; k < count; k++) {
				int sep3 = spec.indexOf(8, start);
				returnType = resolveClass(Long.parseLong(spec.substring(start, sep3), 36));
				if (k < paramCount) {
					paramTypes[k] = returnType;
				}
				start = sep3 + 1;
			}
			Class current = owner;
			// The first pass checks only declared methods, up the superclass chain to Object.
			for (;;) {
				Method method = findMethod(current, member, returnType, paramCount, paramTypes);
				if (method != null) {
					cacheValues[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					current = resolveClass(186383188845106L);
				}
			}
			// The second pass walks the same chain again and searches each level's interface
			// trees; if both passes reach Object without a match, a RuntimeException lists the
			// expected signature.
			Class current2 = owner;
			for (;;) {
				Class[] interfaces;
				if ((interfaces = current2.getInterfaces()) != null) {
					for (int k = 0; k < interfaces.length; k++) {
						Method method = findMethodIn(interfaces[k], member,
								returnType, paramCount, paramTypes);
						if (method != null) {
							cacheValues[index] = method;
							return method;
						}
					}
				}
				if (current2.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current2 = current2.getSuperclass()) == null) {
					current2 = resolveClass(186383188845106L);
				}
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName())
					.append(' ').append(returnType.getName()).append(' ')
					.append(member).append('(');
			int k = 0;
			while (k < paramCount) {
				buffer.append(paramTypes[k].getName());
				if (++k < paramCount) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) cached;
	}

	/**
	 * The unchecked cast to T lets any Throwable, checked ones included, leave without a throws
	 * clause; the RuntimeException return type lets callers write throw sneakyThrow(t).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Stored outcome of one linkage step in a cell: either a value or the LinkageError it failed
	 * with.
	 */
	private static final class CallLinkage {

		/**
		 * Three cells: 0 holds the flag call site, 1 the flag bootstrap handle, and 2 the invoke
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<CallLinkage> cells;
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null keeps the first stored result when threads race, and every
		 * caller gets that stored entry back, not necessarily its own.
		 */
		static CallLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored failure is rethrown as the same error object on every call.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap with lookup, name and type; the result must be a CallSite whose
		 * target type equals the requested type in arguments[2]. Errors pass through, and other
		 * throwables become BootstrapMethodError.
		 */
		static Object makeSite(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type()
						.equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static {
			cells = new AtomicReferenceArray<>(3);
		}
		
		/**
		 * Requires a bootstrap that takes at least two parameters with Lookup first; the result
		 * goes through identity for the class in arguments[2], which casts it to that type.
		 */
		static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError: illegal access, missing method
		 * and missing field each get their own error, and anything else becomes
		 * IncompatibleClassChangeError. A LinkageError cause is returned as is; otherwise the
		 * cause, or the exception itself, is attached as the cause.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(
					thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown
					.getCause());
			return error;
		}

		/**
		 * The same unchecked rethrow as sneakyThrow, used by testFlag.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Links a long-to-boolean call site in cell 0 on first use, then invokes its target with the
	 * given value; a linkage failure is stored, so later calls throw the same error.
	 */
	private static boolean testFlag(long flag) {
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(0,
						CallLinkage.makeSite(flagBootstrap(),
								MethodHandles.lookup(), "", flagType()), null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(0, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget()
					.invokeExact(flag);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Looks up, once for cell 1, a static method of this class with the bootstrapType signature;
	 * reflective failures are stored as their LinkageError equivalents.
	 */
	private static MethodHandle flagBootstrap() {
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(1,
						MethodHandles.lookup()
								.findStatic(SneakListener.class, "",
										bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(1, null,
						CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Lookup, String and MethodType to CallSite: the arguments makeSite passes to the bootstrap.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
				MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType flagType() {
		Class<?>[] parameters = { long.class };
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Same storing as flagBootstrap, in cell 2, for a static method with the invokeBootstrapType
	 * signature, which becomes the first target of sites built by bootstrap.
	 */
	private static MethodHandle invokeBootstrap() {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(2,
						MethodHandles.lookup().findStatic(SneakListener.class,
								"", invokeBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(2, null,
						CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches bootstrapInvoke's parameter and return types.
	 */
	private static MethodType invokeBootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

}
