/*
 * Links field and method accesses at runtime through method handles, resolving each target from a
 * long key the first time its call site runs. bootstrapCallSite gives a new MutableCallSite a
 * generic target that collects the arguments and calls the linker. On its first call, linkCallSite
 * turns the trailing long key into a Field or Method, builds a direct handle, rebinds the site to
 * it and runs it. Keys are decoded by XOR into '\b'-separated descriptors, with the decoded text
 * and the resolved classes or members cached in two parallel five-slot tables. Per-slot
 * LinkageCell entries lazily hold the bootstrap handles and call sites that supply names for the
 * two ReflectiveCallSite fields.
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

public class CallSiteLinker11 extends BaseAccessor {
    /**
     * Built once per instance in the constructor; invokePrimary delegates to it for a reference
     * result.
     */
    private final ReflectiveCallSite primaryHandle;
    /**
     * Built alongside primaryHandle with an int result type; read only through invokeSecondary.
     */
    private final ReflectiveCallSite secondaryHandle;
    /**
     * Static, so one array is shared by every instance; it is read and replaced through the public
     * accessors with no synchronization.
     */
    private static int[] sharedInts;

    // Encoded names and the classes or members resolved from them
    private static final Object[] resolvedCache;
    /**
     * Same index as resolvedCache; a non-null slot means decodeName has already produced that
     * slot's plain text.
     */
    private static final String[] nameCache;

    static {
        // Both tables must exist before initTables writes into them, so these allocations come
        // first.
        resolvedCache = new Object[5];
        nameCache = new String[5];
        initTables();
        // Only installs a default five-element array when nothing has been set yet, so an array
        // set earlier through setSharedInts is kept.
        if (getSharedInts() == null) {
            setSharedInts(new int[5]);
        }
    }

    public CallSiteLinker11() {
        super(Binding.targetType);
        // The result of primaryName is the name handed to newCallRefOf; resolving it may bootstrap
        // slot 0 of LinkageCell.
        this.primaryHandle = newCallRefOf(primaryName(2515, 326404531772565L), true, Binding.primaryType, new Class[0]);
        this.secondaryHandle = newCallRefOf(secondaryName(2516, 326404531772565L), true, Integer.TYPE, new Class[0]);
    }

    /**
     * Needs an exact match: the name, the identical return Class, a parameter count of i and each
     * of the first i entries of clsArr identical to the declared parameter type. Only cls's own
     * declared methods are searched, with no inheritance, and the result is null when nothing
     * matches.
     */
    private static Method findDeclaredMethod(Class cls, String str, Class cls2, int i, Class[] clsArr) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(str) && method.getReturnType() == cls2) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == i) {
                    int i1 = 0;
                    while (true) {
                        if (i1 >= i) {
                            return method;
                        }
                        // Compared by identity, so a subtype or boxed type does not match a
                        // declared parameter.
                        if (parameterTypes[i1] != clsArr[i1]) {
                            break;
                        }
                        i1++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared field of cls with this name whose type is exactly cls2, or null;
     * inherited fields are not searched here.
     */
    private static Field findDeclaredField(Class cls, String str, Class cls2) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(str) && field.getType() == cls2) {
                return field;
            }
        }
        return null;
    }

    // The first character of the call site name selects the kind of handle to look up
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, long j) {
        // Codes 'd' and 226 give an instance getter and setter, 170 and 201 a static getter and
        // setter. 227 gives a virtual method, 74 a static one, and any other character a special
        // (non-virtual) call checked against the lookup class.
        char charAt = str.charAt(0);
        // Kept outside the try so the catch can report which member was being linked when the
        // lookup failed.
        Object obj = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (charAt == 'd' || charAt == 226 || charAt == 170 || charAt == 201) {
                field = resolveField(j);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                if (charAt == 'd') {
                    handle = lookup.findGetter(declaringClass, name, type);
                } else if (charAt == 226) {
                    handle = lookup.findSetter(declaringClass, name, type);
                } else if (charAt == 170) {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                method = resolveMethod(j);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == 227) {
                    handle = lookup.findVirtual(declaringClass, name, type);
                } else if (charAt == 74) {
                    handle = lookup.findStatic(declaringClass, name, type);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, type, lookup.lookupClass());
                }
            }
            // The call site's last parameter is the long key; dropping it here lets the real
            // member handle accept and ignore that trailing argument. For example, a site of type
            // (Object,long)Object linked to a getter gets (Object) extended to (Object,long).
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // Any lookup failure turns into a RuntimeException whose message holds the exception
            // class, the member text (or " null " if none was resolved) and the original message.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            if (field != null) {
                obj = field.toString();
            } else if (method != null) {
                obj = method.toString();
            } else {
                obj = " null ";
            }
            sb.append(obj).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs once per call site. No member is resolved here; that waits until the site is first
     * invoked.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // The linker handle collects all site arguments into one Object[] and has the lookup,
            // the site, its name and its type bound in front. explicitCastArguments then adapts it
            // to the site's exact type, boxing primitive arguments, so any signature can share one
            // linker.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, str, methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + str + " : " + methodType.toString(), e);
        }
    }

    // Resolves the real target on first call, rebinds the call site and invokes it
    private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] objArr) {
        try {
            // The last collected argument is the long key, placed last in the site's parameter
            // list; a non-Long value there fails the cast.
            MethodHandle handle = resolveHandle(lookup, mutableCallSite, str, methodType, ((Long) objArr[objArr.length - 1]).longValue());
            // Rebinding first means later calls through this site go straight to the member handle
            // instead of returning here.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // Spreads the collected arguments back out so this first call gets its result too; the
            // key is passed along and discarded by the dropped argument.
            return (Object) handle.asSpreader(Object[].class, objArr.length).invoke(objArr);
        } catch (Throwable thrown) {
            // Passes any Throwable on unchanged, checked ones included, rather than wrapping them.
            throw rethrow(thrown);
        }
    }

    public static void setSharedInts(int[] ints) {
        sharedInts = ints;
    }

    private Object invokePrimary(Object obj) {
        return this.primaryHandle.invokeReference(obj);
    }

    /**
     * Static entry that takes the instance explicitly and forwards to its primary call.
     */
    static Object invokePrimaryOf(CallSiteLinker11 callSiteLinker, Object obj) {
        return callSiteLinker.invokePrimary(obj);
    }

    // Decodes the XOR-masked name selected by the key and caches it
    private static int decodeName(long encoded) {
        // The bits above bit 45 give the table slot; with five slots, only values 0 to 4 are in
        // range, and anything larger throws ArrayIndexOutOfBoundsException.
        int index = (int) (encoded >>> 46);
        // Already decoded, so the cached text is reused.
        if (nameCache[index] != null) {
            return index;
        }
        Object obj = resolvedCache[index];
        // A slot that already holds a resolved Class or member has no text to decode.
        if (!(obj instanceof String)) {
            return index;
        }

        long encoded2 = encoded >>> 42;
        int offset;
        // Bits 42 to 47 pick an offset from this fixed table; the top two of these bits are also
        // the low bits of the slot index.
        switch ((int) (encoded2 & 63)) {
            case 0: offset = 45; break;
            case 1: offset = 23; break;
            case 2: offset = 33; break;
            case 3: offset = 27; break;
            case 4: offset = 11; break;
            case 5: offset = 53; break;
            case 6: offset = 62; break;
            case 7: offset = 43; break;
            case 8: offset = 46; break;
            case 9: offset = 44; break;
            case 10: offset = 26; break;
            case 11: offset = 22; break;
            case 12: offset = 50; break;
            case 13: offset = 36; break;
            case 14: offset = 3; break;
            case 15: offset = 63; break;
            case 16: offset = 49; break;
            case 17: offset = 60; break;
            case 18: offset = 17; break;
            case 19: offset = 41; break;
            case 20: offset = 34; break;
            case 21: offset = 51; break;
            case 22: offset = 29; break;
            case 23: offset = 48; break;
            case 24: offset = 10; break;
            case 25: offset = 37; break;
            case 26: offset = 12; break;
            case 27: offset = 1; break;
            case 28: offset = 6; break;
            case 29: offset = 13; break;
            case 30: offset = 21; break;
            case 31: offset = 54; break;
            case 32: offset = 24; break;
            case 33: offset = 57; break;
            case 34: offset = 55; break;
            case 35: offset = 16; break;
            case 36: offset = 2; break;
            case 37: offset = 56; break;
            case 38: offset = 4; break;
            case 39: offset = 15; break;
            case 40: offset = 35; break;
            case 41: offset = 61; break;
            case 42: offset = 47; break;
            case 43: offset = 42; break;
            case 44: offset = 18; break;
            case 45: offset = 38; break;
            case 46: offset = 52; break;
            case 47: offset = 30; break;
            case 48: offset = 28; break;
            case 49: offset = 31; break;
            case 50: offset = 0; break;
            case 51: offset = 5; break;
            case 52: offset = 19; break;
            case 53: offset = 58; break;
            case 54: offset = 20; break;
            case 55: offset = 9; break;
            case 56: offset = 7; break;
            case 57: offset = 8; break;
            case 58: offset = 39; break;
            case 59: offset = 14; break;
            case 60: offset = 32; break;
            case 61: offset = 25; break;
            case 62: offset = 59; break;
            default: offset = 40; break;
        }

        int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            // The low 42 bits give six 7-bit groups, the first taken from the highest group. Each
            // one minus the offset is wrapped into 0..127, so a group of 5 with offset 11 gives 5
            // - 11 = -6, then 122.
            int value = (int) ((encoded >>> (7 * (5 - i))) & 0x7F) - offset;
            if (value < 0) {
                value += 128;
            }
            key[i] = value;
        }
        char[] chars = ((String) obj).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The six key values repeat along the text, so the character at position 7 uses
            // key[1].
            int k = key[i % key.length];
            // A zero key value ends decoding, and the rest of the characters stay as stored.
            if (k == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        // Only the decoded text is cached here; resolvedCache keeps the encoded string until a
        // class or member replaces it.
        nameCache[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        resolvedCache[0] = "";
        // Slot 1 is already resolved to int, so decodeName returns early for it and resolveClass
        // hands back Integer.TYPE without calling Class.forName.
        resolvedCache[1] = Integer.TYPE;
        nameCache[1] = "java/lang/Integer";
        // The other slots hold encoded strings, decoded on first use.
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    private int invokeSecondary(Object obj) {
        return this.secondaryHandle.invokeInt(obj);
    }

    /**
     * Static entry that takes the instance explicitly and returns the secondary call's int result.
     */
    static int invokeSecondaryOf(CallSiteLinker11 callSiteLinker, Object obj) {
        return callSiteLinker.invokeSecondary(obj);
    }

    /**
     * Searches cls's own methods, then each superinterface in declaration order, depth first, and
     * returns the first match.
     */
    private static Method findMethodInHierarchy(Class cls, String str, Class cls2, int i, Class[] clsArr) {
        Method declared = findDeclaredMethod(cls, str, cls2, i, clsArr);
        if (declared != null) {
            return declared;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i1 = 0; i1 < interfaces.length; i1++) {
                Method method = findMethodInHierarchy(interfaces[i1], str, cls2, i, clsArr);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    public static int[] getSharedInts() {
        return sharedInts;
    }

    /**
     * Same depth-first order as findMethodInHierarchy, for fields declared in cls or its
     * superinterfaces.
     */
    private static Field findFieldInHierarchy(Class cls, String str, Class cls2) {
        Field declared = findDeclaredField(cls, str, cls2);
        if (declared != null) {
            return declared;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field = findFieldInHierarchy(interfaces[i], str, cls2);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    // Decoded form: owner class, method name, parameter types and return type, separated by '\b'
    private static Method resolveMethod(long encoded) {
        // Decoding first fills nameCache; a non-String slot means a Method was already resolved
        // and cached.
        int index = decodeName(encoded);
        Object obj = resolvedCache[index];
        if (!(obj instanceof String)) {
            return (Method) obj;
        }

        String name = nameCache[index];
        int pos0 = name.indexOf('\b');
        // Each class in the descriptor is written as a base-36 key and resolved through
        // resolveClass, which may decode further slots.
        Class cls = resolveClass(Long.parseLong(name.substring(0, pos0), 36));
        int pos1 = pos0 + 1;
        int pos2 = name.indexOf('\b', pos1);
        String method = name.substring(pos1, pos2);
        int count = -1;
        int pos = pos2;
        // Counts the separators after the method name. Every type segment ends in '\b', so
        // "A\bm\bP\bR\b" gives count 2.
        do {
            count++;
            pos++;
        } while ((pos = name.indexOf('\b', pos)) > -1);

        // The last segment is the return type, so there is one parameter fewer than segments; in
        // the example above P is the single parameter and R the return type.
        Class[] params = new Class[count - 1];
        Class ret = null;
        int pos3 = pos2 + 1;
        for (int i = 0; i < count; i++) {
            int nextPos = name.indexOf('\b', pos3);
            // ret ends up holding the last segment read, which is why it serves as the return type
            // after the loop.
            ret = resolveClass(Long.parseLong(name.substring(pos3, nextPos), 36));
            if (i < params.length) {
                params[i] = ret;
            }
            pos3 = nextPos + 1;
        }

        // First pass: methods declared by the owner and each superclass, up to java.lang.Object.
        Class searchCls = cls;
        while (true) {
            Method found = findDeclaredMethod(searchCls, method, ret, params.length, params);
            if (found != null) {
                resolvedCache[index] = found;
                return found;
            }
            if (searchCls.getName().equals("java.lang.Object")) {
                break;
            }
            searchCls = searchCls.getSuperclass();
            // A type with no superclass, such as an interface, continues from the class resolved
            // from a fixed key, so the walk can still end at java.lang.Object.
            if (searchCls == null) {
                searchCls = resolveClass(262903432289361L);
            }
        }

        // Second pass, reached only when no class in the chain declares the method: the interfaces
        // of each class in the same chain, searched recursively.
        Class searchCls2 = cls;
        while (true) {
            Class[] interfaces = searchCls2.getInterfaces();
            if (interfaces != null) {
                for (Class iface : interfaces) {
                    Method found2 = findMethodInHierarchy(iface, method, ret, params.length, params);
                    if (found2 != null) {
                        // The Method replaces the encoded string in resolvedCache, so later calls
                        // return it at the instanceof check.
                        resolvedCache[index] = found2;
                        return found2;
                    }
                }
            }
            if (searchCls2.getName().equals("java.lang.Object")) {
                break;
            }
            searchCls2 = searchCls2.getSuperclass();
            if (searchCls2 == null) {
                searchCls2 = resolveClass(262903432289361L);
            }
        }

        StringBuffer sb = new StringBuffer();
        // The message gives the owner, the return type, the name and the parameter list, e.g.
        // "NoSuchMethodException in A R m(P)".
        sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(ret.getName()).append(' ').append(method).append('(');
        int j = 0;
        while (j < params.length) {
            sb.append(params[j].getName());
            j++;
            if (j < params.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    // Decoded form: owner class, field name and field type, separated by '\b'
    private static Field resolveField(long encoded) {
        int index = decodeName(encoded);
        Object obj = resolvedCache[index];
        if (!(obj instanceof String)) {
            return (Field) obj;
        }

        // Unlike the method form, the type segment runs to the end of the text with no trailing
        // separator.
        String name = nameCache[index];
        int pos0 = name.indexOf('\b');
        Class cls = resolveClass(Long.parseLong(name.substring(0, pos0), 36));
        int pos1 = pos0 + 1;
        int pos2 = name.indexOf('\b', pos1);
        String field = name.substring(pos1, pos2);
        int pos3 = pos2 + 1;
        Class type = resolveClass(Long.parseLong(name.substring(pos3), 36));

        // At each level the declared fields are checked first, then that class's interfaces,
        // before moving to the superclass.
        Class searchCls = cls;
        while (true) {
            Field found = findDeclaredField(searchCls, field, type);
            if (found != null) {
                resolvedCache[index] = found;
                return found;
            }
            Class[] interfaces = searchCls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field found2 = findFieldInHierarchy(interfaces[i], field, type);
                    if (found2 != null) {
                        resolvedCache[index] = found2;
                        return found2;
                    }
                }
            }
            if (searchCls.getName().equals("java.lang.Object")) {
                break;
            }
            searchCls = searchCls.getSuperclass();
            if (searchCls == null) {
                searchCls = resolveClass(262903432289361L);
            }
        }

        StringBuffer sb = new StringBuffer();
        // Reports the owner, the field type and the field name.
        sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(field);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Loads and caches the class by the decoded name on first use; later calls return the cached
     * Class.
     */
    private static Class resolveClass(long encoded) {
        int index = decodeName(encoded);
        Object obj = resolvedCache[index];
        Class cls = null;
        try {
            if (obj instanceof String) {
                // Class.forName with one argument uses this class's loader and initializes the
                // loaded class.
                cls = Class.forName(nameCache[index]);
                resolvedCache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Only the exception's text is carried into the RuntimeException.
            throw new RuntimeException(e.toString());
        }
        cls = (Class) obj;
        return cls;
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, leaves unchanged; the
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Holds one linked value or linkage error per slot so each handle or call site is built at
     * most once.
     */
    private static final class LinkageCell {
        /**
         * Slot 0 holds the primary name site, 1 the name bootstrap handle, 2 the secondary name
         * site and 3 the linker handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // The first stored cell wins. A thread that loses the race gets the stored cell, so
            // every caller sees the same value or error.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A failed link is remembered, so every later use throws the same error again.
            if (error != null) { throw error; }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite)) { throw new ClassCastException(); }
                // args[2] is the requested MethodType; a call site whose target type differs is
                // refused.
                if (!((CallSite)o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is converted to the class given in args[2], so a mismatched
                // value fails and is wrapped as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError that is already the cause is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // Defaults to IncompatibleClassChangeError, replaced by the matching error for access,
            // missing-method and missing-field failures.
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrow, kept inside the nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    private static String primaryName(int index, long encoded) {
        // The call site in slot 0 is built on first use and reused after that; a failed bootstrap
        // is stored and thrown on every call.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(nameBootstrapHandle(), MethodHandles.lookup(), "", nameType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static types (int, long) to String, which is why the
            // result is cast to String at the call.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, encoded);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle nameBootstrapHandle() {
        // Caches the bootstrap method handle in slot 1, turning reflective lookup failures into
        // LinkageErrors before storing them.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker11.class, "", nameBootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(roe));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The standard bootstrap signature (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType nameBootstrapType() {
        Class[] params = new Class[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * The (int, long) to String type that the name call sites must have, and that LinkageCell.site
     * checks.
     */
    private static MethodType nameType() {
        Class[] params = new Class[] {
            int.class,
            long.class
        };
        return MethodType.methodType(String.class, params);
    }

    private static String secondaryName(int index, long encoded) {
        // Uses slot 2, so it gets its own call site, separate from primaryName's.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(nameBootstrapHandle(), MethodHandles.lookup(), "", nameType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, encoded);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle linkerHandle() {
        // Slot 3 holds the linker handle, looked up by a type with the same parameters and return
        // type as linkCallSite.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(CallSiteLinker11.class, "", linkerType()), null);
            } catch (ReflectiveOperationException roe) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(roe));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must match the parameter order that bootstrapCallSite binds: lookup, call site, name, type,
     * then the collected arguments.
     */
    private static MethodType linkerType() {
        Class[] params = new Class[] {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };
        return MethodType.methodType(Object.class, params);
    }
}
