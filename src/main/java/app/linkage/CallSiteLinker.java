/*
 * Resolves class, field and method descriptors stored as encoded strings into reflective members
 * and links lazily bound call sites to them. A call site made by bootstrap first routes every call
 * to a collecting handle; linkAndInvoke then reads the long descriptor passed as the last
 * argument, resolves the member through resolveHandle, installs the real handle as the site's
 * target and runs the current call. The static entries and decoded arrays are shared by all
 * lookups: decodeIndex fills decoded once, and the resolve methods replace each string in entries
 * with the resolved member. CallSiteCache keeps the three shared handles and call sites in slots 0
 * to 2, each set at most once.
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

public class CallSiteLinker extends BaseAccessor {


    /**
     * Built once per instance from a decoded string and the environment target; the listed types
     * are a void return and six int parameters, the same shape that invokeTarget forwards.
     */
    private final ReflectiveCallSite dispatcher = newCallRefOf(bootstrapString(2208, 301618539750702L), Environment.instance.target(),
            Void.TYPE, int.class, int.class, int.class, int.class, int.class, int.class
            );

    // Encoded member descriptors, replaced by the resolved class, field or method once looked up.
    private static final Object[] entries = new Object[5];
    // Decoded form of each string entry.
    private static final String[] decoded = new String[5];

    /**
     * Returns the class for a descriptor, loading it by its decoded name on first use and caching
     * the Class object in entries so later calls skip Class.forName.
     */
    private static Class resolveClass(final long d) {

        Class clazz = null;
        // decodeIndex must run first because it is what fills decoded[index] for an entry that is
        // still a string.
        final int index = decodeIndex(d);
        final Object name = entries[index];
        try {
            if (name instanceof String) {
                entries[index] = clazz = Class.forName(decoded[index]);
                return clazz;
            }
        } catch (Exception e) {
            // Only the exception's text is kept; the original exception is not attached as a
            // cause.
            throw new RuntimeException(e.toString());
        }
        clazz = (Class) name;
        return clazz;
    }

    // Descriptor layout: owner, name and type, each ended by '\b'; class ids are base-36 numbers.
    private static Field resolveField(final long d) {
        Field field = null;
        final int index = decodeIndex(d);
        final Object name = entries[index];
        if (name instanceof String) {
            final String n = decoded[index];
            int m = n.indexOf('\b');
            // The owner id is the text before the first separator, read as a base-36 long and
            // resolved again as a class descriptor.
            final Class owner = resolveClass(Long.parseLong(n.substring(0, m), 36));
            // The arguments are evaluated left to right, so ++m first steps past the first
            // separator and m is then reassigned to the second separator's position, which ends
            // the name.
            final String modifier = n.substring(++m, m = n.indexOf('\b', m));
            // After stepping past the second separator, the type id runs to the end of the string.
            final Class type = resolveClass(Long.parseLong(n.substring(++m), 36));
            Class clazz = owner;
            // Search order per class: its own declared fields, then its interfaces depth first,
            // then its superclass.
            while (true) {
                final java.lang.reflect.Field f = findField(clazz, modifier, type);
                if (f != null) {
                    entries[index] = f;
                    return f;
                }
                final Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field f2 = findFieldDeep(interfaces[i], modifier, type);
                        if (f2 != null) {
                            entries[index] = f2;
                            return f2;
                        }
                    }
                }
                // The class named java.lang.Object is searched before the loop stops, so a lookup
                // that finds nothing ends here and falls through to the error below.
                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    // getSuperclass gives null for an interface or primitive owner; the walk then
                    // continues from the class this descriptor resolves to.
                    clazz = resolveClass(260422822524163L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(modifier);
            throw new RuntimeException(sb.toString());
        }
        field = (Field) name;
        return field;
    }

    /**
     * Matches only methods declared on owner itself, by exact name, identical return type,
     * parameter count and each parameter type compared by identity, so a subtype or boxed type
     * does not match.
     */
    private static java.lang.reflect.Method findMethod(final Class owner, final String name, final Class type, final int pc, final Class[] types) {
        final java.lang.reflect.Method[] arr = owner.getDeclaredMethods();
        for (java.lang.reflect.Method i : arr) {
            if (i.getName().equals(name)) {
                Class rt = i.getReturnType();
                if (rt != type) continue;
                Class[] pt = i.getParameterTypes();
                if (pt.length != pc) continue;
                for (int j = 0; ; j++) {
                    // Reached once every parameter matched; with pc of zero the first method with
                    // the right name and return type is returned.
                    if (j >= pc) return i;
                    Class a = pt[j];
                    Class b = types[j];
                    if (a != b) break;
                }
            }
        }
        return null;
    }

    // Descriptor layout: owner, name, parameter types and return type, each ended by '\b'.
    private static java.lang.reflect.Method resolveMethod(final long d) {
        java.lang.reflect.Method method = null;
        final int index = decodeIndex(d);
        final Object name = entries[index];
        if (name instanceof String) {
            final String n = decoded[index];
            int m = n.indexOf('\b');
            final Class owner = resolveClass(Long.parseLong(n.substring(0, m), 36));
            m += 1;
            // Same left-to-right trick as in resolveField: the name ends at the second separator,
            // and c keeps that position for the type tokens.
            final String modifier = n.substring(m, m = n.indexOf('\b', m));
            final int c = m;

            // Counts the separators after the name, one per type token. For owner, name, A, B, R
            // each followed by a separator, the loop finds the separators after A, B and R, giving
            // tokens 3 and pc 2.
            int tokens = -1;
            do {
                ++tokens;
                m++;
            } while ((m = n.indexOf('\b', m)) > -1);
            // The last token is the return type, so the parameter count is one less than the token
            // count.
            final int pc = tokens - 1;
            final Class[] pcs = new Class[pc];
            Class type = null;
            m = c + 1;
            // Each token must end with a separator, because end comes from indexOf; after the loop
            // type holds the last token, the return type.
            for (int j = 0; j < tokens; j++) {
                final int end = n.indexOf('\b', m);
                type = resolveClass(Long.parseLong(n.substring(m, end), 36));
                if (j < pc) {
                    pcs[j] = type;
                }
                m = end + 1;
            }
            Class clazz = owner;
            // First pass: declared methods of the owner and each superclass up to
            // java.lang.Object.
            while (true) {
                final java.lang.reflect.Method m0 = findMethod(clazz, modifier, type, pc, pcs);
                if (m0 != null) {
                    entries[index] = m0;
                    return m0;
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(260422822524163L);
                }
            }

            // Second pass, only after the class chain found nothing: the interfaces of each class
            // in the chain, searched depth first.
            clazz = owner;
            while (true) {
                final Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        java.lang.reflect.Method m1 = findMethodDeep(interfaces[i], modifier, type, pc, pcs);
                        if (m1 != null) {
                            entries[index] = m1;
                            return m1;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(260422822524163L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            // The message lists owner, return type, name and the parameter type names separated by
            // commas.
            sb.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(modifier).append('(');
            int j = 0;
            while (j < pc) {
                sb.append(pcs[j].getName());
                if (++j < pc) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        method = (Method) name;
        return method;
    }

    // The first character of the call site name selects the kind of field or method access.
    private static MethodHandle resolveHandle(final Lookup lk, final MutableCallSite s, final String n, final MethodType typ, final long d) {
        final char op = n.charAt(0);
        MethodHandle h = null;
        java.lang.reflect.Field f = null;
        java.lang.reflect.Method m = null;
        try {
            // These four op characters select field access; any other character selects a method.
            if (op == '\u00FF' ||op == '\u0067' || op == '\u00F9' || op == '\u0069') {
                f = resolveField(d);
                Class c = f.getDeclaringClass();
                String fn = f.getName();
                Class ft = f.getType();
                if (op == '\u00FF') {
                    h = lk.findGetter(c, fn, ft);
                } else if (op == '\u0067') {
                    h = lk.findSetter(c, fn, ft);
                } else if (op == '\u00F9') {
                    h = lk.findStaticGetter(c, fn, ft);
                } else {
                    h = lk.findStaticSetter(c, fn, ft);
                }
            } else {
                m = resolveMethod(d);
                Class c = m.getDeclaringClass();
                String fn = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (op == '\u0079') h = lk.findVirtual(c, fn, mt);
                else if (op == '\u00DB') h = lk.findStatic(c, fn, mt);
                else h = lk.findSpecial(c, fn, mt, lk.lookupClass());

            }
            // The call site's last parameter is the long descriptor; a long is added at that
            // position so the member handle accepts and ignores it.
            return MethodHandles.dropArguments(h, typ.parameterCount() - 1, long.class);
        } catch (Exception e) {
            final StringBuilder sb = new StringBuilder();
            // The message names the field or method resolved before the failure, or " null " if
            // the failure came before either was resolved.
            sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // Links the call site lazily: the first call resolves the real target and installs it.
    private static CallSite bootstrap(final Lookup lk, final String n, final MethodType typ) {
        // The site keeps its MethodType; every target set later must be cast to that type.
        final MutableCallSite s = new MutableCallSite(typ);
        try {
            // The collecting handle gets lk, the site, the name and the type bound ahead of time,
            // takes all call arguments as one Object[], and is cast back to the site's type so the
            // first call can enter it.
            s.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, typ.parameterCount()), 0, lk, s, n, typ), typ));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + n + " : " + typ.toString(), e);
        }
        return s;
    }

    /**
     * Runs on a call whose site still has its collecting target, with args holding all call
     * arguments in order.
     */
    private static Object linkAndInvoke(final Lookup lk, final MutableCallSite s, final String n, final MethodType typ, final Object[] args) {
        try {
            // The last argument is the descriptor; its boxed Long is unboxed by the cast.
            final MethodHandle h = resolveHandle(lk, s, n, typ, ((long) args[args.length - 1]));
            // Later calls through the site go straight to the member handle without resolving
            // again.
            s.setTarget(MethodHandles.explicitCastArguments(h, typ));
            // The current call is finished through the new handle, with the argument array spread
            // back into separate arguments.
            return (Object) h.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Any Throwable, checked ones included, is rethrown unchanged.
            throw sneakyThrow(t);
        }
    }

    /**
     * Looks up a static method of this class with invokeType's signature, the same as
     * linkAndInvoke's, and stores it in slot 2; a lookup failure is stored as a LinkageError, so
     * every later call rethrows that error.
     */
    private static MethodHandle invokeHandle() {
        CallSiteCache f = CallSiteCache.cells.get(2);
        if (f == null) {
            try {
                f = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                f = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                f = CallSiteCache.keep(2, null, e);
            }
        }
        return (MethodHandle) f.get();
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same caching as invokeHandle, in slot 1, for a static method with bootstrap's signature.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache f = CallSiteCache.cells.get(1);
        if (f == null) {
            try {
                f = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                f = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                f = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) f.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, Lookup.class, String.class, MethodType.class);
    }

    // Decodes the entry selected by the descriptor once, with a key taken from its low bits.
    private static int decodeIndex(final long d) {
        // The top 18 bits of the descriptor pick the slot.
        int index = (int) ((d >>> 46) & 0x03FFFFL);
        // An entry is decoded only once; index 1 is preset in initEntries and returns here.
        if (decoded[index] != null) return index;
        final Object name = entries[index];
        if (!(name instanceof String)) {
            return index;
        }
        // Six bits from bit 42 up choose the offset k through the switch; for example 22 gives 2
        // and any value not listed gives 40.
        int n = (int) ((d >>> 42) & 0x0000003FL);
        int m = 0;
        switch (n) {
            case 22:
                m = 2;
                break;
            case 39:
                m = 51;
                break;
            case 28:
                m = 11;
                break;
            case 31:
                m = 36;
                break;
            case 5:
                m = 43;
                break;
            case 59:
                m = 9;
                break;
            case 2:
                m = 41;
                break;
            case 36:
                m = 0;
                break;
            case 12:
                m = 34;
                break;
            case 6:
                m = 13;
                break;
            case 51:
                m = 33;
                break;
            case 11:
                m = 49;
                break;
            case 23:
                m = 28;
                break;
            case 27:
                m = 44;
                break;
            case 44:
                m = 16;
                break;
            case 41:
                m = 48;
                break;
            case 45:
                m = 30;
                break;
            case 3:
                m = 6;
                break;
            case 43:
                m = 62;
                break;
            case 40:
                m = 26;
                break;
            case 8:
                m = 7;
                break;
            case 57:
                m = 35;
                break;
            case 17:
                m = 53;
                break;
            case 35:
                m = 39;
                break;
            case 24:
                m = 24;
                break;
            case 38:
                m = 31;
                break;
            case 4:
                m = 59;
                break;
            case 50:
                m = 57;
                break;
            case 33:
                m = 20;
                break;
            case 7:
                m = 61;
                break;
            case 9:
                m = 18;
                break;
            case 30:
                m = 32;
                break;
            case 0:
                m = 21;
                break;
            case 58:
                m = 37;
                break;
            case 60:
                m = 3;
                break;
            case 16:
                m = 15;
                break;
            case 49:
                m = 47;
                break;
            case 55:
                m = 50;
                break;
            case 15:
                m = 42;
                break;
            case 42:
                m = 12;
                break;
            case 14:
                m = 38;
                break;
            case 37:
                m = 27;
                break;
            case 13:
                m = 55;
                break;
            case 61:
                m = 10;
                break;
            case 48:
                m = 4;
                break;
            case 20:
                m = 54;
                break;
            case 53:
                m = 14;
                break;
            case 54:
                m = 25;
                break;
            case 21:
                m = 23;
                break;
            case 1:
                m = 19;
                break;
            case 32:
                m = 5;
                break;
            case 26:
                m = 29;
                break;
            case 46:
                m = 52;
                break;
            case 34:
                m = 56;
                break;
            case 19:
                m = 63;
                break;
            case 10:
                m = 1;
                break;
            case 52:
                m = 22;
                break;
            case 18:
                m = 8;
                break;
            case 62:
                m = 45;
                break;
            case 47:
                m = 17;
                break;
            case 25:
                m = 58;
                break;
            case 56:
                m = 46;
                break;
            case 29:
                m = 60;
                break;
            default:
                m = 40;
                break;
        }
        final int k = m;
        m = 6;
        final int[] keys = new int[m];
        for (int j = 0; j < m; j++) {

            // The low 42 bits hold six 7-bit groups, taken from the most significant one down.
            // Each key is the group minus k, wrapped into 0 to 127: a group of 5 with k of 9 gives
            // 124.
            final int t = (int) ((d >>> (7 * (m - 1 - j))) & 0x0000007FL);
            final int key = t - k;
            keys[j] = key < 0 ? key + 128 : key;
        }
        final char[] ca = ((String) name).toCharArray();
        for (int i = 0; i < ca.length; i++) {
            final int key = keys[i % keys.length];
            // A zero key ends decoding, leaving the rest of the characters as they are.
            if (key == 0) break;
            ca[i] = (char) (ca[i] ^ key);
        }
        decoded[index] = new String(ca);
        return index;
    }

    /**
     * Slot 0 caches a call site built from bootstrapHandle with type String (int, long); its
     * target is called with c and d.
     */
    private static String bootstrapString(final int c, final long d) {
        CallSiteCache u = CallSiteCache.cells.get(0);
        if (u == null) {
            try {
                u = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                u = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static argument and result types to be exactly int, long and
            // String, which the cast and parameters provide.
            return (String) ((CallSite) u.get()).getTarget().invokeExact(c, d);
        } catch (Throwable v) {
            throw CallSiteCache.pass(v);
        }
    }

    /**
     * Passes the target and the six ints on to the dispatcher built in the field initializer.
     */
    private void invokeTarget(Object target, int first, int second, int third, int fourth, int fifth, int sixth) {
        this.dispatcher.invokeVoid(target, first, second, third, fourth, fifth, sixth);
    }

    public CallSiteLinker() {
        super(Binding.E);
    }

    /**
     * Tries owner's own declared methods, then each of its interfaces recursively, returning the
     * first match found depth first.
     */
    private static Method findMethodDeep(final Class owner, final String name, final Class type, final int pc, final Class[] types) {
        Method m = findMethod(owner, name, type, pc, types);
        if (m != null) return m;
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodDeep(interfaces[i], name, type, pc, types);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * The cast to T is erased, so a checked Throwable leaves without being declared; the
     * RuntimeException return type only lets callers write throw sneakyThrow(t), as the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Only fields declared on owner are checked, matched by name and identical type.
     */
    private static Field findField(final Class owner, final String name, final Class type) {
        final Field[] arr = owner.getDeclaredFields();
        for (Field i : arr) {
            if (i.getName().equals(name)) {
                if (i.getType() == type) return i;
            }
        }
        return null;
    }

    static {
        initEntries();
    }

    private static void initEntries() {
        // A string in entries marks a slot as unresolved; slot 1 instead starts as int.class with
        // its decoded name set, so neither decoding nor loading runs for it.
        entries[0] = "";
        entries[1] = int.class;
        decoded[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    /**
     * Static entry point for callers in the package that hold a linker instance.
     */
    static void invokeTarget(CallSiteLinker linker, Object target, int first, int second, int third, int fourth, int fifth, int sixth) {
        linker.invokeTarget(target, first, second, third, fourth, fifth, sixth);
    }

    /**
     * Depth-first field search through owner and its interfaces, first match wins.
     */
    private static Field findFieldDeep(final Class owner, final String name, final Class type) {
        Field f = findField(owner, name, type);
        if (f != null) return f;
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldDeep(interfaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static final class CallSiteCache {
        /**
         * Each keep call in this class sets exactly one of error and value.
         */
        final LinkageError error;
        /**
         * Slot 0 holds the string call site, slot 1 the bootstrap handle, slot 2 the collecting
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(3);
        final Object value;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a slot is kept; a thread that loses the race gets the
         * stored one back, so all callers share a single value.
         */
        static CallSiteCache keep(final int c, final Object value, final LinkageError error) {
            CallSiteCache.cells.compareAndSet(c, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(c);
        }

        Object get() {
            // A stored failure is rethrown on every access rather than retried.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class)
                    throw new BootstrapMethodError();
                Object v = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(v);
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Runs the bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals args[2], the requested MethodType; Errors pass through, and anything else
         * becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object v = bootstrap.invokeWithArguments(args);
                if (!(v instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) v).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the checks below pick the
            // LinkageError subtype matching the exception, with later matches replacing earlier
            // ones, and the cause chained.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) t = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) t = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) t = new NoSuchFieldError(e.getMessage());
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        /**
         * Rethrows t unchanged without declaring it, like sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }

}
