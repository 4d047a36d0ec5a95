/*
 * Updates a text label from an item owner when called back, and gets its fallback text through a
 * call site built from method handles instead of a plain constant. The bootstrap method creates
 * each call site with a relinking handle as its first target. On first use, that handle turns the
 * trailing long code into a field or method through the cache and names tables, installs a direct
 * handle as the new target and invokes it. Both tables are static and shared: cache holds an
 * unresolved String or the resolved Class, Field or Method, and names holds text decoded lazily by
 * decodeSlot. Linkage results and failures are published once in the CallSiteLinkage cells and
 * reused by later calls.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

class DynamicLinker16 implements Callback2 {

	final TextLabel2 target;
	final ItemOwner source;

	/**
	 * Per-slot entry: a String until first resolution, then replaced by the resolved Class, Field
	 * or Method so later lookups return it directly.
	 */
	private static final Object[] cache = new Object[5];
	/**
	 * Decoded text per slot; a non-null entry tells decodeSlot the slot was already decoded or
	 * preset, so no decoding is repeated.
	 */
	private static final String[] names = new String[5];

	static {
		// The tables must be filled before any static method reads a slot, which running this in
		// the static initializer guarantees.
		initTables();
	}
	
	DynamicLinker16(ItemOwner owner, TextLabel2 label) {
		source = owner;
		target = label;
	}

	/**
	 * The slot text has three parts separated by '\b': owner class code, field name and field type
	 * code, with both codes in base 36 (e.g. "zz" parses to 35*36+35 = 1295). The search looks at
	 * fields declared on the class, then its interfaces recursively, then moves up the superclass
	 * chain. A match needs an equal name and the identical type object.
	 */
	private static Field resolveField(long code) {
		int i = decodeSlot(code);
        Object entry = cache[i];
        // A String entry means the slot is not yet resolved; otherwise the cached Field is
        // returned by the else branch.
        if (entry instanceof String) {
            String s = names[i];
            int p = s.indexOf('\b');
            int q = p + 1;
            // type of defining class
            Class<?> owner = resolveClass(Long.parseLong(s.substring(0, p), 36));
            // name of field
            p = s.indexOf('\b', q);
            String name = s.substring(q, p);
            q = p + 1;
            // type of field
            Class<?> type = resolveClass(Long.parseLong(s.substring(q), 36));
            
            Class<?> current = owner;
            do {
                Field f = findDeclaredField(current, name, type);
                if (f != null) {
                    // Replacing the String with the Field sends later calls straight to the else
                    // branch, with no parsing or searching.
                    cache[i] = f;
                    return f;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        f = findFieldInHierarchy(interfaces[j], name, type);
                        if (f != null) {
                            cache[i] = f;
                            return f;
                        }
                    }
                }
                String className = current.getName();
                // java.lang.Object is the last class searched; reaching it without a match ends
                // the walk with an exception naming owner, field type and field name.
                if (className.equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName());
                    buffer.append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, so the walk continues
                // from the class resolved from a fixed code instead of stopping.
                if (current == null) {
                	current = resolveClass(253150880685265L);
                }
            } while (true);
        } else {
            return (Field) entry;
        }
	}

	/**
	 * Depth-first search: the type's own declared methods first, then each superinterface in
	 * getInterfaces order, recursively; the first exact match wins and null means none.
	 * Superclasses are not visited here; resolveMethod walks those itself.
	 */
	private static Method findMethodInHierarchy(Class<?> type, String name, Class<?> returnType, int count, Class<?>[] params) {
        Method m = findDeclaredMethod(type, name, returnType, count, params);
        if (m != null) {
            return m;
        }
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], name, returnType, count, params);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }
	
	/**
	 * Same depth-first order as findMethodInHierarchy but for fields; resolveField uses it for the
	 * interfaces of each class in its chain.
	 */
	private static Field findFieldInHierarchy(Class<?> type, String name, Class<?> fieldType) {
        Field f = findDeclaredField(type, name, fieldType);
        if (f != null) {
            return f;
        }
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

	/**
	 * Loads the class named by the slot's decoded text with Class.forName and caches the Class in
	 * place of the String; a slot already holding a Class is returned directly. A loading failure
	 * becomes a RuntimeException carrying only the exception text.
	 */
	private static Class<?> resolveClass(long code) {
        Class<?> c = null;
        int i = decodeSlot(code);
        Object entry = cache[i];
        try {
            if (entry instanceof String) {
                c = Class.forName(names[i]);
                cache[i] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) entry;
    }
	
	@Override
	public void accept(GuiElement e) {
		// getItem is called a second time for the text, so the item is read again rather than
		// reused from the null check.
		if (ItemOwner.getItem(source) != null) {
			target.setText(ItemOwner.getItem(source).getText());
		} else {
			// With no item, the label text comes from stringConstant, which goes through the
			// linked call site with this id and code.
			target.setText(stringConstant(444, 296392483805498L));
		}
	}
	
	/**
	 * Maps the first character of the call-site name to a handle kind. For fields: 'J' instance
	 * getter, char 255 instance setter, 'n' static getter, 'z' static setter. For methods: char
	 * 203 virtual, 209 static, and any other character a special (non-virtual) call checked
	 * against the lookup class. Field kinds resolve through resolveField, all others through
	 * resolveMethod, both keyed by the code.
	 */
	private static MethodHandle resolveHandle (MethodHandles.Lookup l, MutableCallSite site, String name, MethodType t, long code) {
        // the first character of the name selects the kind of member handle
        char kind = name.charAt (0);
        MethodHandle h = null;
        Field f = null;
        Method method = null;
        try {
            if (kind == 'J' || kind == 255 || kind == 'n' || kind == 'z') {
                f = resolveField(code);
                Class<?> owner = f.getDeclaringClass();
                String fieldName = f.getName();
                Class<?> type = f.getType();
                if (kind == 'J') {
                    h = l.findGetter(owner, fieldName, type);
                } else if (kind == 255) {
                    h = l.findSetter(owner, fieldName, type);
                } else if (kind == 'n') {
                    h = l.findStaticGetter(owner, fieldName, type);
                } else {
                    h = l.findStaticSetter(owner, fieldName, type);
                }
            } else {
                method = resolveMethod(code);
                Class<?> owner = method.getDeclaringClass();
                String md = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 203) {
                    h = l.findVirtual(owner, md, mt);
                } else if (kind == 209) {
                    h = l.findStatic(owner, md, mt);
                } else {
                    h = l.findSpecial(owner, md, mt, l.lookupClass());
                }
            }
            // The site's last parameter is the long code; dropArguments inserts it there as an
            // ignored parameter so the member handle fits the site, e.g. a getter (Owner)T becomes
            // (Owner,long)T for a two-parameter site.
            return MethodHandles.dropArguments(h, t.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member reached so far (field, method or "
            // null ") and the exception text, so a link failure shows which member was being
            // adapted.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");
            builder.append(f != null ? f.toString() : method != null ? method.toString() : " null ");
            builder.append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

	/**
	 * Initial target of every bootstrapped site. On its first call it resolves the handle from the
	 * trailing long argument and makes that handle the site's target, so later calls skip this
	 * path. It then invokes the handle once with the collected arguments.
	 */
	private static Object relinkAndInvoke (MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle h = resolveHandle (lookup, site, name, type, ((Long)args [args.length - 1]).longValue());
            // explicitCastArguments adapts the handle's exact types to the site's declared type,
            // which setTarget requires to match.
            site.setTarget(MethodHandles.explicitCastArguments(h, type));
            // asSpreader turns the Object[] back into separate arguments, including the trailing
            // code that the handle drops.
            return h.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // rethrow lets any Throwable, checked ones included, leave unchanged instead of
            // wrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Builds a MutableCallSite of the requested type. Its target is the relink handle with lookup,
     * site, name and type bound in front and all call arguments gathered into one Object[],
     * matching relinkType's five parameters.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle h = relinkHandle();
            h = h.asCollector(Object[].class, type.parameterCount());
            h = MethodHandles.insertArguments(h, 0, lookup, site, name, type);
            // The cast from the generic Object-returning shape to the site type is needed because
            // setTarget rejects a handle of another type.
            site.setTarget(MethodHandles.explicitCastArguments(h, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

	/**
	 * Returns the first declared field with an equal name and the identical type object, or null;
	 * getDeclaredFields includes no inherited fields.
	 */
	private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
        for (Field f : type.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

	/**
	 * Exact match only: same name, identical return type, same parameter count and identical
	 * parameter types in order. The labelled continue skips to the next method at the first
	 * differing parameter.
	 */
	private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int count, Class<?>[] params) {
        Method[] ms = type.getDeclaredMethods();
        all_members: for (Method m : ms) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class<?>[] ts = m.getParameterTypes();
                if (ts.length == count) {
                    for (int k = 0; k < count; k++) {
                        if (ts[k] != params[k]) {
                            continue all_members;
                        }
                    }
                    return m;
                }
            }
        }
        return null;
    }
	
	/**
	 * The slot text holds owner code, method name, then one or more type codes each followed by
	 * '\b', the last code being the return type. For owner\bname\bA\bB\bR\b, n counts 3 codes, so
	 * params holds A and B and st is R.
	 */
	private static Method resolveMethod(long code) {
        int i = decodeSlot(code);
        Object entry = cache[i];
        if (entry instanceof String) {
            String s = names[i];
            int p = s.indexOf('\b');
            int q = p + 1;
            // type of defining class
            Class<?> owner = resolveClass(Long.parseLong(s.substring(0, p), 36));
            // name of method
            p = s.indexOf('\b', q);
            String md = s.substring(q, p);
            // count the type entries after the name; the last one is the return type
            int n = -1;
            q = p;
            do {
               n++; 
               q++;
            } while ((q = s.indexOf('\b', q)) > -1);
            Class<?>[] params = new Class[n - 1];
            Class<?> st = null;
            q = p + 1;
            // Each code is parsed in base 36 and resolved; after the loop st holds the last code's
            // class, used as the return type.
            for (int j = 0; j < n; j++) {
                p = s.indexOf('\b', q);
                st = resolveClass(Long.parseLong(s.substring(q, p), 36));
                if (j < n - 1) {
                    params[j] = st;
                }
                q = p + 1;
            }
            
            // First pass: declared methods up the superclass chain only, stopping after
            // java.lang.Object.
            Class<?> current = owner;
            do {
                Method m = findDeclaredMethod(current, md, st, n - 1, params);
                if (m != null) {
                    cache[i] = m;
                    return m;
                }
                String className = current.getName();
                if (className.equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                	current = resolveClass(253150880685265L);
                }
            } while (true);
            
            // Second pass, reached only if no class in the chain declares the method: the
            // interfaces of each class in the same chain are searched depth-first.
            current = owner;
            do {
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Method m = findMethodInHierarchy(interfaces[j], md, st, n - 1, params);
                        if (m != null) {
                            cache[i] = m;
                            return m;
                        }
                    }
                }
                String className = current.getName();
                if (className.equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                	current = resolveClass(253150880685265L);
                }
            } while (true);
            
            // With no match in either pass, the message lists owner, return type, name and
            // comma-separated parameter types, e.g. "(A, B)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName());
            buffer.append(' ').append(st.getName()).append(' ').append(md).append('(');
            int k = 0;
            while (k < n - 1) {
                buffer.append(params[k].getName());
                if (++k < n - 1) {
                    buffer.append(", ");
                }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else {
            return (Method) entry;
        }
    }
	
	// handle of the relinking method, resolved once
	private static MethodHandle relinkHandle() {
        // A failed lookup is stored in cell 2 like a success, so get rethrows the same
        // LinkageError on every later call instead of retrying.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(DynamicLinker16.class, "", relinkType()), null);
            } catch (ReflectiveOperationException e) {
               // Reflective exceptions are turned into the matching LinkageError by failure before
               // being stored.
               linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
	
	/**
	 * Throws the given Throwable through an unchecked type parameter so checked exceptions escape
	 * undeclared; the return type only lets callers write throw rethrow(...).
	 */
	@SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

	private static String stringConstant(int id, long code) {
        // Cell 0 holds a call site of type (int,long)String created by the bootstrap method; each
        // call passes id and code to the site's current target, whose first run relinks through
        // relinkAndInvoke.
        CallSiteLinkage linked = CallSiteLinkage.cells.get (0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep (0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringConstantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep (0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle h = site.getTarget();
            // invokeExact needs exactly (int,long)String, which stringConstantType supplies and
            // CallSiteLinkage.site checks against the target.
            return (String) h .invokeExact(id, code);
        } catch (Throwable t) {
            // Any throwable, including a stored LinkageError raised by get, leaves unchanged
            // through pass.
            throw CallSiteLinkage.pass(t);
        }
    }

	// get bootstrap for linker implementation
	private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle or its failure, the same way relinkHandle uses cell
        // 2.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinker16.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

	private static void initTables() {
	        // Slot 1 starts resolved to int.class with its text already set, so decodeSlot returns
	        // it at once; the other slots stay String entries for lazy decoding.
	        Object[] table = cache;
	        int n = 0;
			table[n] = "";
			table[++n] = int.class;
			names[n] = "java/lang/Integer";
			table[++n] = "";
			table[++n] = "";
			table[++n] = "";
		}
	
	// the top bits of the code select the slot, the lower bits hold the key for its string
	private static int decodeSlot(long code) {
        // The slot is code >>> 46, e.g. 3L << 46 gives slot 3; with five slots, valid codes keep
        // this below 5.
        int slot = (int) (code >>> 46);
        // A set name means the slot was decoded or preset, and a non-String entry means it is
        // resolved; either way the slot returns without work.
        if (names[slot] != null) {
            return slot;
        }
        Object entry = cache[slot];
        if (!(entry instanceof String)) {
            return slot;
        }
        int offset;
        // Bits 42 to 47 choose a fixed offset from this table; a selector of 63 falls to the
        // default.
        switch ((int) (code >>> 42 & 63L)) {
        case 0:
            offset = 9;
            break;
        case 1:
            offset = 28;
            break;
        case 2:
            offset = 32;
            break;
        case 3:
            offset = 7;
            break;
        case 4:
            offset = 55;
            break;
        case 5:
            offset = 58;
            break;
        case 6:
            offset = 41;
            break;
        case 7:
            offset = 59;
            break;
        case 8:
            offset = 49;
            break;
        case 9:
            offset = 0;
            break;
        case 10:
            offset = 5;
            break;
        case 11:
            offset = 36;
            break;
        case 12:
            offset = 39;
            break;
        case 13:
            offset = 16;
            break;
        case 14:
            offset = 20;
            break;
        case 15:
            offset = 31;
            break;
        case 16:
            offset = 25;
            break;
        case 17:
            offset = 42;
            break;
        case 18:
            offset = 43;
            break;
        case 19:
            offset = 63;
            break;
        case 20:
            offset = 62;
            break;
        case 21:
            offset = 18;
            break;
        case 22:
            offset = 53;
            break;
        case 23:
            offset = 27;
            break;
        case 24:
            offset = 54;
            break;
        case 25:
            offset = 52;
            break;
        case 26:
            offset = 17;
            break;
        case 27:
            offset = 1;
            break;
        case 28:
            offset = 46;
            break;
        case 29:
            offset = 30;
            break;
        case 30:
            offset = 2;
            break;
        case 31:
            offset = 48;
            break;
        case 32:
            offset = 37;
            break;
        case 33:
            offset = 45;
            break;
        case 34:
            offset = 61;
            break;
        case 35:
            offset = 10;
            break;
        case 36:
            offset = 40;
            break;
        case 37:
            offset = 29;
            break;
        case 38:
            offset = 21;
            break;
        case 39:
            offset = 57;
            break;
        case 40:
            offset = 11;
            break;
        case 41:
            offset = 13;
            break;
        case 42:
            offset = 35;
            break;
        case 43:
            offset = 22;
            break;
        case 44:
            offset = 12;
            break;
        case 45:
            offset = 15;
            break;
        case 46:
            offset = 14;
            break;
        case 47:
            offset = 24;
            break;
        case 48:
            offset = 8;
            break;
        case 49:
            offset = 34;
            break;
        case 50:
            offset = 26;
            break;
        case 51:
            offset = 19;
            break;
        case 52:
            offset = 4;
            break;
        case 53:
            offset = 38;
            break;
        case 54:
            offset = 44;
            break;
        case 55:
            offset = 3;
            break;
        case 56:
            offset = 50;
            break;
        case 57:
            offset = 6;
            break;
        case 58:
            offset = 33;
            break;
        case 59:
            offset = 51;
            break;
        case 60:
            offset = 56;
            break;
        case 61:
            offset = 60;
            break;
        case 62:
            offset = 23;
            break;
        default:
            offset = 47;
        }
        // six 7-bit key values taken from the low bits of the code
        int[] key = new int[6];
        for (int j = 0; j < 6; j++) {
            int k = (int) (code >>> 7 * (5 - j) & 127L) - offset;
            if (k < 0) {
                k += 128;
            }
            key[j] = k;
        }
        char[] chars = ((String) entry).toCharArray();
        // Each char is XORed with key[j mod 6]; a zero key value ends the loop and leaves the
        // remaining chars unchanged.
        for (int j = 0; j < chars.length; j++) {
            int k = key[j % key.length];
            if (k == 0) {
                break;
            }
            chars[j] ^= k;
        }
        // Storing the decoded text in names makes later decodeSlot calls for this slot return at
        // the first check.
        names[slot] = new String(chars);
        return slot;
    }
	
	/**
	 * (Lookup, String, MethodType)CallSite, the shape of bootstrap.
	 */
	private static MethodType bootstrapType() {
        Class<?>[] ps = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, ps);
    }

	/**
	 * (int,long)String: the id and code passed by stringConstant.
	 */
	private static MethodType stringConstantType() {
        Class<?>[] ps = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, ps);
    }

	
	/**
	 * (Lookup, MutableCallSite, String, MethodType, Object[])Object, matching relinkAndInvoke so
	 * bootstrap can bind its first four arguments.
	 */
	private static MethodType relinkType() {
        Class<?>[] ps = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, ps);
    }

    /**
     * One published result of a lazy linkage step: either a value or the LinkageError that
     * prevented it; both fields are final.
     */
    private static final class CallSiteLinkage {

        /**
         * Cell 0 holds the string call site, cell 1 the bootstrap handle and cell 2 the relink
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, so when threads race, the first
            // stored result wins and every caller gets that one back.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        
        Object get () {
            // A stored error is thrown again on each access rather than recreated.
            if (error != null) {
                throw error;
            }
            return value;
        }

        // invoke a bootstrap method and check the call site it returns
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object formedSite = bootstrap.invokeWithArguments(arguments);
                if (!(formedSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; the returned site's target must have
                // exactly that type, otherwise WrongMethodTypeException is raised.
                if (!((CallSite) formedSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return formedSite;
            } catch (Error er) {
                throw er;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two bootstrap parameters with Lookup first; the result is then
                // passed through identity for the class in arguments[2], which casts it to that
                // class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> cl = (Class<?>) arguments[2];
                return ((MethodHandles.identity(cl))).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError, and the original cause is kept.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
