/*
 * Defines a fixed set of named category instances, each holding a label, an optional description
 * and an int value, built once in the static initializer and collected in a shared list that
 * getAll returns. Labels and descriptions come from decodeString0 through decodeString9, each of
 * which links its own call site through one shared bootstrap handle on first use and keeps the
 * result, or the LinkageError, in a slot of Linkage.cells. A reflective resolver turns a packed
 * long into a cached Class, Field or Method. decodeIndex picks a slot from the high bits and
 * decodes that slot's text into stringCache once. resolveField, resolveMethod and loadClass then
 * parse that text and replace the cache entry with the resolved object. bootstrapCallSite and
 * invokeLinked tie these lookups to MutableCallSite targets, so the first call resolves a handle
 * and retargets the site to it.
 */
package app.linkage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Both constructors are private, so the only instances are the ones the static block creates.
 * Callers reach them through the public static fields or the list from getAll.
 */
public class Category implements Named {
    /**
     * Returned by both toString and getName.
     */
    private String label;
    /**
     * Set to an empty string when the two-argument constructor is used. Only amber and coral are
     * built with a separate description.
     */
    private String description;
    /**
     * The int passed at construction, returned unchanged by getValue. For example, darkSlate is
     * built with -14385007 and none with 0.
     */
    private int value;

    /**
     * Per-slot resolver state. A slot holds text (a String) until it is resolved; after that it
     * holds the Class, Field or Method that was found. decodeIndex chooses the slot.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text per slot. A non-null entry tells decodeIndex that the slot is already decoded,
     * so each slot's text is decoded at most once.
     */
    private static final String[] stringCache = new String[5];

    private Category(String label, String description, int value) {
        this.label = label;
        this.description = description;
        this.value = value;
    }

    private Category(String label, int value) {
        // Delegates with an empty description, so getDescription never returns null for these
        // instances.
        this(label, "", value);
    }

