/*
 * Links fields and methods at run time from encoded long ids. A call site built by bootstrap
 * starts with a target that, on its first call, reads the id passed as the last argument. It
 * resolves that id to a Field or Method through reflection and turns it into a method handle of
 * the kind chosen by the first character of sig. That handle is then installed as the site's
 * lasting target. Ids are decoded by decodeName into the shared static arrays resolved and names,
 * which are filled lazily and reused by later lookups. LinkageCell keeps each helper handle or
 * call site once per slot, together with any linkage failure, so the same outcome is returned or
 * rethrown on later calls.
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

/**
 * Instances read values through two field accessors: transform returns the mapper value and test
 * returns the checker flag. The static members do the run-time linking.
 */
public class DynamicLinker5 extends BaseAccessor {

    /**
     * Accessor whose field name is produced by decodeStringOne at construction. transform and
     * delegateApply read through it.
     */
    private final Accessor mapper = newFieldRef(decodeStringOne(588, 288619310620675L), Accessors.enabled, Binding.valueType);
    /**
     * Boolean accessor whose field name is produced by decodeStringTwo. test and matches read it.
     */
    private final Accessor checker = newFieldRef(decodeStringTwo(589, 288619310620675L), Accessors.enabled, boolean.class);
    /**
     * Per-id slot holding either an encoded String not yet resolved, or the Class, Method or Field
     * it was resolved to. A non-String entry makes decodeName and the resolve methods skip their
     * work.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded text per id, filled once by decodeName. A non-null entry makes decodeName return at
     * once, so each string is decoded at most one time.
     */
    private static final String[] names = new String[5];

    static { initStrings(); }

    /**
     * Passes Binding.dynamicLinker to BaseAccessor. The two accessor fields are initialised after
     * this super call returns.
     */
    public DynamicLinker5() {
        super(Binding.dynamicLinker);
    }

