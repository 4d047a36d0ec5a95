/*
 * Turns an int and a long into a String through a call site that is linked once, and passes that
 * String to newFieldRef together with Ordering.class for each instance. A key's top bits pick a
 * slot in the shared constants and decodedNames arrays. The slot's text is decoded once and parsed
 * into a class, field or method, and the result is cached back in the slot. bootstrap gives a new
 * site a target that packs every argument into an array and hands it to the linking method.
 * linkAndInvoke then builds a direct handle, retargets the site to it and finishes the call.
 * LinkCell keeps the call site and two handles, or the LinkageError raised while linking them, in
 * three atomic slots.
 */
package app.linkage;

import com.google.common.collect.Ordering;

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
 * Each instance binds with Binding.ORDERING and holds one field reference; all linking state is
 * static and shared by every instance.
 */
public class OrderingAccessor extends BaseAccessor {

    /**
     * Initialized after the super constructor runs; the name comes from resolveString, so the
     * first construction links the call site and any linking error is thrown out of the
     * constructor.
     */
    final Accessor ordering = newFieldRef(
            resolveString(492, 322194862089514L),
            Accessors.enabled,
            Ordering.class
    );

    /**
     * A slot starts as a String or a Class and is overwritten with the resolved Class, Field or
     * Method on first use, so later lookups of that slot skip decoding and reflection.
     */
    private static final Object[] constants;
    /**
     * Parallel to constants: holds the decoded text of each String slot, written once by
     * decodeNameIndex; a non-null entry marks the slot as already decoded.
     */
    private static final String[] decodedNames;
    static {
        // Five slots, so a key's slot bits must give 0 to 4.
        constants = new Object[5];
        decodedNames = new String[5];
        // Must run after both arrays exist, since initConstants writes into them.
        initConstants();
    }

    public OrderingAccessor() {
        super(Binding.ORDERING);
    }