    @Override
    public String toString() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the Field for a packed long. The first call for a slot parses the decoded text as
     * owner id, name and type id, with the ids written in base 36 (Character.MAX_RADIX). For
     * example, the id text "2s" parses to 2*36+28 = 100, which is then passed to loadClass. The
     * search result is cached.
     */
    private static Field resolveField(long l) {
        int index = decodeIndex(l);

        Object o = cache[index];
        // A String in the slot means it is not yet resolved. Any other content goes to the else
        // branch and is returned directly, so after the first success a lookup is one array read.
        if (o instanceof String) {
            // Decoded field data: owner class, field name and field type, separated by '\b'.
            String s = stringCache[index];

            int start = 0;
            // If the text has no '\b', indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            int end = s.indexOf('\b', start);

            // Class from which the field is resolved.
            Class inheritedCls = loadClass(Long.parseLong(s.substring(start, end), Character.MAX_RADIX));

            start = end + 1;
            end = s.indexOf('\b', start);

            // Field name.
            String name = s.substring(start, end);

            // The type id runs to the end of the text, so no trailing separator follows it here,
            // unlike the method text in resolveMethod.
            start = end + 1;

            // Field type.
            Class fieldCls = loadClass(Long.parseLong(s.substring(start), Character.MAX_RADIX));

            // Search each class in the hierarchy (including inheritedCls) and its interfaces for a matching field.
            Class cls = inheritedCls;
            // Walks from inheritedCls up the superclass chain. At each level it checks declared
            // fields, then every superinterface recursively. The first match wins, so a field in a
            // subclass hides a field with the same name and type higher up.
            do {
                Field f = matchDeclaredField(cls, name, fieldCls);

                // Storing the Field over the String makes later calls for this slot take the fast
                // else branch.
                if (f != null) {
                    // Cache the field.
                    cache[index] = f;
                    return f;
                } else {
                    // No match in given class. Try interfaces now.
                    Class[] interfaces = cls.getInterfaces();
                    if (interfaces != null) {
                        int len = interfaces.length;
                        for (int e = 0; e < len; e++) {
                            // Interfaces are searched in getInterfaces order, so the first
                            // interface that declares the field decides the result.
                            Field match = findFieldInHierarchy(interfaces[e], name, fieldCls);

                            if (match != null) {
                                // Cache the field.
                                cache[index] = match;

                                return match;
                            }
                        }
                    }
                }

                // Get superclass of the class.
                if (cls.getName().equals("java.lang.Object")) {
                    // The test comes after the search, so java.lang.Object is itself searched once
                    // before the loop stops.
                    break;
                }

                // getSuperclass returns null for interfaces and primitive types. In that case the
                // search continues from the class stored under a fixed packed id instead of
                // ending.
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = loadClass(222325510383382L);
                }
            } while (true);

            // Field not found. Propagate as a RuntimeException.
            StringBuffer buf = new StringBuffer();
            // The message has the form "NoSuchFieldException in <owner> <type> <name>". It is
            // thrown as an unchecked RuntimeException, so callers never see a checked reflective
            // exception.
            buf.append("NoSuchFieldException")
                    .append(" in ").append(inheritedCls.getName())
                    .append(' ').append(fieldCls.getName())
                    .append(' ').append(name);

            throw new RuntimeException(buf.toString());
        } else {
            return (Field) o;
        }
    }

    /**
     * Searches the class's own declared methods, then each of its superinterfaces recursively,
     * depth first. It never follows superclasses; resolveMethod walks those itself and calls this
     * only for interfaces.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int parameterLen, Class[] parameterTypes) {
        // Search provided class for matching method.
        Method match = matchDeclaredMethod(cls, name, returnType, parameterLen, parameterTypes);

        if (match != null) {
            return match;
        }

        // Match not yet found. Search interfaces of cls.
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            int len = interfaces.length;
            // When two superinterfaces declare the same signature, the one listed first by
            // getInterfaces wins.
            for (int e = 0; e < len; e++) {
                match = findMethodInHierarchy(interfaces[e], name, returnType, parameterLen, parameterTypes);

                if (match != null) {
                    return match;
                }
            }
        }

        // Match not found in this class or its interfaces.
        return null;
    }

    /**
     * Turns a packed class id into a Class. The first use of a slot runs Class.forName on the
     * decoded text and caches the Class. A slot preset to a Class, as init does with int.class in
     * slot 1, is returned as is; this is how a primitive type, which Class.forName cannot load by
     * name, can be returned.
     */
    private static Class loadClass(long l) {
        int index = decodeIndex(l);
        Object o = cache[index];

        try {
            if (o instanceof String) {
                o = Class.forName(stringCache[index]);
                cache[index] = o;
                return (Class) o;
            }
        } catch (Exception ex) {
            // Any failure, such as ClassNotFoundException, is rethrown with only the exception's
            // toString text, and the original is not attached as the cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class) o;
    }

    /**
     * Same search shape as findMethodInHierarchy, but for fields: the declared fields first, then
     * each superinterface recursively, returning null if none matches.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        // Search provided class for matching field.
        Field match = matchDeclaredField(cls, name, type);

        if (match != null) {
            return match;
        }

        // Match not yet found. Search interfaces of cls.
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            int len = interfaces.length;
            for (int e = 0; e < len; e++) {
                match = findFieldInHierarchy(interfaces[e], name, type);

                if (match != null) {
                    return match;
                }
            }
        }

        // Match not found in this class or its interfaces.
        return null;
    }

    public int getValue(){
        return value;
    }

    /**
     * Seeds the resolver slots before any decoding. Slots 0, 2, 3 and 4 hold text to be decoded on
     * first use. Slot 1 has its stringCache entry set, so decodeIndex treats it as already decoded
     * and loadClass returns int.class from it directly.
     */
    private static void init() {
        Object[] cache = Category.cache;
        cache[0] = " \t.";
        cache[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Looks only at methods declared by cls, at any access level, and ignores inherited ones. A
     * method matches when its name is equal and its return type and each parameter type are the
     * identical Class objects (==), so a covariant or boxed type does not match. The first match
     * in getDeclaredMethods order is returned.
     */
    private static Method matchDeclaredMethod(Class cls, String name, Class returnType, int parameterLen, Class[] parameterTypes) {
        Method[] methods = cls.getDeclaredMethods();

        for (Method m : methods) {
            if (m.getName().equals(name)
                    && m.getReturnType() == returnType) {
                Class[] mParTypes = m.getParameterTypes();

                if (mParTypes.length == parameterLen) {
                    int p = 0;
                    while (true) {
                        // The check comes before the comparison, so a zero-parameter method
                        // matches as soon as its parameter count is equal.
                        if (p >= parameterLen) {
                            // All parameter types match.
                            return m;
                        }
                        if (mParTypes[p] != parameterTypes[p]) {
                            break;
                        }
                        p++;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Bootstrap for a call site of type invokedType. The site starts out pointing at
     * bootstrapInvokeHandle, so its first call gets lookup, site, name, type and an Object[] of
     * the actual arguments. For invokedType (Object,long)Object, asCollector gives
     * (Lookup,MutableCallSite,String,MethodType,Object,Object)Object. insertArguments removes the
     * first four parameters, and explicitCastArguments gives (Object,long)Object, which boxes the
     * long into a Long.
     */
    private static java.lang.invoke.CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String invokedName, java.lang.invoke.MethodType invokedType) {
        java.lang.invoke.MutableCallSite cs = new java.lang.invoke.MutableCallSite(invokedType);

        try {
            java.lang.invoke.MethodHandle mh = bootstrapInvokeHandle();

            // Collect the call arguments into an array and bind the linkage arguments in front.
            mh = mh.asCollector(Object[].class, invokedType.parameterCount());
            mh = java.lang.invoke.MethodHandles.insertArguments(
                    mh,
                    0,
                    lookup,
                    cs,
                    invokedName,
                    invokedType);

            // Adapt the handle to the call site type.
            mh = java.lang.invoke.MethodHandles.explicitCastArguments(mh, invokedType);

            // Set the target.
            cs.setTarget(mh);
        } catch (Exception ex) {
            // Keeps the original exception as the cause and adds the site name and type to the
            // message.
            throw new RuntimeException("" + " : " + invokedName + " : " + invokedType.toString(), ex);
        }

        return cs;
    }

    /**
     * Builds the handle for one call site. A first character of 193, 68, 218 or 225 means field
     * access: instance getter, instance setter, static getter and static setter, in that order.
     * Any other character means a method: 65 is virtual, 114 is static and the rest are special.
     * encType is the packed long that names the member.
     */
    private static java.lang.invoke.MethodHandle resolveHandle(
            java.lang.invoke.MethodHandles.Lookup lookup,
            java.lang.invoke.MutableCallSite cs,
            String invokedName,
            java.lang.invoke.MethodType invokedType,
            long encType
    ) {
        // The first character of the name selects the kind of access.
        char i = invokedName.charAt(0);
        java.lang.invoke.MethodHandle mHandle = null;
        java.lang.reflect.Field f = null;
        java.lang.reflect.Method m = null;

        try {
            switch (i) {
                case 193:
                case 68:
                case 218:
                case 225:
                    // Retrieve field and associated elements from encoded String and cache.
                    f = resolveField(encType);

                    Class cls = f.getDeclaringClass();
                    String name = f.getName();
                    Class type = f.getType();

                    switch (i) {
                        case 193:
                            // Get instance field.
                            mHandle = lookup.findGetter(cls, name, type);
                            break;
                        case 68:
                            mHandle = lookup.findSetter(cls, name, type);
                            break;
                        case 218:
                            mHandle = lookup.findStaticGetter(cls, name, type);
                            break;
                        default:
                            // Because the outer case admits only four values, this branch is
                            // reached only for 225.
                            mHandle = lookup.findStaticSetter(cls, name, type);
                            break;
                    }
                    break;
                default:
                    // Retrieve method and associated elements from encoded String and cache.
                    m = resolveMethod(encType);

                    cls = m.getDeclaringClass();
                    name = m.getName();
                    java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                    switch (i) {
                        case 65:
                            // Virtual or interface method.
                            mHandle = lookup.findVirtual(cls, name, mt);
                            break;
                        case 114:
                            // Static method.
                            mHandle = lookup.findStatic(cls, name, mt);
                            break;
                        default:
                            // Any other tag: special invocation.
                            mHandle = lookup.findSpecial(cls, name, mt, lookup.lookupClass());
                            break;
                    }
            }

            // Add a trailing long parameter that the handle ignores.
            return java.lang.invoke.MethodHandles.dropArguments(mHandle, invokedType.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The message lists the exception class, then the field or method if one was resolved
            // (otherwise " null "), then the exception text. The original exception is not
            // attached as the cause.
            StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : (m != null ? m.toString() : " null "))
                    .append(" : ").append(ex.toString());

            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The first-call target set up by bootstrapCallSite. The last element of args is the packed
     * long, boxed as a Long by the cast in bootstrapCallSite. The method retargets the site so
     * later calls go straight to the resolved handle, then runs that handle once for this call by
     * spreading args back into separate arguments.
     */
    private static Object invokeLinked(
            java.lang.invoke.MethodHandles.Lookup lookup,
            java.lang.invoke.MutableCallSite cs,
            String invokedName,
            java.lang.invoke.MethodType invokedType,
            Object[] args
    ) {
        try {
            // Retrieve field or method.
            java.lang.invoke.MethodHandle mHandle = resolveHandle(lookup, cs, invokedName, invokedType, ((Long) args[args.length - 1]).longValue());

            // Set the target.
            cs.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(mHandle, invokedType));

            // Invoke the method.
            return mHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrow throws t itself, checked or not, so the throw statement only satisfies the
            // compiler and never completes.
            throw rethrow(t);
        }
    }

    /**
     * Returns the slot index held in the top 18 bits of l. For example, l = 3L << 46 gives slot 3.
     * On the first call for a slot that still holds text, the method also decodes that text into
     * stringCache. A slot already decoded, or holding a non-String, is returned without any work.
     */
    private static int decodeIndex(long l) {
        char[] c;
        String s;

        // Treat the index in the higher order bits as unencrypted.
        int index = (int) (l >>> 46);

        String s1 = stringCache[index];
        if (s1 != null) {
            // String is already decoded.
            return index;
        } else {
            // Decode the corresponding property.
            Object o = cache[index];

            if (o instanceof String) {
                s = (String) o;
            } else {
                return index;
            }
        }

        // Key offset selected by the six bits below the index.
        int offset = index((int) (l >>> 42 & 63));

        // Six 7-bit key values taken from the low bits.
        int[] m = new int[6];

        // m[0] comes from bits 35 to 41 and m[5] from bits 0 to 6. Each value minus the offset is
        // wrapped into 0 to 127. For example, a field of 5 with an offset of 10 gives -5 + 128 =
        // 123.
        for (int i = 0, k; i < m.length; i++) {
            k = (int) (l >>> (7 * (5 - i)) & 127) - offset;

            if (k < 0) {
                k += 128;
            }

            m[i] = k;
        }

        // Create an array to hold each character.
        c = s.toCharArray();

        for (int i = 0, k; i < c.length; i++) {
            // The six key values repeat, so character 6 uses m[0] again.
            k = m[i % m.length];

            // A zero key stops decoding early, and every character from that position on is kept
            // as it is.
            if (k == 0) {
                break;
            }

            c[i] ^= k;
        }

        // Storing the result marks the slot as decoded, so later calls return at the stringCache
        // check.
        stringCache[index] = new String(c);

        // Return original index.
        return index;
    }

    /**
     * Maps each input from 0 to 62 to a different offset between 0 and 63. Any other input falls
     * to 63, which no case uses, so the inputs 0 to 63 cover every offset exactly once. For
     * example, 0 maps to 37.
     */
    private static int index(int i) {
        switch (i) {
            case 0:
                return 37;
            case 1:
                return 10;
            case 2:
                return 19;
            case 3:
                return 41;
            case 4:
                return 2;
            case 5:
                return 54;
            case 6:
                return 60;
            case 7:
                return 14;
            case 8:
                return 7;
            case 9:
                return 4;
            case 10:
                return 18;
            case 11:
                return 55;
            case 12:
                return 8;
            case 13:
                return 56;
            case 14:
                return 44;
            case 15:
                return 43;
            case 16:
                return 17;
            case 17:
                return 3;
            case 18:
                return 49;
            case 19:
                return 16;
            case 20:
                return 53;
            case 21:
                return 5;
            case 22:
                return 40;
            case 23:
                return 11;
            case 24:
                return 61;
            case 25:
                return 12;
            case 26:
                return 6;
            case 27:
                return 36;
            case 28:
                return 27;
            case 29:
                return 42;
            case 30:
                return 33;
            case 31:
                return 62;
            case 32:
                return 23;
            case 33:
                return 32;
            case 34:
                return 31;
            case 35:
                return 57;
            case 36:
                return 51;
            case 37:
                return 24;
            case 38:
                return 52;
            case 39:
                return 30;
            case 40:
                return 1;
            case 41:
                return 20;
            case 42:
                return 50;
            case 43:
                return 59;
            case 44:
                return 47;
            case 45:
                return 13;
            case 46:
                return 29;
            case 47:
                return 45;
            case 48:
                return 21;
            case 49:
                return 25;
            case 50:
                return 15;
            case 51:
                return 9;
            case 52:
                return 58;
            case 53:
                return 22;
            case 54:
                return 46;
            case 55:
                return 48;
            case 56:
                return 0;
            case 57:
                return 28;
            case 58:
                return 35;
            case 59:
                return 38;
            case 60:
                return 39;
            case 61:
                return 34;
            case 62:
                return 26;
            default:
                return 63;
        }
    }

    /**
     * Looks only at fields declared by cls, at any access level, and requires an equal name and
     * the identical type (==). The first match in getDeclaredFields order is returned.
     */
    private static Field matchDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();

        for (Field f : fields) {
            if (f.getName().equals(name)
                    && f.getType() == type) {
                // Field found.
                return f;
            }
        }

        return null;
    }

    /**
     * Empties the list, then drops it and seven of the public fields; none is left set. After
     * this, getAll returns null, and a second call throws NullPointerException at
     * registry.clear().
     */
    public static void clear() {
        registry.clear();
        registry = null;
        darkSlate = null;
        cream = null;
        sage = null;
        navy = null;
        amber = null;
        coral = null;
        teal = null;
    }

    public static java.util.List<Category> getAll() {
        // Returns the list itself rather than a copy, so changes a caller makes are seen by every
        // later caller.
        return registry;
    }

    /**
     * Returns the Method for a packed long. The decoded text is owner id, name, then type ids each
     * followed by '\b', and the last type id is the return type. The superclass chain is searched
     * first, then the interfaces along that chain. So a method declared by any superclass wins
     * over a matching interface method, unlike resolveField, which checks interfaces at each
     * level.
     */
    private static Method resolveMethod(long l) {
        int index = decodeIndex(l);

        Object o = cache[index];

        if (!(o instanceof String)) {
            return (Method) o;
        }

        // Decoded method data: owner class, method name, parameter types and return type, separated by '\b'.
        String s1 = stringCache[index];

        int start = 0;
        int end = s1.indexOf('\b', start);

        // Class from which the method is resolved.
        Class inheritedCls = loadClass(Long.parseLong(s1.substring(start, end), Character.MAX_RADIX));

        start = end + 1;
        end = s1.indexOf('\b', start);

        // Method name.
        String name = s1.substring(start, end);

        // Count the type entries that follow the name.
        int typeCount = -1;
        int pos = end;
        // Counts the separators after the name. For "o\bm\bp\br\b" the name ends at index 3,
        // separators are found at 5 and 7, so typeCount is 2: one parameter type p and the return
        // type r. A missing trailing separator makes the last substring call throw.
        do {
            typeCount++;
            pos++;
        } while ((pos = s1.indexOf('\b', pos)) > -1);

        // Parameter types (the last type entry is the return type).
        Class[] types = new Class[typeCount - 1];
        Class returnType = null;

        start = end + 1;
        for (int i = 0; i < typeCount; i++) {
            end = s1.indexOf('\b', start);
            // Every entry is loaded into returnType, so after the loop it holds the last entry,
            // while the earlier entries fill types.
            returnType = loadClass(Long.parseLong(s1.substring(start, end), Character.MAX_RADIX));

            if (i < types.length) {
                // Parameter type found. Add to parameters array.
                types[i] = returnType;
            }

            start = end + 1;
        }

        // Search each superclass in the hierarchy (including inheritedCls) for a matching method.
        Class cls = inheritedCls;
        do {
            Method match = matchDeclaredMethod(cls, name, returnType, types.length, types);

            if (match != null) {
                // Cache the method.
                cache[index] = match;
                return match;
            }

            // Get superclass of the class.
            if (cls.getName().equals("java.lang.Object")) {
                // java.lang.Object is searched before the loop stops, as in resolveField.
                break;
            }

            cls = cls.getSuperclass();
            if (cls == null) {
                // A null superclass is replaced by the class stored under the same fixed packed id
                // used in resolveField, so the walk continues from there.
                cls = loadClass(222325510383382L);
            }
        } while (true);

        // Match not found. Search the interfaces along the hierarchy.
        cls = inheritedCls;
        // The second walk runs only after no class in the chain declared the method, checking
        // every superinterface of each level from inheritedCls upward.
        do {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                int len = interfaces.length;
                for (int e = 0; e < len; e++) {
                    Method match = findMethodInHierarchy(interfaces[e], name, returnType, types.length, types);

                    if (match != null) {
                        // Cache the method.
                        cache[index] = match;
                        return match;
                    }
                }
            }

            if (cls.getName().equals("java.lang.Object")) {
                break;
            }

            cls = cls.getSuperclass();
            if (cls == null) {
                cls = loadClass(222325510383382L);
            }
        } while (true);

        // Match not yet found. Propagate as RuntimeException.
        StringBuffer buf = new StringBuffer();
        // The message has the form "NoSuchMethodException in <owner> <return> <name>(<param>,
        // ...)".
        buf.append("NoSuchMethodException")
                .append(" in ").append(inheritedCls.getName())
                .append(' ').append(returnType.getName())
                .append(' ').append(name).append('(');

        for (int i = 0; i < types.length; ) {
            buf.append(types[i].getName());
            // The index is increased inside the test, so a comma goes only between names and none
            // follows the last.
            if (++i < types.length) {
                buf.append(", ");
            }
        }
        buf.append(')');

        throw new RuntimeException(buf.toString());
    }

    @Override
    public String getName() {
        return this.label;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds one link result per cell, either a value or a LinkageError. Cells 0 and 2 to 10 hold
     * the call sites of decodeString0 to decodeString9, cell 1 holds bootstrapHandle and cell 11
     * holds bootstrapInvokeHandle.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null stores only the first result when threads race. Reading the
            // cell back gives every racer that same Linkage, so a stored error stays even if
            // another thread's attempt succeeded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The stored error is thrown again on every call, so a failed link fails every
                // later use the same way, without running the bootstrap again.
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap with arguments (lookup, name, type). It requires the result to be a
         * CallSite whose target type equals arguments[2], the requested type. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }

                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }

                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise the checks run in order and the last match
         * wins, with IncompatibleClassChangeError as the default. The cause is set to the
         * exception's own cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked rethrow as rethrow in the outer class.
            throw (T) throwable;
        }
    }

    /**
     * The first call links a call site of type (int,long)String through bootstrapHandle with the
     * name "" and stores it in cell 0. Later calls reuse that site.
     */
    private static String decodeString0(int index, long info) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact call type. The int and long arguments and the String
            // cast together form (int,long)String, which must equal the site's target type that
            // Linkage.site checked.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up a static method of Category by the name "" with the type from bootstrapType, once,
     * and caches the handle or the mapped failure in cell 1.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
                        Category.class,
                        "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite, the parameter list Linkage.site supplies to the
     * bootstrap.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] invokedType = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, invokedType);
    }

    /**
     * (int,long)String, the type every decodeStringN site must have and that Linkage.site checks.
     */
    private static java.lang.invoke.MethodType stringSiteType() {
        Class<?>[] stringType = { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, stringType);
    }

    /**
     * Same linking as decodeString0 but in cell 2, so this method gets its own call site even
     * though the bootstrap and type are the same.
     */
    private static String decodeString1(int index, long info) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeString2(int index, long info) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeString3(int index, long info) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeString4(int index, long info) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeString5(int index, long info) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeString6(int index, long info) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeString7(int index, long info) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeString8(int index, long info) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 10, the last of the string-site cells; cell 11 belongs to bootstrapInvokeHandle.
     */
    private static String decodeString9(int index, long info) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, info);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up, once, the static method of Category named "" with the type from invokeSiteType,
     * and caches it in cell 11. bootstrapCallSite uses it as the first target of each call site.
     */
    private static java.lang.invoke.MethodHandle bootstrapInvokeHandle() {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, java.lang.invoke.MethodHandles.lookup().findStatic(
                        Category.class,
                        "",
                        invokeSiteType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(11, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType invokeSiteType() {
        // (Lookup, MutableCallSite, String, MethodType, Object[])Object, the same parameter list
        // as invokeLinked.
        Class<?>[] invokedType = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class };
        return java.lang.invoke.MethodType.methodType(Object.class, invokedType);
    }

    static {
        // Runs before any construction, so the resolver slots hold their seed entries before this
        // block calls the first decodeString method.
        init();
        // Each label comes from a decodeStringN call with its own slot number and a shared packed
        // long. The second argument is the category's int value.
        darkSlate = new Category(decodeString0(242, 298690238147715L), -14385007);
        cream = new Category(decodeString1(243, 298690238147715L), -2914273);
        sage = new Category(decodeString2(244, 298690238147715L), -2745594);
        navy = new Category(decodeString3(245, 298690238147715L), -14970556);
        // amber and coral use the three-argument constructor, taking their descriptions from
        // decodeString5 and decodeString7.
        amber = new Category(decodeString4(246, 298690238147715L), decodeString5(247, 298690238147715L), -7926107);
        coral = new Category(decodeString6(248, 298690238147715L), decodeString7(249, 298690238147715L), -2419323);
        teal = new Category(decodeString8(250, 298690238147715L), -12170992);
        none = new Category(decodeString9(251, 298690238147715L), 0);

        // The list order differs from the construction order: none comes first and darkSlate last.
        // getAll exposes this order.
        registry = new java.util.ArrayList<>();
        Category.registry.add(Category.none);
        Category.registry.add(Category.sage);
        Category.registry.add(Category.coral);
        Category.registry.add(Category.amber);
        Category.registry.add(Category.navy);
        Category.registry.add(Category.teal);
        Category.registry.add(Category.cream);
        Category.registry.add(Category.darkSlate);
    }

    /**
     * These fields are public and not final: the static block assigns them, clear sets them to
     * null, and any caller can reassign them.
     */
    public static Category darkSlate;
    public static Category cream;
    public static Category sage;
    public static Category navy;
    public static Category amber;
    public static Category coral;
    public static Category teal;
    public static Category none;
    /**
     * Set by the static block, returned by getAll and set to null by clear.
     */
    private static java.util.List<Category> registry;
}
