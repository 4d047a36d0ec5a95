/*
 * Gives callers float read and write access to three fields of any object through accessors built
 * in the constructor, whose field names come from decodeName0, decodeName1 and decodeName2. Those
 * name lookups go through lazily linked call sites, and LinkageCell caches each link or link
 * failure in one shared atomic slot array. A call site from bootstrapCallSite starts at a
 * collector that, on its first call, turns the trailing long key into a field or method handle and
 * retargets the site to that handle. Keys index static tables whose String entries are decoded
 * once into memberNames, then resolved and cached in place as Class, Field or Method objects.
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
 * Each instance holds its own three accessors, while all member tables and link caches are static
 * and shared by every instance.
 */
public class FloatPropertyBinder extends BaseAccessor {

    /**
     * Accessor for the first float field, set once in the constructor and never reassigned.
     */
    private final Accessor xAccessor;

    private final Accessor yAccessor;

    private final Accessor zAccessor;

    public FloatPropertyBinder() {
        super(Binding.L);
        // Each accessor is created with float.class as its field type, from a name returned by one
        // of three separate call sites in slots 0, 2 and 3 of LinkageCell.cells. Each site is
        // linked on the first construction, and a link failure is cached and rethrown by every
        // later construction.
        xAccessor = newFieldRef(decodeName0(439, 327653799604083L), Accessors.enabled, float.class);
        yAccessor = newFieldRef(decodeName1(440, 327653799604083L), Accessors.enabled, float.class);
        zAccessor = newFieldRef(decodeName2(441, 327653799604083L), Accessors.enabled, float.class);
    }

    /**
     * The private getters and setters only delegate to the matching accessor; the static ...On
     * wrappers below are the way other classes in the package reach them.
     */
    private float getXValue(Object object) {
        return xAccessor.getFloat(object);
    }

    private float getYValue(Object object) {
        return yAccessor.getFloat(object);
    }

    private float getZValue(Object object) {
        return zAccessor.getFloat(object);
    }

    private void setXValue(Object object, float value) {
        xAccessor.setFloat(object, value);
    }

    private void setYValue(Object object, float value) {
        yAccessor.setFloat(object, value);
    }

    private void setZValue(Object object, float value) {
        zAccessor.setFloat(object, value);
    }

    /**
     * The binder is passed explicitly and each wrapper forwards to one private method with no
     * checks of its own, so a null binder fails with NullPointerException.
     */
    static void setXValueOn(FloatPropertyBinder binder, Object object, float value) {
        binder.setXValue(object, value);
    }

    static float getXValueOn(FloatPropertyBinder binder, Object object) {
        return binder.getXValue(object);
    }

    static void setYValueOn(FloatPropertyBinder binder, Object object, float value) {
        binder.setYValue(object, value);
    }

    static float getYValueOn(FloatPropertyBinder binder, Object object) {
        return binder.getYValue(object);
    }

    static void setZValueOn(FloatPropertyBinder binder, Object object, float value) {
        binder.setZValue(object, value);
    }

    static float getZValueOn(FloatPropertyBinder binder, Object object) {
        return binder.getZValue(object);
    }

    /**
     * Indexed by the slot number that resolveNameIndex takes from a key. Each slot starts as a
     * String or a Class, and after resolution a String slot holds the resolved Class, Field or
     * Method instead.
     */
    private static final Object[] resolvedMembers;

    /**
     * Decoded text for each slot, filled lazily; a non-null entry tells resolveNameIndex that this
     * slot is already decoded.
     */
    private static final String[] memberNames;

    static {
        // Both arrays must exist before initTables writes into them. Their length of 5 bounds
        // every slot a key may select, so a larger index throws ArrayIndexOutOfBoundsException.
        resolvedMembers = new Object[5];
        memberNames = new String[5];
        initTables();
    }