    /**
     * Matches by exact name, identical return type, equal parameter count and identical type at
     * each position. The inner loop stops at the first mismatch. parameterTypes must hold at least
     * parameterCount entries. Only methods declared directly on itf are searched, and null means
     * no match.
     */
    private static Method findDeclaredMethod(Class<?> itf, String name, Class<?> returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : itf.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actual = method.getParameterTypes();
                if (actual.length == parameterCount) {
                    boolean b = true;
                    for (int i = 0; i < parameterCount && b; i++) {
                        b = actual[i] == parameterTypes[i];
                    }

                    if (b)
                        return method;
                }
            }
        }
        return null;
    }

    /**
     * Field match needs both the name and the identical declared type, so a field with the right
     * name but another type is passed over and null is returned.
     */
    private static Field findDeclaredField(Class<?> itf, String name, Class<?> type) {
        for (Field field : itf.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type)
                return field;
        }
        return null;
    }

    /**
     * Reads the checker flag from arg. The static matches method exposes this to callers that hold
     * only a linker reference.
     */
    private boolean test(Object arg) {
        return checker.getBoolean(arg);
    }

    // The first character of sig selects the handle kind: field getters/setters or virtual/static/special methods.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String sig, MethodType type, long id) {
        char op = sig.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle mh;
        try {
            Class<?> owner;
            if (op == 's' || op == '\u00c4' || op == 'P' || op == '\u00d4') {
                // Field ids and method ids go through different resolvers, so the signature
                // character has to agree with the kind of entry the id points to.
                field = resolveField(id);
                owner = field.getDeclaringClass();
                String fname = field.getName();
                Class<?> ftype = field.getType();
                if (op == 's') {
                    mh = caller.findGetter(owner, fname, ftype);
                } else if (op == '\u00c4') {
                    mh = caller.findSetter(owner, fname, ftype);
                } else if (op == 'P') {
                    mh = caller.findStaticGetter(owner, fname, ftype);
                } else {
                    mh = caller.findStaticSetter(owner, fname, ftype);
                }
            } else {
                method = resolveMethod(id);
                owner = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'I') {
                    mh = caller.findVirtual(owner, mname, mtype);
                } else if (op == '\u00c2') {
                    mh = caller.findStatic(owner, mname, mtype);
                } else {
                    // findSpecial binds to the exact method in owner without virtual dispatch, as
                    // seen from the caller's lookup class. This is only allowed when that class
                    // may make special calls to owner.
                    mh = caller.findSpecial(owner, mname, mtype, caller.lookupClass());
                }
            }
            // The call site passes the member id as a trailing long that the member itself does
            // not take. Inserting a dropped long at the last position makes the handle accept the
            // site's full argument list. For example, a getter (Object)int becomes
            // (Object,long)int.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message records the exception class, the member found so far and the exception
            // text. If resolution itself failed, neither member is set and " null " stands in its
            // place.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append((field != null ? field.toString() : method != null ? method.toString() : " null ")).append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs only through the initial target set up by bootstrap. args holds the call's arguments,
     * and its last element is the boxed long id.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String sig, MethodType type, Object[] args) {
        try {
            MethodHandle mh = resolveHandle(caller, site, sig, type, (long) args[args.length-1]);
            // Replacing the target first means later calls through this site go straight to the
            // member handle. explicitCastArguments adapts it to the site's exact type.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // The current call still has to produce a result. The handle is spread over the
            // collected array, with the trailing id being consumed by the dropped argument.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // rethrow lets the original Throwable escape unchanged, so errors from the linked
            // member are not wrapped.
            throw rethrow(e);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String sig, MethodType type) {
        // The site must exist before its initial target is built, because that target carries the
        // site as a bound argument so bootstrapInvoke can later replace it.
        MutableCallSite site = new MutableCallSite(type);
        try {
            // Binds the first four parameters of bootstrapInvoke to caller, site, sig and type. It
            // collects the site's own arguments into the Object[] so any call shape reaches the
            // same method.
            MethodHandle mh = MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, sig, type);
            // The collected handle works on Object values. Casting it to the site type lets
            // primitives and the declared return type line up, which setTarget requires.
            mh = MethodHandles.explicitCastArguments(mh, type);
            site.setTarget(mh);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(sig).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
        return site;
    }

    /**
     * Static bridge to the private transform so code holding only a linker reference can apply the
     * mapper accessor.
     */
    static Object delegateApply(DynamicLinker5 linker, Object arg) {
        return linker.transform(arg);
    }

    // Decodes the entry whose index is in the top bits of v, XOR-ing it with a key derived from the lower bits.
    private static int decodeName(long v) {
        // The top 18 bits select the slot. For example, a value of 3L << 46 selects slot 3, and
        // the lower 46 bits then carry the selector and the key groups.
        int id = (int) (v >>> 46);
        if (names[id] != null)
            return id;
        Object s = resolved[id];
        if (!(s instanceof String))
            return id;
        int shift = 0;
        // The six bits just below the slot index pick a shift from this table. Value 63 is the
        // only one left to the default branch.
        switch ((int) ((v >>> 42) & 0x3f)) {
            case 0:
                shift = 56;
                break;
            case 1:
                shift = 52;
                break;
            case 2:
                shift = 26;
                break;
            case 3:
                shift = 35;
                break;
            case 4:
                shift = 14;
                break;
            case 5:
                shift = 3;
                break;
            case 6:
                shift = 2;
                break;
            case 7:
                shift = 33;
                break;
            case 8:
                shift = 30;
                break;
            case 9:
                shift = 16;
                break;
            case 10:
                shift = 12;
                break;
            case 11:
                shift = 38;
                break;
            case 12:
                shift = 51;
                break;
            case 13:
                shift = 28;
                break;
            case 14:
                shift = 19;
                break;
            case 15:
                shift = 48;
                break;
            case 16:
                shift = 18;
                break;
            case 17:
                shift = 39;
                break;
            case 18:
                shift = 36;
                break;
            case 19:
                shift = 21;
                break;
            case 20:
                shift = 62;
                break;
            case 21:
                shift = 11;
                break;
            case 22:
                shift = 22;
                break;
            case 23:
                shift = 55;
                break;
            case 24:
                shift = 29;
                break;
            case 25:
                shift = 49;
                break;
            case 26:
                shift = 60;
                break;
            case 27:
                shift = 34;
                break;
            case 28:
                shift = 17;
                break;
            case 29:
                shift = 31;
                break;
            case 30:
                shift = 59;
                break;
            case 31:
                shift = 47;
                break;
            case 32:
                shift = 45;
                break;
            case 33:
                shift = 20;
                break;
            case 34:
                shift = 37;
                break;
            case 35:
                shift = 7;
                break;
            case 36:
                shift = 27;
                break;
            case 37:
                shift = 63;
                break;
            case 38:
                shift = 5;
                break;
            case 39:
                shift = 43;
                break;
            case 40:
                shift = 4;
                break;
            case 41:
                shift = 32;
                break;
            case 42:
                shift = 15;
                break;
            case 43:
                shift = 44;
                break;
            case 44:
                shift = 54;
                break;
            case 45:
                shift = 57;
                break;
            case 46:
                shift = 25;
                break;
            case 47:
                shift = 23;
                break;
            case 48:
                shift = 40;
                break;
            case 49:
                shift = 6;
                break;
            case 50:
                shift = 58;
                break;
            case 51:
                shift = 50;
                break;
            case 52:
                shift = 10;
                break;
            case 53:
                shift = 41;
                break;
            case 54:
                shift = 42;
                break;
            case 55:
                shift = 24;
                break;
            case 56:
                shift = 0;
                break;
            case 57:
                shift = 1;
                break;
            case 58:
                shift = 9;
                break;
            case 59:
                shift = 53;
                break;
            case 60:
                shift = 61;
                break;
            case 61:
                shift = 46;
                break;
            case 62:
                shift = 8;
                break;
            default:
                shift = 13;
                break;
        }
        final char[] keys = new char[6];
        for (int i = 0; i < keys.length; i++) {
            // Key i takes the 7-bit group starting at bit 7*(5-i), so key 0 uses bits 35 to 41 and
            // key 5 uses bits 0 to 6. The shift is then subtracted with wraparound modulo 128. For
            // example, a group of 10 with shift 56 gives 10-56=-46, and adding 128 gives 82.
            int k = (int) ((v >>> (7 * (5 - i))) & 0x7fL) - shift;
            if (k < 0)
                k += 128;
            keys[i] = (char) k;
        }
        char[] data = ((String) s).toCharArray();
        // Characters are XOR-ed with the six keys in turn. The first zero key ends the loop,
        // leaving every later character unchanged.
        for (int i = 0; i < data.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0)
                break;
            data[i] ^= k;
        }
        // Writing names[id] is what later calls test, so the decoded text is cached and the XOR is
        // never applied twice to the same slot.
        names[id] = new String(data);
        return id;
    }

    /**
     * Reads the mapper accessor's value from arg.
     */
    private Object transform(Object arg) {
        return mapper.get(arg);
    }

    /**
     * Static bridge to the private test, returning the checker flag of arg.
     */
    static boolean matches(DynamicLinker5 linker, Object arg) {
        return linker.test(arg);
    }

    /**
     * Seeds the shared tables. Slot 1 is preset to int.class, so resolveClass returns it directly
     * and never calls forName for that slot. The other slots start as Strings and are resolved on
     * demand.
     */
    private static void initStrings() {
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Depth-first search. The class itself is checked first, then each direct superinterface in
     * the order getInterfaces returns them, and the first match wins.
     */
    private static Method findMethodInHierarchy(Class<?> itf, String name, Class<?> returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(itf, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] supers = itf.getInterfaces();
        if (supers != null) {
            for (int i = 0; i < supers.length; i++) {
                method = findMethodInHierarchy(supers[i], name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInHierarchy, applied to fields declared on interfaces.
     */
    private static Field findFieldInHierarchy(Class<?> itf, String name, Class<?> type) {
        Field field = findDeclaredField(itf, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] supers = itf.getInterfaces();
        if (supers != null) {
            for (int i = 0; i < supers.length; i++) {
                field = findFieldInHierarchy(supers[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long v) {
        int id = decodeName(v);
        Object m = resolved[id];
        if (m instanceof String) {
            // The decoded text is '\b'-separated. It holds the owner class id in base 36, the
            // method name, then one base-36 class id per parameter and finally one for the return
            // type, each followed by a '\b'.
            String sig = names[id];
            int off = sig.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(sig.substring(0, off), 36));
            int off0 = off + 1;
            off = sig.indexOf(8, off0);
            String mname = sig.substring(off0, off);
            // Counts the separators after the one that ends the name. Starting from -1 and
            // subtracting one at the end leaves the parameter count. For example, with one
            // parameter the loop finds two separators (after the parameter and after the return
            // type), giving 2-1=1.
            int parameterCount = -1;
            off0 = off;
            do {
                parameterCount++;
            } while ((off0 = sig.indexOf(8, off0 + 1)) > -1);
            parameterCount--;
            Class[] parameterTypes = new Class[parameterCount];
            Class<?> returnType = null;
            off0 = off + 1;
            // Reads parameterCount+1 ids. The last one read stays in returnType, and the earlier
            // ones fill parameterTypes in order.
            for (int i = 0; i < parameterCount+1; i++) {
                off = sig.indexOf(8, off0);
                returnType = resolveClass(Long.parseLong(sig.substring(off0, off), 36));
                if (i < parameterCount)
                    parameterTypes[i] = returnType;
                off0 = off + 1;
            }
            Class<?> itf = owner;
            // First pass: declared methods along the superclass chain. The walk stops only after
            // checking a class named java.lang.Object. When getSuperclass gives null, it continues
            // at the class resolved from a fixed encoded id.
            while (true) {
                m = findDeclaredMethod(itf, mname, returnType, parameterCount, parameterTypes);
                if (m != null) {
                    // Caching the Method in resolved makes the next lookup of this id skip
                    // decoding and searching.
                    resolved[id] = m;
                    return (Method) m;
                }
                if (itf.getName().equals("java.lang.Object"))
                    break;
                if ((itf = itf.getSuperclass()) == null) {
                    itf = resolveClass(265469657308669L);
                }
            }
            itf = owner;
            // Second pass, run only when no class in the chain declares the method: the
            // superinterfaces of each class in the chain, searched through findMethodInHierarchy.
            while (true) {
                Class<?>[] supers;
                if ((supers = itf.getInterfaces()) != null) {
                    for (int i = 0; i < supers.length; i++) {
                        m = findMethodInHierarchy(supers[i], mname, returnType, parameterCount, parameterTypes);
                        if (m != null) {
                            resolved[id] = m;
                            return (Method) m;
                        }
                    }
                }
                if (itf.getName().equals("java.lang.Object"))
                    break;
                if ((itf = itf.getSuperclass()) == null)
                    itf = resolveClass(265469657308669L);
            }
            // Builds a readable signature for the failure message from the owner, return type,
            // name and parameter list.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException");
            sb.append(" in ").append(owner.getName());
            sb.append(' ').append(returnType.getName());
            sb.append(' ');
            sb.append(mname);
            sb.append('(');
            for (int i = 0; i < parameterTypes.length; i++) {
                sb.append(parameterTypes[i].getName());
                if (i+1 < parameterTypes.length)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) m;
    }

    private static Field resolveField(long v) {
        int id = decodeName(v);
        Object f = resolved[id];
        if (f instanceof String) {
            // The decoded text here is the owner id, the field name and the field type id, split
            // by '\b'. The type id runs to the end of the string with no trailing separator.
            String sig = names[id];
            int off = sig.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(sig.substring(0, off), 36));
            int off0 = off + 1;
            off = sig.indexOf(8, off0);
            String fname = sig.substring(off0, off);
            off0 = off + 1;
            Class<?> ftype = resolveClass(Long.parseLong(sig.substring(off0), 36));
            Class<?> itf = owner;
            // Unlike resolveMethod, each level checks its own fields and then its interfaces
            // before moving to the superclass, so a nearer interface field is found before a field
            // of a superclass.
            while (true) {
                f = findDeclaredField(itf, fname, ftype);
                if (f != null) {
                    resolved[id] = f;
                    return (Field) f;
                }
                Class<?>[] supers;
                if ((supers = itf.getInterfaces()) != null) {
                    for (int i = 0; i < supers.length; i++) {
                        f = findFieldInHierarchy(supers[i], fname, ftype);
                        if (f != null) {
                            resolved[id] = f;
                            return (Field) f;
                        }
                    }
                }
                if (itf.getName().equals("java.lang.Object"))
                    break;
                if ((itf = itf.getSuperclass()) == null)
                    itf = resolveClass(265469657308669L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException");
            sb.append(" in ").append(owner.getName());
            sb.append(' ').append(ftype.getName());
            sb.append(' ');
            sb.append(fname);
            throw new RuntimeException(sb.toString());
        }
        return (Field) f;
    }

    /**
     * Ids whose slot still holds a String are loaded with Class.forName on the decoded name and
     * cached. Any other slot content is returned as the Class it already holds.
     */
    private static Class<?> resolveClass(long v) {
        Class<?> c = null;
        final int id = decodeName(v);
        Object z = resolved[id];
        try {
            if (z instanceof String) {
                c = Class.forName(names[id]);
                resolved[id] = c;
                return c;
            }
        } catch (Exception e) {
            // Only the exception text is kept, so the original stack trace and cause are not
            // chained.
            throw new RuntimeException(e.toString());
        }
        c = (Class<?>) z;
        return c;
    }

    /**
     * The unchecked cast to T is erased, so t propagates as it is, checked or not. The
     * RuntimeException return type only lets callers write throw rethrow(e), because the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeStringOne(int n, long v) {
        String r;
        // Slot 0 holds either the call site built on the first call or the LinkageError from
        // building it. Later calls reuse that outcome, so a failure is rethrown each time.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            MethodHandle mh = ((CallSite)cell.get()).getTarget();
            // invokeExact needs the static type (int,long)String to match the site type from
            // stringDecodeType exactly, which is why the result is cast to String.
            r = (String)mh.invokeExact(n, v);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
        return r;
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle used to bootstrap both decodeStringOne and decodeStringTwo.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker5.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so every stored
                // failure has the same type.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Lookup, name and MethodType, returning CallSite. This is the shape of bootstrap, and
     * LinkageCell.site reads args[2] as this requested type.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringDecodeType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeStringTwo(int n, long v) {
        String r;
        // Same scheme as decodeStringOne, but with its own cache slot 2, so each method links its
        // own call site.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            MethodHandle mh = ((CallSite)cell.get()).getTarget();
            r = (String)mh.invokeExact(n, v);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
        return r;
    }

    /**
     * Slot 3 caches the handle for bootstrapInvoke that bootstrap binds into each new call site.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(DynamicLinker5.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches bootstrapInvoke exactly: Lookup, MutableCallSite, String, MethodType and Object[],
     * returning Object.
     */
    private static MethodType invokeBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds one outcome per slot, either a value or a LinkageError, and never both as used here.
     */
    private static final class LinkageCell {
        /**
         * Four slots, indexed 0 to 3 by the helper methods above.
         */
        static final AtomicReferenceArray<DynamicLinker5.LinkageCell> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static DynamicLinker5.LinkageCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first cell stored in a slot survive. Reading the slot
            // back means racing threads all use the winner's value or error.
            cells.compareAndSet(slot, null, new DynamicLinker5.LinkageCell(value, error));
            return (DynamicLinker5.LinkageCell)cells.get(slot);
        }

        /**
         * A stored error is thrown on every call, so a failed link never yields a null value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    // The returned site must have exactly the requested type (args[2]). A
                    // mismatched type gives WrongMethodTypeException, which the catch below wraps
                    // in a BootstrapMethodError.
                    if (((CallSite)result).getTarget().type().equals(args[2])) {
                        return result;
                    }

                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
        	try {
	            // Accepts only bootstrap handles taking a Lookup first and at least two
	            // parameters. The identity handle converts the result to the class given as
	            // args[2].
	            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
	                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
	            }
	
	            throw new BootstrapMethodError();
        	} catch (Error error) {
        		throw error;
        	} catch (Throwable thrown) {
        		throw new BootstrapMethodError(thrown);
        	}
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for any other type.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                link = new IllegalAccessError(err.getMessage());
            }

            if (err instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(err.getMessage());
            }

            if (err instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(err.getMessage());
            }

            // Keeps the deepest known cause, falling back to err itself when it has none.
            link.initCause(err.getCause() == null ? err : err.getCause());
            return link;
        }

        /**
         * Same erased-cast throw as rethrow, so throw LinkageCell.pass(thrown) rethrows errors
         * from invokeExact unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