    /**
     * Scans only fields declared directly on clazz; name and exact type (compared by identity, so
     * a subtype does not match) must agree, and null means no such field.
     */
    private static Field findDeclaredField(Class clazz, String targetName, Class targetType) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(targetName)) {
                if (f.getType() == targetType)
                    return f;
            }
        }
        return null;
    }

    /**
     * Returns the first method, in getDeclaredMethods order, whose name, exact return type and
     * exact parameter types match; targetParamTypes must hold at least targetParamLength entries.
     */
    private static Method findDeclaredMethod(Class clazz, String targetName, Class targetReturnType, int targetParamLength, Class[] targetParamTypes) {
        Class[] paramTypes;
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(targetName)) {
                if (m.getReturnType() == targetReturnType) {
                    paramTypes = m.getParameterTypes();
                    if (paramTypes.length == targetParamLength) {
                        int i = 0;
                        // Stops at the first mismatching parameter, so i reaches targetParamLength
                        // only when all matched; with zero parameters the loop is skipped and name
                        // and return type decide.
                        for (; i < targetParamLength; i++) {
                            if (paramTypes[i] != targetParamTypes[i])
                                break;
                        }
                        if (i == targetParamLength)
                            return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a direct handle for the member a key names, then adds an ignored trailing long so the
     * handle keeps the call site's shape, key included.
     */
    private static MethodHandle createMethodHandle(
            MethodHandles.Lookup lookup,
            java.lang.invoke.MutableCallSite mutableCallSite,
            String name, // first character selects the kind of handle
            MethodType methodType,
            long encodedNameIndex
    ) {

        char opc = name.charAt(0);

        MethodHandle mh = null;

        Field f = null;
        Method m = null;

        try {

            // 'o' instance getter, 'n' instance setter, 'û' static getter, 'm' static setter; any
            // other first character is treated as a method.
            if (opc == 'o' || opc == 'n' || opc == 'û' || opc == 'm') {

                // Field
                f = findField(encodedNameIndex);

                Class fc = f.getDeclaringClass();
                String fn = f.getName();
                Class ft = f.getType();

                if (opc == 'o') {
                    mh = lookup.findGetter(fc, fn, ft);
                } else if (opc == 'n') {
                    mh = lookup.findSetter(fc, fn, ft);
                } else if (opc == 'û') {
                    mh = lookup.findStaticGetter(fc, fn, ft);
                } else {
                    mh = lookup.findStaticSetter(fc, fn, ft);
                }
            } else {

                // Method
                m = findMethod(encodedNameIndex);

                Class mc = m.getDeclaringClass();
                String mn = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                // 'j' gives a virtual lookup and 'ñ' a static one; any other character uses
                // findSpecial with the lookup's own class as caller, which needs private access in
                // that lookup.
                if (opc == 'j') {
                    mh = lookup.findVirtual(mc, mn, mt);
                } else if (opc == 'ñ')
                    mh = lookup.findStatic(mc, mn, mt);
                else
                    mh = lookup.findSpecial(mc, mn, mt, lookup.lookupClass());
            }

            // the trailing long argument only carries the encoded key
            return MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member found so far (or ' null ' if
            // resolution itself failed) and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ")
                    .append(f != null ? f.toString() : (m != null ? m.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The site's first target packs all call arguments into an Object[] and prepends lookup, site,
     * name and type, so the first call reaches the linking method, which can replace this target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String degenerateName, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // asCollector fills the trailing Object[] parameter of the link handle with
            // type.parameterCount() arguments; for (int, long)String the two arguments become a
            // two-element array.
            MethodHandle bindTo = linkHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle bindToInsertA = MethodHandles.insertArguments(bindTo, 0, lookup, mutableCallSite, degenerateName, type);
            // setTarget needs the exact site type; for (int, long)String this boxes the int and
            // long into Object parameters and casts the Object result to String.
            MethodHandle castMH = MethodHandles.explicitCastArguments(bindToInsertA, type);
            mutableCallSite.setTarget(castMH);
        } catch (Exception e) {
            throw new RuntimeException(
                    new StringBuilder()
                            .append("")
                            .append(" : ")
                            .append(degenerateName)
                            .append(" : ")
                            .append(type.toString())
                            .toString(), e);
        }
        return mutableCallSite;
    }

    /**
     * On the first call through a site, turns the key into a member handle and retargets the site
     * so later calls go straight to the member. It then completes the current call by spreading
     * args into that same handle.
     */
    private static Object linkAndInvoke(
            MethodHandles.Lookup lookup
            , MutableCallSite site
            , String degenerateName
            , MethodType type
            , Object[] args
    ) {

        try {

            // The key must be the last argument; the cast unboxes the Long the collector packed,
            // so the site's last parameter must be long.
            long encodedNameIndex = (long) args[args.length - 1];

            MethodHandle mh = createMethodHandle(lookup, site, degenerateName, type, encodedNameIndex);

            // The cast adapts boxing and reference types between the member's signature and the
            // site type so setTarget accepts it.
            MethodHandle castMH = MethodHandles.explicitCastArguments(mh, type);
            site.setTarget(castMH);
            // dropArguments already made mh accept the trailing key, so its arity equals
            // args.length and the whole array spreads in.
            MethodHandle m = mh.asSpreader(Object[].class, args.length);

            return (Object) m.invoke(args);
        } catch (Throwable t) {
            // Rethrows any throwable, checked ones included, unchanged to the site's caller.
            throw sneakyThrow(t);
        }
    }


    // Decodes the constant whose slot is held in the key's top bits; the key's low 42 bits give the XOR mask.
    private static int decodeNameIndex(long encodedNameIndex) {

        // Bits 46 and up give the slot. A slot decoded before, or holding something other than a
        // String (such as a preset Class), is returned at once, so each slot is decoded at most
        // once.
        int index = (int) (encodedNameIndex >>> 46);

        if (decodedNames[index] != null) {
            return index;
        }

        Object constant = constants[index];
        if (!(constant instanceof String)) {
            return index;
        }

        int add = 0;

        // Bits 42 to 47, a value from 0 to 63, pick the amount subtracted from every 7-bit field
        // below; 63 falls to the default.
        switch ((int) ((encodedNameIndex >>> 42) & 63)) {
            case 0:
                add = 13;
                break;
            case 1:
                add = 30;
                break;
            case 2:
                add = 63;
                break;
            case 3:
                add = 55;
                break;
            case 4:
                add = 52;
                break;
            case 5:
                add = 24;
                break;
            case 6:
                add = 40;
                break;
            case 7:
                add = 22;
                break;
            case 8:
                add = 3;
                break;
            case 9:
                add = 32;
                break;
            case 10:
                add = 33;
                break;
            case 11:
                add = 10;
                break;
            case 12:
                add = 18;
                break;
            case 13:
                add = 4;
                break;
            case 14:
                add = 48;
                break;
            case 15:
                add = 0;
                break;
            case 16:
                add = 36;
                break;
            case 17:
                add = 9;
                break;
            case 18:
                add = 27;
                break;
            case 19:
                add = 34;
                break;
            case 20:
                add = 2;
                break;
            case 21:
                add = 12;
                break;
            case 22:
                add = 60;
                break;
            case 23:
                add = 26;
                break;
            case 24:
                add = 11;
                break;
            case 25:
                add = 41;
                break;
            case 26:
                add = 46;
                break;
            case 27:
                add = 23;
                break;
            case 28:
                add = 57;
                break;
            case 29:
                add = 50;
                break;
            case 30:
                add = 56;
                break;
            case 31:
                add = 49;
                break;
            case 32:
                add = 15;
                break;
            case 33:
                add = 54;
                break;
            case 34:
                add = 38;
                break;
            case 35:
                add = 20;
                break;
            case 36:
                add = 43;
                break;
            case 37:
                add = 44;
                break;
            case 38:
                add = 25;
                break;
            case 39:
                add = 19;
                break;
            case 40:
                add = 62;
                break;
            case 41:
                add = 37;
                break;
            case 42:
                add = 39;
                break;
            case 43:
                add = 17;
                break;
            case 44:
                add = 45;
                break;
            case 45:
                add = 14;
                break;
            case 46:
                add = 28;
                break;
            case 47:
                add = 58;
                break;
            case 48:
                add = 47;
                break;
            case 49:
                add = 35;
                break;
            case 50:
                add = 59;
                break;
            case 51:
                add = 21;
                break;
            case 52:
                add = 8;
                break;
            case 53:
                add = 42;
                break;
            case 54:
                add = 31;
                break;
            case 55:
                add = 7;
                break;
            case 56:
                add = 53;
                break;
            case 57:
                add = 61;
                break;
            case 58:
                add = 29;
                break;
            case 59:
                add = 51;
                break;
            case 60:
                add = 1;
                break;
            case 61:
                add = 5;
                break;
            case 62:
                add = 6;
                break;
            default:
                add = 16;
                break;
        }

        // offs[0] comes from bits 35 to 41 down to offs[5] from bits 0 to 6, each minus add and
        // wrapped into 0..127; e.g. a field of 5 with add 13 gives -8, then 120.
        int[] offs = new int[6];
        for (int i = 0; i < 6; i++) {
            int offset = (int) ((encodedNameIndex >>> (7 * (5 - i))) & 127) - add;
            if (offset < 0) {
                offset = offset + 128;
            }
            offs[i] = offset;
        }

        char[] decodedName = ((String) constant).toCharArray();
        int j = 0;
        // Offsets repeat every six characters, so character 7 uses offs[1]; a zero offset ends the
        // loop and leaves the remaining characters as they were.
        while (j < decodedName.length) {
            int off = offs[j % offs.length];
            if (off == 0) {
                break;
            }
            decodedName[j] ^= off;
            j++;
        }

        // This stored entry is what the check at the top of the method tests; the constants entry
        // keeps its text until a resolver replaces it.
        decodedNames[index] = new String(decodedName);
        return index;
    }

    /**
     * Slot 1 holds a Class, so loadClass returns it directly without calling Class.forName.
     */
    private static void initConstants(){

        constants[0] = "";

        constants[1] = int.class;

        decodedNames[1] = "java/lang/Integer";

        constants[2] = "";

        constants[3] = "";

        constants[4] = "";
    }

    /**
     * Static bridge that lets callers in this package reach the private resolve of a given
     * instance.
     */
    static Object resolveFrom(OrderingAccessor accessor) {
        return accessor.resolve();
    }

    /**
     * Checks fields declared on clazz, then each interface recursively, depth first in
     * getInterfaces order; superclasses are not visited here, and findField walks them itself.
     */
    private static Field findFieldInHierarchy(Class clazz, String targetName, Class targetType) {
        Field f = findDeclaredField(clazz, targetName, targetType);
        if (f != null)
            return f;
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldInHierarchy(interfaces[i], targetName, targetType);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /**
     * Reads through the field reference built at construction, passing null as the argument.
     */
    private Object resolve() {
        return ordering.get(null);
    }

    /**
     * Same walk as findFieldInHierarchy, for methods: declared methods first, then each
     * interface's hierarchy, first match wins.
     */
    private static Method findMethodInHierarchy(Class clazz, String targetName, Class targetReturnType, int targetParamLength, Class[] targetParamTypes) {
        Method m = findDeclaredMethod(clazz, targetName, targetReturnType, targetParamLength, targetParamTypes);
        if (m != null)
            return m;
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], targetName, targetReturnType, targetParamLength, targetParamTypes);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    /**
     * Returns a slot's cached Method if it already has one. Otherwise it parses the decoded text,
     * searches the owner's superclass chain for a declared match and then the interfaces along
     * that chain, and caches the hit in the slot.
     */
    private static Method findMethod(long encodedNameIndex) {

        int nameIndex = decodeNameIndex(encodedNameIndex);
        Object nameOrMethod = constants[nameIndex];

        if (!(nameOrMethod instanceof String)) {
            return (java.lang.reflect.Method) nameOrMethod;
        } else {
            Class owner;
            int p1;
            int p2;
            String name;
            Class ret;
            int paramsLen;
            Class[] params;
            Method m;

            String valueOf = decodedNames[nameIndex];

            // owner, name, parameter types and return type are separated by '\b'
            p1 = valueOf.indexOf(8);
            // Each class in the text is a base-36 key resolved through loadClass, so resolving one
            // method can decode and load several other slots.
            owner = loadClass(Long.parseLong(valueOf.substring(0, p1), 36));
            p1 = p1 + 1;
            p2 = valueOf.indexOf(8, p1);
            name = valueOf.substring(p1, p2);

            // Counts the separators after the name, since every type token ends with one: owner,
            // name, P1, R each followed by '\b' gives 2, and the decrement leaves one parameter
            // with the last token as return type.
            paramsLen = -1;
            p1 = p2;
            do {
                paramsLen++;
                p1 = p1 + 1;
            } while ((p1 = valueOf.indexOf(8, p1)) > -1);
            params = new Class[--paramsLen];
            ret = null;
            p1 = p2 + 1;
            int k;
            // Reads paramsLen + 1 tokens into ret; all but the last are also stored as parameters,
            // so ret ends as the return type.
            for (int i = 0; i < paramsLen + 1; i++) {
                p2 = valueOf.indexOf(8, p1);
                ret = loadClass(Long.parseLong(valueOf.substring(p1, p2), 36));
                if (i < paramsLen) {
                    params[i] = ret;
                }
                p1 = p2 + 1;
            }

            // First pass: declared methods only, from owner up through its superclasses until
            // java.lang.Object has been checked.
            Class c = owner;
            while (true) {
                m = findDeclaredMethod(c, name, ret, paramsLen, params);
                if (m != null) {
                    constants[nameIndex] = m;
                    return m;
                }
                if (c.getName().equals("java.lang.Object"))
                    break;
                c = c.getSuperclass();
                // getSuperclass gives null for interfaces and primitives; the walk then continues
                // from a class loaded from a fixed key.
                if (c == null) {
                    c = loadClass(250816833970292L);
                }
            }

            // Second pass, reached only when no class in the chain declares the method: each
            // class's interfaces and their superinterfaces, in chain order.
            c = owner;
            while (true) {
                Class[] interfaces = c.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        m = findMethodInHierarchy(interfaces[i], name, ret, paramsLen, params);
                        if (m != null) {
                            constants[nameIndex] = m;
                            return m;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object"))
                    break;
                c = c.getSuperclass();
                if (c == null)
                    c = loadClass(250816833970292L);
            }

            // Message format, e.g. "NoSuchMethodException in A R m(P1, P2)" for owner A, return
            // type R and two parameters.
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
            k = 0;
            while (k < paramsLen) {
                errMsg.append(params[k].getName());
                if (++k < paramsLen)
                    errMsg.append(", ");
            }
            errMsg.append(')');
            throw new RuntimeException(errMsg.toString());
        }
    }

    /**
     * Same flow as findMethod, for fields. Each class up the superclass chain is checked for a
     * declared field and then for its interfaces before the walk moves to the next superclass.
     */
    private static Field findField(long encodedNameIndex) {

        int nameIndex = decodeNameIndex(encodedNameIndex);
        Object nameOrField = constants[nameIndex];

        if (!(nameOrField instanceof String)) {

            return (java.lang.reflect.Field) nameOrField;

        } else {

            String valueOf = decodedNames[nameIndex];

            // owner, name and type are separated by '\b'
            int p1 = valueOf.indexOf(8);
            Class fc = loadClass(Long.parseLong(valueOf.substring(0, p1), 36));
            p1 = p1 + 1;
            int p2 = valueOf.indexOf(8, p1);
            String name = valueOf.substring(p1, p2);
            p1 = p2 + 1;
            // The type key runs to the end of the text, with no trailing separator, unlike the
            // method format.
            Class ft = loadClass(Long.parseLong(valueOf.substring(p1), 36));

            Class clazz = fc;
            while (true) {
                Field f = findDeclaredField(clazz, name, ft);
                if (f != null) {
                    constants[nameIndex] = f;
                    return f;
                }
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findFieldInHierarchy(interfaces[i], name, ft);
                        if (f != null) {
                            constants[nameIndex] = f;
                            return f;
                        }
                    }
                }
                // java.lang.Object is searched like any other class before this check, so the
                // error is thrown only once it too had no match.
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer errMsg = new StringBuffer();
                    errMsg.append("NoSuchFieldException in ").append(fc.getName()).append(' ').append(ft.getName()).append(' ').append(name);
                    throw new RuntimeException(errMsg.toString());
                }
                clazz = clazz.getSuperclass();
                if (clazz == null)
                    clazz = loadClass(250816833970292L);
            }

        }
    }


    /**
     * Loads the class with Class.forName from the decoded name the first time and caches the Class
     * in the slot; a slot already holding a Class, such as slot 1, is returned as it is.
     */
    private static Class loadClass(long encodedNameIndex) {

        Class clazz = null;

        int index = decodeNameIndex(encodedNameIndex);
        Object constant = constants[index];

        try {
            if (constant instanceof String) {

                String className = decodedNames[index];
                clazz = Class.forName(className);

                constants[index] = (Object) clazz;

                return clazz;
            }
        } catch (Exception e) {
            // Loading failures such as ClassNotFoundException become a RuntimeException carrying
            // only the exception's text.
            throw new RuntimeException(e.toString());
        }

        // Reached for non-String slots; the cast fails if the slot holds a Field or Method, so
        // class keys and member keys need separate slots.
        clazz = (java.lang.Class) constant;
        return clazz;
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, escape without wrapping; the
     * RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The (int, long)String call site is linked once and cached in cell 0; each call reads the
     * site's current target, so after the first call retargets it the linking step is skipped.
     */
    private static String resolveString(int index, long key) {

        // Two threads may both see null and both link; keep stores only the first cell and both go
        // on with that one.
        LinkCell link = LinkCell.cells.get(0);
        if (link == null) {
            try {
                MethodHandle bootstrap =           bootstrapHandle();
                MethodHandles.Lookup caller =      MethodHandles.lookup();
                String mixed =                     "";
                MethodType      methodType =       stringType();
                link = LinkCell.keep(0, LinkCell.site(bootstrap, caller, mixed, methodType), null);
            } catch (LinkageError e) {
                // A LinkageError while linking is cached, so every later call rethrows that same
                // error from get instead of retrying.
                link = LinkCell.keep(0, null, e);
            }
        }
        try {
            CallSite site = (CallSite) link.get();
            MethodHandle target = site.getTarget();
            MethodHandle invoke = target;
            // invokeExact needs the target type to be exactly (int, long)String, which
            // LinkCell.site checked at link time.
            return (String) invoke.invokeExact(index, key);
        } catch (Throwable x) {
            // Rethrows whatever the target threw, unwrapped.
            throw LinkCell.pass(x);
        }
    }


    /**
     * Looks up a static method of this class with bootstrapType's shape once and caches the handle
     * in cell 1; a reflective failure is cached as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell link = LinkCell.cells.get(1);
        if (link == null) {
            try {
                link = LinkCell.keep(1, MethodHandles.lookup().findStatic(OrderingAccessor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                link = LinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the shape bootstrap has.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class

                , new Class[]{
                        MethodHandles.Lookup.class, String.class, MethodType.class
                });
    }

    /**
     * Site type for resolveString: an int and a long in, a String out.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class

                , new Class[]{int.class, long.class

                });
    }

    /**
     * Same caching scheme in cell 2, for the handle that bootstrap's collector forwards to.
     */
    private static MethodHandle linkHandle() {
        LinkCell link = LinkCell.cells.get(2);
        if (link == null) {
            try {
                link = LinkCell.keep(2, MethodHandles.lookup().findStatic(OrderingAccessor.class, "", linkType()), null);
            } catch (ReflectiveOperationException e) {
                link = LinkCell.keep(2, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                link = LinkCell.keep(2, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The shape linkAndInvoke has: bootstrap binds the leading four arguments, and the Object[]
     * comes from asCollector.
     */
    private static MethodType linkType() {
        return MethodType.methodType(Object.class

                , new Class[]{
                        MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, MethodType.class, Object[].class
                });


    }

    /**
     * Write-once holder for a linked value or the LinkageError linking produced, kept in one of
     * three shared atomic slots.
     */
    private static final class LinkCell {
        /**
         * Slot 0 holds resolveString's call site, slot 1 the bootstrap handle, slot 2 the link
         * handle.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only while the slot is empty, so the first stored cell wins and
         * later callers get that cell back, value or error alike.
         */
        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is rethrown on every call; in each keep call here, one of value and error
         * is null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type); the result must be a CallSite
         * whose target type equals args[2]. Errors pass through and other throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle target, Object... args) {
            try {
                Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires target to take a Lookup first and at least two arguments, invokes it and casts
         * the result through identity on the Class in args[2]; non-Error throwables become
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise an IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError is built to match the exception, or else an
         * IncompatibleClassChangeError, with the exception's cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError type = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                type = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                type = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                type = new NoSuchFieldError(e.getMessage());
            }
            type.initCause(e.getCause() == null ? e : e.getCause());
            return type;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, so resolveString can throw the target's exception
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }


}