    private static void initTables() {
        // String entries are encoded placeholders that resolveNameIndex decodes on first use.
        resolvedMembers[0] = "";
        // Slot 1 is preset to a Class and given text up front, so resolveNameIndex skips decoding
        // it and resolveClass returns int.class without calling Class.forName.
        resolvedMembers[1] = int.class;
        memberNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    // Descriptor layout: owner class key, field name, field type key, separated by char 8.
    private static Field resolveField(long key) {
        // Decodes the slot's text if needed. The slot then holds either the encoded String,
        // meaning unresolved, or a cached Field.
        int index = resolveNameIndex(key);
        Object member = resolvedMembers[index];
        if (member instanceof String) {
            String descriptor = memberNames[index];
            int start = descriptor.indexOf(8);
            // Class keys are written in base 36, so a segment such as 10 parses to 36 and is then
            // looked up through resolveClass like any other key.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            // The type segment runs to the end of the text, so unlike resolveMethod no trailing
            // separator is needed here.
            Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36));

            // Search order at each level: fields declared on the class, then each interface
            // hierarchy depth-first, then the superclass. The first field matching the exact name
            // and type wins and is cached.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    resolvedMembers[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                        if (inherited != null) {
                            resolvedMembers[index] = inherited;
                            return inherited;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, the type and the field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException");
                    message.append(" in ");
                    message.append(owner.getName());
                    message.append(' ');
                    message.append(type.getName());
                    message.append(' ');
                    message.append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types, and the walk then
                // continues from the class resolved with a fixed key instead.
                if (current == null) {
                    current = resolveClass(252743011055770L);
                }
            }
        } else {
            return (Field) member;
        }
    }

    /**
     * Depth-first search of one interface and its superinterfaces for a declared field with the
     * exact name and type, returning the first hit or null. Superclasses are not visited here
     * because resolveField walks those itself.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class rtypeArg) {
        Field field = null;
        Field found = findDeclaredField(cls, name, rtypeArg);
        if (found == null) {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    found = findFieldInHierarchy(interfaces[i], name, rtypeArg);
                    if (found != null) {
                        field = found;
                        break;
                    }
                }
            }
        } else {
            field = found;
        }

        return field;
    }

    // Descriptor layout: owner class key, method name, parameter type keys, return type key, separated by char 8.
    private static Method resolveMethod(long key) {
        int index = resolveNameIndex(key);
        Object member = resolvedMembers[index];
        if (member instanceof String) {
            String descriptor = memberNames[index];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int nameEnd = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, nameEnd);

            // Counts the type keys after the name, each of which is followed by char 8: the loop
            // runs once per separator found past nameEnd, plus once more for the failed search.
            // For an owner key, a name, and keys A and R each followed by char 8, typeCount ends
            // at 2 and paramCount at 1.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);

            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            // The last type listed is the return type.
            Class returnType = null;
            int cursor = nameEnd + 1;
            // Every key is parsed into returnType, but only the first paramCount keys also go into
            // paramTypes. The last key must also end with char 8, otherwise indexOf returns -1 and
            // substring throws.
            for (int i = 0; i < typeCount; ++i) {
                int next = descriptor.indexOf(8, cursor);
                returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, next), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                cursor = next + 1;
            }

            // First pass: methods declared on the owner and on each superclass, matched by exact
            // name, return type and parameter types.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedMembers[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(252743011055770L);
                }
            }

            // Second pass, reached only when no class declares a match: the interface hierarchies
            // of the owner and then of each superclass, searched depth-first.
            Class searched = owner;
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (inherited != null) {
                            resolvedMembers[index] = inherited;
                            return inherited;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(252743011055770L);
                }
            }

            // The failure message lists the owner, return type, name and comma-separated parameter
            // type names, for example (int, long) for two parameters.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException");
            message.append(" in ");
            message.append(owner.getName());
            message.append(' ');
            message.append(returnType.getName());
            message.append(' ');
            message.append(name);
            message.append('(');

            int i = 0;
            while (i < paramCount) {
                message.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method) member;
        }
    }

    /**
     * Same depth-first interface search as findFieldInHierarchy, but for methods matched by
     * findDeclaredMethod's exact rules.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class rtypeArg, int nargs, Class[] ntype) {
        Method method = null;
        Method found = findDeclaredMethod(cls, name, rtypeArg, nargs, ntype);
        if (found == null) {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    found = findMethodInHierarchy(interfaces[i], name, rtypeArg, nargs, ntype);
                    if (found != null) {
                        method = found;
                        break;
                    }
                }
            }
        } else {
            method = found;
        }

        return method;
    }

    /**
     * Resolves a key to a Class. A String slot is loaded once with Class.forName using the decoded
     * name, then replaced by the Class so later calls skip loading. Any load failure becomes a
     * RuntimeException that carries only the original exception's text.
     */
    private static Class resolveClass(long key) {
        int index = resolveNameIndex(key);
        Object member = resolvedMembers[index];
        if (member instanceof String) {
            try {
                member = Class.forName(memberNames[index]);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }

            resolvedMembers[index] = member;
        }

        return (Class) member;
    }

    // Decodes the encoded entry at the key's index once, using a per-key XOR pattern.
    private static int resolveNameIndex(long key) {
        // The top 18 bits of the key pick the slot; bits 42 to 47 pick the shift below.
        int index = (int) (key >>> 46);
        // Decoding runs only while memberNames has no entry for the slot. A slot whose table value
        // is not a String is left undecoded, and its memberNames entry stays null.
        if (memberNames[index] == null) {
            Object encoded = resolvedMembers[index];
            if (encoded instanceof String) {
                int shift;
                switch ((int) (key >>> 42 & 63L)) {
                    case 0:
                        shift = 15;
                        break;
                    case 1:
                        shift = 57;
                        break;
                    case 2:
                        shift = 4;
                        break;
                    case 3:
                        shift = 29;
                        break;
                    case 4:
                        shift = 28;
                        break;
                    case 5:
                        shift = 9;
                        break;
                    case 6:
                        shift = 44;
                        break;
                    case 7:
                        shift = 49;
                        break;
                    case 8:
                        shift = 35;
                        break;
                    case 9:
                        shift = 48;
                        break;
                    case 10:
                        shift = 8;
                        break;
                    case 11:
                        shift = 24;
                        break;
                    case 12:
                        shift = 33;
                        break;
                    case 13:
                        shift = 27;
                        break;
                    case 14:
                        shift = 5;
                        break;
                    case 15:
                        shift = 59;
                        break;
                    case 16:
                        shift = 39;
                        break;
                    case 17:
                        shift = 47;
                        break;
                    case 18:
                        shift = 45;
                        break;
                    case 19:
                        shift = 21;
                        break;
                    case 20:
                        shift = 1;
                        break;
                    case 21:
                        shift = 6;
                        break;
                    case 22:
                        shift = 23;
                        break;
                    case 23:
                        shift = 55;
                        break;
                    case 24:
                        shift = 10;
                        break;
                    case 25:
                        shift = 40;
                        break;
                    case 26:
                        shift = 46;
                        break;
                    case 27:
                        shift = 56;
                        break;
                    case 28:
                        shift = 50;
                        break;
                    case 29:
                        shift = 61;
                        break;
                    case 30:
                        shift = 18;
                        break;
                    case 31:
                        shift = 58;
                        break;
                    case 32:
                        shift = 14;
                        break;
                    case 33:
                        shift = 43;
                        break;
                    case 34:
                        shift = 34;
                        break;
                    case 35:
                        shift = 12;
                        break;
                    case 36:
                        shift = 32;
                        break;
                    case 37:
                        shift = 3;
                        break;
                    case 38:
                        shift = 17;
                        break;
                    case 39:
                        shift = 11;
                        break;
                    case 40:
                        shift = 2;
                        break;
                    case 41:
                        shift = 41;
                        break;
                    case 42:
                        shift = 37;
                        break;
                    case 43:
                        shift = 52;
                        break;
                    case 44:
                        shift = 13;
                        break;
                    case 45:
                        shift = 63;
                        break;
                    case 46:
                        shift = 36;
                        break;
                    case 47:
                        shift = 42;
                        break;
                    case 48:
                        shift = 0;
                        break;
                    case 49:
                        shift = 53;
                        break;
                    case 50:
                        shift = 38;
                        break;
                    case 51:
                        shift = 51;
                        break;
                    case 52:
                        shift = 26;
                        break;
                    case 53:
                        shift = 16;
                        break;
                    case 54:
                        shift = 54;
                        break;
                    case 55:
                        shift = 30;
                        break;
                    case 56:
                        shift = 25;
                        break;
                    case 57:
                        shift = 22;
                        break;
                    case 58:
                        shift = 60;
                        break;
                    case 59:
                        shift = 19;
                        break;
                    case 60:
                        shift = 62;
                        break;
                    case 61:
                        shift = 20;
                        break;
                    case 62:
                        shift = 31;
                        break;
                    default:
                        shift = 7;
                        break;
                }

                // Six mask values come from the low 42 bits, 7 bits each, most significant group
                // first. Each is lowered by shift and wrapped into 0..127, so a group of 3 with
                // shift 15 gives 3 - 15 = -12, which wraps to 116.
                int[] keys = new int[6];

                for (int i = 0; i < 6; ++i) {
                    keys[i] = (int) (key >>> 7 * (5 - i) & 127L) - shift;
                    if (keys[i] < 0) {
                        keys[i] += 128;
                    }
                }

                char[] chars = ((String) encoded).toCharArray();

                // Masks repeat every six characters. A zero mask stops the XOR at that point,
                // leaving that character and all later ones unchanged.
                for (int i = 0; i < chars.length; ++i) {
                    int mask = keys[i % keys.length];
                    if (mask == 0) {
                        break;
                    }

                    chars[i] ^= mask;
                }

                // Caching the result here is what lets later calls with any key for this slot skip
                // the whole decode.
                memberNames[index] = new String(chars);
            }
        }

        return index;
    }

    /**
     * Returns the first declared method, in getDeclaredMethods order, whose name, return type and
     * every parameter type are the same Class objects as requested; subtypes and boxing never
     * count. With paramCount 0, a method that takes no arguments matches on name and return type
     * alone.
     */
    private static Method findDeclaredMethod(Class cls, String methodName, Class rtype, int paramCount, Class[] paramTypes) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getReturnType() == rtype) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }

                        if (parameterTypes[i] != paramTypes[i]) {
                            break;
                        }

                        ++i;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first field declared by cls with the given name and exactly the given type, or
     * null; inherited fields are not seen here.
     */
    private static Field findDeclaredField(Class cls, String fname, Class ftypeArg) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(fname) && field.getType() == ftypeArg) {
                return field;
            }
        }

        return null;
    }

    /**
     * The site's first target collects every call argument into an Object[], prefixes it with the
     * caller, the site itself, the name and the type, and hands all of these to the targetHandle
     * method. explicitCastArguments adapts that method's Object result back to the site's type.
     * Any failure while building this adapter is rethrown as a RuntimeException naming the name
     * and the type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callsite = new MutableCallSite(type);
        try {
            callsite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                    targetHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, callsite, name, type),
                    type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }

        return callsite;
    }

    /**
     * Rethrows t unchanged; the unchecked cast to the type variable lets checked exceptions escape
     * without a throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds one lazily computed value, or the LinkageError that computing it raised. In cells,
     * slots 0, 2 and 3 hold the call sites of decodeName0, decodeName1 and decodeName2, slot 1 the
     * bootstrap handle and slot 4 the target handle.
     */
    private static final class LinkageCell {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

        LinkageCell(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static LinkageCell store(int i, Object v, LinkageError e) {
            // compareAndSet keeps the first cell stored, and a thread that loses the race reads
            // back the winner's cell, so every caller of a slot sees the same value or error.
            cells.compareAndSet(i, null, new LinkageCell(v, e));
            return cells.get(i);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are the lookup, the name and the MethodType. Errors pass through unchanged. Any
         * other Throwable is wrapped in BootstrapMethodError, including the ClassCastException for
         * a result that is not a CallSite and the WrongMethodTypeException for a target whose type
         * differs from args[2].
         */
        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object bsmResult = bootstrap.invokeWithArguments(args);
                if (!(bsmResult instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) bsmResult).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return bsmResult;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap that does not take a Lookup first or has fewer than two parameters.
         * It then converts the bootstrap's result to the class in args[2] through an identity
         * handle, so an incompatible result surfaces as a BootstrapMethodError wrapping the
         * ClassCastException.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object boot = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Keeps a LinkageError cause as it is. Otherwise it maps the reflective exception to the
         * matching error, using IncompatibleClassChangeError for any other kind, and chains the
         * original cause, or the exception itself when there is none.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    err = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(e.getMessage());
                }
                err.initCause(e.getCause() == null ? e : e.getCause());
                return err;
            }
        }

        /**
         * The decodeName methods use this to pass on, unwrapped, whatever the site target or a
         * cached link error throws.
         */
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 0 on the first call, then invokes the site's current target with exactly (int,
     * long) returning String, the shape nameType declares; invokeExact throws
     * WrongMethodTypeException for any other shape. A cached link error is rethrown on each call,
     * and anything the target throws propagates unchanged.
     */
    private static String decodeName0(int index, long seed) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", nameType());
                cell = LinkageCell.store(0, site, null);
            } catch (LinkageError e1) {
                cell = LinkageCell.store(0, null, e1);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Looks up, once, a static method of this class with bootstrapType's shape and caches it in
     * slot 1. A ReflectiveOperationException is stored as the LinkageError that toLinkageError
     * maps it to, and that stored error is rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle lazyFallback = MethodHandles.lookup().findStatic(FloatPropertyBinder.class, "",
                        FloatPropertyBinder.bootstrapType());
                cell = LinkageCell.store(1, lazyFallback, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.store(1, null, LinkageCell.toLinkageError(e));
            } catch (LinkageError e) {
                cell = LinkageCell.store(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, String and MethodType to CallSite, the same shape as bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] bootstrapParameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, bootstrapParameters);
    }

    /**
     * (int, long) to String, matching the three decodeName methods and their invokeExact calls.
     */
    private static MethodType nameType() {
        Class<?>[] nameParameters = {int.class, long.class};
        return MethodType.methodType(String.class, nameParameters);
    }

    /**
     * Same as decodeName0 but with its own call site in slot 2, so each name site is linked and
     * cached independently.
     */
    private static String decodeName1(int index, long seed) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", nameType());
                cell = LinkageCell.store(2, site, null);
            } catch (LinkageError e1) {
                cell = LinkageCell.store(2, null, e1);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Uses slot 3 and is otherwise identical to decodeName1.
     */
    private static String decodeName2(int index, long seed) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", nameType());
                cell = LinkageCell.store(3, site, null);
            } catch (LinkageError e1) {
                cell = LinkageCell.store(3, null, e1);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Caches in slot 4 a static method of this class with targetType's shape, handling failures
     * the same way as bootstrapHandle.
     */
    private static MethodHandle targetHandle() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                MethodHandle lazyFallback = MethodHandles.lookup().findStatic(FloatPropertyBinder.class, "",
                        FloatPropertyBinder.targetType());
                cell = LinkageCell.store(4, lazyFallback, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.store(4, null, LinkageCell.toLinkageError(e));
            } catch (LinkageError e) {
                cell = LinkageCell.store(4, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and the collected Object[] to Object: exactly
     * the parameters that bootstrapCallSite binds and collects.
     */
    private static MethodType targetType() {
        Class<?>[] targetParameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, targetParameters);
    }

    /**
     * Runs on a site's first call, and the last collected argument, the key, must be a Long. The
     * site is retargeted before the call, so later calls go straight to the member handle; this
     * first call spreads args into that handle and returns its result. Any Throwable is rethrown
     * unchanged.
     */
    private static Object invokeBootstrapTarget(MethodHandles.Lookup caller, MutableCallSite callsite, String name,
            MethodType type, Object[] args) {
        try {
            MethodHandle handle = createMethodHandle(caller, callsite, name, type, ((Long) args[args.length - 1]).longValue());
            callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // The first character of the name selects the kind of member handle to create.
    private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite callsite, String name,
            MethodType type, long key) {
        // The kind values 205, 65, 84 and 192 select a field getter, setter, static getter and
        // static setter. Any other value resolves a method: 200 means virtual, 253 static, and
        // anything else uses findSpecial against the caller's own class. An empty name throws
        // before the try block.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (kind != 205 && kind != 65 && kind != 84 && kind != 192) {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 200) {
                    handle = caller.findVirtual(owner, memberName, memberType);
                } else if (kind == 253) {
                    handle = caller.findStatic(owner, memberName, memberType);
                } else {
                    handle = caller.findSpecial(owner, memberName, memberType, caller.lookupClass());
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 205) {
                    handle = caller.findGetter(owner, memberName, fieldType);
                } else if (kind == 65) {
                    handle = caller.findSetter(owner, memberName, fieldType);
                } else if (kind == 84) {
                    handle = caller.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = caller.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // The site type ends with the long key, which the member handle does not take, so a
            // long parameter is inserted at that last position and ignored. For example, a setter
            // of type (Object,float)void becomes (Object,float,long)void.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            // Lookup failures such as NoSuchFieldException or IllegalAccessException, and the
            // RuntimeExceptions from resolveField or resolveMethod, are rethrown as a
            // RuntimeException holding the exception class, the member if one was resolved, and
            // the message.
            StringBuilder message = new StringBuilder();
            message.append((e.getClass()).getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }
}
