/*
 * Resolves classes, fields and methods from packed long descriptors and links call sites to them
 * the first time each site runs. bootstrapCallSite gives each MutableCallSite a first target that
 * gathers the call's arguments and hands them to the handle from invokeHandle, which has
 * linkAndInvoke's signature. linkAndInvoke reads the trailing long, resolves the member through
 * resolveField or resolveMethod, installs a direct handle as the site's new target and runs it
 * once. The static constants and names arrays are shared: decodeIndex fills names with readable
 * descriptor text, and each resolver swaps the constants entry for the Class, Field or Method it
 * found. The nested Linkage cache keeps the string-lookup call site and two bootstrap handles in
 * atomic cells, storing either a result or an error so every caller sees the same outcome.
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

public class IndyBootstrap extends app.linkage.BaseAccessor {
    /**
     * Assigned after the superclass constructor returns, since instance field initializers run
     * after super(...); building it calls decryptString, so the first instance links Linkage cell
     * 0.
     */
    private ReflectiveCallSite handle = newCallRefOf(decryptString(1829, 301169884607410L), false, void.class, boolean.class);

    /**
     * Each slot starts as a descriptor String or a ready Class and is replaced by the resolved
     * Class, Field or Method, so each resolver's instanceof String test tells whether resolution
     * is still pending.
     */
    private static final Object[] constants = new Object[5];
    /**
     * Decoded text per slot; a non-null entry makes decodeIndex return at once, so each slot is
     * decoded at most once.
     */
    private static final String[] names = new String[5];

    static {
        // Runs after both arrays are allocated, because static initializers execute in textual
        // order.
        initConstants();
    }

    /**
     * Scans only the class's own declared fields, of any visibility, and needs an identical type
     * object, so a field declared with a subtype or supertype does not match; returns the first
     * hit or null.
     */
    static private Field findField(Class cl, String name, Class typ) {
        for (Field f : cl.getDeclaredFields())
            if (f.getName().equals(name) && f.getType() == typ)
                return f;
        return null;
    }

    /**
     * Matches declared methods by name, identical return type and identical parameter list;
     * numArgs must not exceed args.length. Inherited methods are not seen, so callers walk the
     * hierarchy themselves.
     */
    static private Method findMethod(Class cl, String name, Class ret, int numArgs,
                                     Class[] args) {
        for (Method m : cl.getDeclaredMethods())
            if (m.getName().equals(name) && m.getReturnType() == ret) {
                Class[] args2 = m.getParameterTypes();
                // The arity test comes first so the element loop never reads past the end of
                // args2.
                if (args2.length != numArgs)
                    continue;

                boolean match = true;
                for (int i = 0; i < numArgs; i++)
                    if (args2[i] != args[i]) {
                        match = false;
                        break;
                    }

                if (match)
                    return m;
            }
        return null;
    }

    // The first character of the name selects the kind of handle: four field tags, then virtual, static or special.
    static private MethodHandle newMethodRefOf(
            MethodHandles.Lookup l, MutableCallSite cs, String name, MethodType type, long indexes) {
        // This read sits before the try, so an empty name throws StringIndexOutOfBoundsException
        // without the wrapping below.
        char tag = name.charAt(0);
        Field f = null;
        Method m = null;
        MethodHandle target;
        try {
            // For field tags the descriptor only names the field; the tag alone picks getter,
            // setter, static getter or static setter.
            if (tag == 212 || tag == 235
                    || tag == 81 || tag == 199) {
                f = resolveField(indexes);
                Class clazz = f.getDeclaringClass();
                String fieldName = f.getName();
                Class fieldType = f.getType();
                if (tag == 212)
                    target = l.findGetter(clazz, fieldName, fieldType);
                else if (tag == 235)
                    target = l.findSetter(clazz, fieldName, fieldType);
                else if (tag == 81)
                    target = l.findStaticGetter(clazz, fieldName, fieldType);
                else
                    target = l.findStaticSetter(clazz, fieldName, fieldType);
            } else {
                // Every other tag is a method; a tag other than 84 or 85 falls through to
                // findSpecial with the lookup's own class as caller, so an unknown tag does not
                // fail here.
                m = resolveMethod(indexes);
                Class clazz = m.getDeclaringClass();
                String methodName = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (tag == 84)
                    target = l.findVirtual(clazz, methodName, methodType);
                else if (tag == 85)
                    target = l.findStatic(clazz, methodName, methodType);
                else
                    target = l.findSpecial(clazz, methodName, methodType, l.lookupClass());
            }

            // The site's last parameter is the long descriptor; inserting an ignored long there
            // lets the member handle accept the full argument list. For a site typed
            // (Object,long)int around a one-argument getter, parameterCount() - 1 = 1, so the long
            // goes after the receiver.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Reports the exception class, the member found so far (field, else method, else a
            // placeholder) and the message; the original exception is not attached as cause.
            StringBuilder accu = new StringBuilder();
            accu.append(e.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(accu.toString());
        }
    }

    /**
     * The first target defers linking to the first call: asCollector packs all of the call's
     * arguments into an Object[], and insertArguments binds lookup, site, name and type in front
     * of it.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup l, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle bootstrap = MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class, type.parameterCount()),
                    0, l, cs, name, type);
            // explicitCastArguments adapts the generic Object-returning shape to the site's exact
            // type, boxing primitive arguments and casting or unboxing the result.
            cs.setTarget(MethodHandles.explicitCastArguments(bootstrap, type));
        } catch (Exception e) {
            StringBuilder accu = new StringBuilder();
            accu.append("").append(" : ").append(name).append(" : ").append(type.toString());
            // Keeps the cause and adds the site's name and type to the message.
            throw new RuntimeException(accu.toString(), e);
        }
        return cs;
    }

    /**
     * Runs on the first call through a site; the last argument must be a boxed long descriptor, or
     * the cast throws ClassCastException.
     */
    private static Object linkAndInvoke(
            MethodHandles.Lookup l, MutableCallSite cs, String name, MethodType type, Object[] rtArgs) {
        try {
            MethodHandle mh =
                    newMethodRefOf(l, cs, name, type, (long) rtArgs[rtArgs.length - 1]);
            // Replacing the target sends later calls straight to the member handle, so resolution
            // happens once per site rather than per call.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // Completes this first call by spreading the collected arguments, descriptor included,
            // which the dropped long parameter absorbs.
            return mh.asSpreader(Object[].class, rtArgs.length).invoke(rtArgs);
        } catch (Throwable th) {
            // rethrow lets checked throwables out unchanged without declaring them.
            throw rethrow(th);
        }
    }

    /**
     * The top 18 bits select the slot, bits 42 to 47 pick an offset from the table below, and bits
     * 0 to 41 hold six 7-bit key fields, highest first. Only the slot index is returned; the
     * decoded text is left in names.
     */
    static private int decodeIndex(long indexes) {
        int index = (int) (indexes >>> 46);
        // Already decoded or preset slots, such as slot 1, return without repeating the XOR.
        if (names[index] != null)
            return index;

        Object o = constants[index];
        if (!(o instanceof String)) // if not string, return existing index
            return index;

        int luckyNumber;
        // Gives the offset subtracted from each key field below; selector value 63 reaches the
        // default.
        switch ((int) ((indexes >>> 42) & 0x3f)) {
            case 0: luckyNumber = 50; break;
            case 1: luckyNumber = 13; break;
            case 2: luckyNumber = 29; break;
            case 3: luckyNumber = 22; break;
            case 4: luckyNumber = 44; break;
            case 5: luckyNumber = 30; break;
            case 6: luckyNumber = 36; break;
            case 7: luckyNumber = 18; break;
            case 8: luckyNumber = 26; break;
            case 9: luckyNumber = 5; break;
            case 10: luckyNumber = 21; break;
            case 11: luckyNumber = 59; break;
            case 12: luckyNumber = 10; break;
            case 13: luckyNumber = 35; break;
            case 14: luckyNumber = 11; break;
            case 15: luckyNumber = 31; break;
            case 16: luckyNumber = 20; break;
            case 17: luckyNumber = 48; break;
            case 18: luckyNumber = 27; break;
            case 19: luckyNumber = 52; break;
            case 20: luckyNumber = 45; break;
            case 21: luckyNumber = 25; break;
            case 22: luckyNumber = 16; break;
            case 23: luckyNumber = 39; break;
            case 24: luckyNumber = 3; break;
            case 25: luckyNumber = 53; break;
            case 26: luckyNumber = 2; break;
            case 27: luckyNumber = 24; break;
            case 28: luckyNumber = 28; break;
            case 29: luckyNumber = 40; break;
            case 30: luckyNumber = 38; break;
            case 31: luckyNumber = 46; break;
            case 32: luckyNumber = 6; break;
            case 33: luckyNumber = 56; break;
            case 34: luckyNumber = 49; break;
            case 35: luckyNumber = 17; break;
            case 36: luckyNumber = 34; break;
            case 37: luckyNumber = 57; break;
            case 38: luckyNumber = 8; break;
            case 39: luckyNumber = 33; break;
            case 40: luckyNumber = 43; break;
            case 41: luckyNumber = 12; break;
            case 42: luckyNumber = 54; break;
            case 43: luckyNumber = 60; break;
            case 44: luckyNumber = 19; break;
            case 45: luckyNumber = 55; break;
            case 46: luckyNumber = 15; break;
            case 47: luckyNumber = 0; break;
            case 48: luckyNumber = 47; break;
            case 49: luckyNumber = 51; break;
            case 50: luckyNumber = 9; break;
            case 51: luckyNumber = 7; break;
            case 52: luckyNumber = 4; break;
            case 53: luckyNumber = 58; break;
            case 54: luckyNumber = 61; break;
            case 55: luckyNumber = 32; break;
            case 56: luckyNumber = 63; break;
            case 57: luckyNumber = 23; break;
            case 58: luckyNumber = 37; break;
            case 59: luckyNumber = 42; break;
            case 60: luckyNumber = 14; break;
            case 61: luckyNumber = 62; break;
            case 62: luckyNumber = 41; break;
            default: luckyNumber = 1; break;
        }

        // init key material
        int[] discoins = new int[6];
        for (int idx = 0; idx < discoins.length; idx++) {
            // Field idx sits at bit (5 - idx) * 7, so idx 0 reads bits 35 to 41 and idx 5 reads
            // bits 0 to 6.
            int tmp = (int) ((indexes >>> ((5 - idx) * 7)) & 0x7f);
            // Subtracts the offset modulo 128, keeping each key value in 0..127: a field of 5 with
            // an offset of 13 gives 5 - 13 = -8, then 120.
            tmp = tmp - luckyNumber;
            if (tmp < 0)
                tmp += 128;
            discoins[idx] = tmp;
        }

        // XOR the stored string with the key, stopping at the first zero key value
        String str = (String) o;
        char[] cs = str.toCharArray();
        // The six key values repeat every six characters; a zero value ends the loop, leaving that
        // character and all later ones unchanged.
        for (int idx = 0; idx < cs.length; idx++) {
            int da = discoins[idx % discoins.length];
            if (da == 0)
                break;
            cs[idx] = (char) (cs[idx] ^ da);
        }

        // Storing the text here makes later calls for this slot return at the check near the top.
        names[index] = new String(cs);
        return index;
    }

    /**
     * Boxes the flag into a one-element argument array for the call reference built in the field
     * initializer.
     */
    private Object invoke(boolean value) {
        return handle.invokeObject(new Object[]{Boolean.valueOf(value)});
    }

    /**
     * Static entry point so code holding an instance can reach the private invoke.
     */
    static Object invokeOn(IndyBootstrap target, boolean value) {
        return target.invoke(value);
    }

    /**
     * Searches the class's own fields, then each superinterface depth-first in declaration order;
     * superclasses are not visited.
     */
    static private Field findFieldInHierarchy(Class cl, String name, Class typ) {
        Field f = findField(cl, name, typ);
        if (f != null)
            return f;

        Class[] itfs = cl.getInterfaces();
        if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
                f = findFieldInHierarchy(itfs[i], name, typ);
                if (f != null)
                    return f;
            }
        }
        return null;
    }


    public IndyBootstrap() {
        super(Binding.INDY_BOOTSTRAP);
    }

    /**
     * Slots 0, 2, 3 and 4 start as strings and are decoded on first use; slot 1 already holds the
     * int primitive class with its name preset, so resolveClass returns it without calling
     * Class.forName.
     */
    static private void initConstants() {
        constants[0] = "";
        constants[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    /**
     * Same order as findFieldInHierarchy: the class's own declared methods, then superinterfaces
     * depth-first.
     */
    static private Method findMethodInHierarchy(Class cl, String name, Class ret, int numArgs,
                                                Class[] args) {
        Method m = findMethod(cl, name, ret, numArgs, args);
        if (m != null)
            return m;

        Class[] itfs = cl.getInterfaces();
        if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
                m = findMethodInHierarchy(itfs[i], name, ret, numArgs, args);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    /**
     * The decoded text is backspace-separated: a base-36 class id, the method name, then one
     * base-36 class id per parameter and one for the return type, each followed by a backspace.
     * The found Method replaces the string in constants, so later calls for the slot return it
     * directly.
     */
    static private Method resolveMethod(long indexes) {
        int index = decodeIndex(indexes);

        Object o = constants[index];
        if (o instanceof String) {
            String str = names[index];

            int next = str.indexOf('\b');
            String str2 = str.substring(0, next);
            // Class ids are descriptors too, resolved recursively through resolveClass and its own
            // slot.
            Class cl = resolveClass(Long.parseLong(str2, 36));

            next++;
            int next0 = str.indexOf('\b', next);
            String method = str.substring(next, next0);

            // Counts the backspace-terminated fields after the name: for text C\bm\bR\b the loop
            // ends with count 1, so args is empty and R is the return type; each parameter adds
            // one.
            int count = -1;
            do {
                count++;
                next0++;
            } while ((next0 = str.indexOf('\b', next0)) > -1);
            // count - 1 assumes at least a return-type field; with none, the size is -1 and this
            // throws NegativeArraySizeException.
            Class[] args = new Class[count - 1];

            Class ret = null;
            next0 = next + method.length() + 1;
            // ret keeps the last id read, so the final field becomes the return type while earlier
            // ones fill args in order.
            for (int i = 0; i < count; i++) {
                next = str.indexOf('\b', next0);
                str2 = str.substring(next0, next);
                ret = resolveClass(Long.parseLong(str2, 36));
                if (i < args.length)
                    args[i] = ret;
                next0 = next + 1;
            }

            // First pass: declared methods of the class and of each superclass, up to
            // java.lang.Object.
            Class cl0 = cl;
            do {
                Method m = findMethod(cl0, method, ret, args.length, args);
                if (m != null) {
                    constants[index] = m;
                    return m;
                }
                if (cl0.getName().equals("java.lang.Object"))
                    break;
                cl0 = cl0.getSuperclass();
                // A class with no superclass, such as an interface, continues from the class named
                // by that fixed descriptor instead of ending the walk.
                if (cl0 == null) {
                    cl0 = resolveClass(236419499686085L);
                }
            } while (true);

            // Second pass, reached only when no class in the chain declares a match: the
            // superinterfaces of every class in that same chain, searched depth-first.
            Class[] itfs;
            cl0 = cl;
            do {
                if ((itfs = cl0.getInterfaces()) != null) {
                    for (int i = 0; i < itfs.length; i++) {
                        Method m = findMethodInHierarchy(itfs[i], method, ret, args.length, args);
                        if (m != null) {
                            constants[index] = m;
                            return m;
                        }
                    }
                }
                if (cl0.getName().equals("java.lang.Object"))
                    break;
                cl0 = cl0.getSuperclass();
                if (cl0 == null)
                    cl0 = resolveClass(236419499686085L);
            } while (true);

            // Lists owner, return type, name and parameter types; nothing is cached on failure, so
            // a later call searches again.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cl.getName())
                    .append(' ').append(ret.getName()).append(' ').append(method)
                    .append('(');
            for (int i = 0; i < args.length; i++) {
                sb.append(args[i].getName());
                if ((i + 1) < args.length)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) o;
    }

    /**
     * This descriptor has three fields: a base-36 class id, the field name and a base-36 type id,
     * the last running to the end of the text without a trailing backspace.
     */
    static private Field resolveField(long indexes) {
        int index = decodeIndex(indexes);

        Object o = constants[index];
        if (o instanceof String) {
            String str = names[index];

            int next = str.indexOf('\b');
            String str2 = str.substring(0, next);
            Class cl = resolveClass(Long.parseLong(str2, 36));

            next++;
            int next0 = str.indexOf('\b', next);
            String field = str.substring(next, next0);

            next0++;
            Class typ = resolveClass(Long.parseLong(str.substring(next0), 36));

            Class cl0 = cl;
            // Unlike resolveMethod, each level checks its own fields and then its interfaces
            // before moving to the superclass, the order the JVM uses for field resolution.
            do {
                Field f = findField(cl0, field, typ);
                if (f != null) {
                    constants[index] = f;
                    return f;
                }

                Class[] itfs = cl0.getInterfaces();
                if (itfs != null) {
                    for (int i = 0; i < itfs.length; i++) {
                        f = findFieldInHierarchy(itfs[i], field, typ);
                        if (f != null) {
                            constants[index] = f;
                            return f;
                        }
                    }
                }
                if (cl0.getName().equals("java.lang.Object"))
                    break;
                cl0 = cl0.getSuperclass();
                if (cl0 == null)
                    cl0 = resolveClass(236419499686085L);
            } while (true);

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(cl.getName())
                    .append(' ').append(typ.getName()).append(' ').append(field);
            throw new RuntimeException(sb.toString());
        }

        return (Field) o;
    }

    /**
     * Class.forName with one argument loads through this class's loader and initializes the class;
     * the Class then replaces the string in its slot.
     */
    static private Class resolveClass(long indexes) {
        Class clazz = null;
        int index = decodeIndex(indexes);

        Object o = constants[index];
        try {
            if (o instanceof String) {
                String str = names[index];
                clazz = Class.forName(str);
                constants[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            // Only the exception text is kept, so ClassNotFoundException and initializer failures
            // both surface as a RuntimeException.
            throw new RuntimeException(e.toString());
        }
        return (Class) o;
    }

    /**
     * The unchecked cast to an inferred type lets any Throwable escape without a throws clause; it
     * never returns, and the RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    static private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Cell 0 holds the call site used by decryptString; cells 1 and 2 hold the handles of bootstrapHandle and invokeHandle.
    private static final class Linkage {
        /**
         * Each cell is written at most once, by keep; null means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet into an empty cell succeeds; other racers get the stored
         * entry back, so all threads share one result or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        // Invokes a bootstrap method and checks that it returned a call site of the requested type.
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType, following the lookup, name, type order
                // that decryptString passes.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error failure) { throw failure; }
            catch (Throwable failure) { throw new BootstrapMethodError(failure); }
        }

        // Invokes a constant bootstrap method and converts its result to the requested type.
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first, as a constant bootstrap
                // receives lookup and name before anything else.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on an identity handle of the requested class casts the bootstrap's
                // result, unboxing it when that class is primitive.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error failure) { throw failure; }
            catch (Throwable failure) { throw new BootstrapMethodError(failure); }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the error type follows the exception
         * class, defaulting to IncompatibleClassChangeError, and the cause is the exception's own
         * cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow; decryptString uses it so a failure from the linked
         * target reaches the caller with its original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * Links cell 0 once through the bootstrap handle, then calls the site's target with id and
     * key; invokeExact needs the exact (int,long)String shape, which the cast to String and the
     * primitive arguments provide. A failed link is stored and rethrown for every later call.
     */
    private static String decryptString(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable failure) { throw Linkage.pass(failure); }
    }

    /**
     * Looks up, once, a static method of this class with bootstrapType's shape, which is
     * bootstrapCallSite's signature; reflective failures are stored as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IndyBootstrap.class,
                        "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            }
            catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same caching as bootstrapHandle for cell 2; invokeType matches linkAndInvoke's parameter
     * list, and bootstrapCallSite builds each site's first target from this handle.
     */
    private static MethodHandle invokeHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(IndyBootstrap.class,
                        "", invokeType()), null);
            }
            catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(2, null, Linkage.failure(failure));
            }
            catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Object[] must stay last, because bootstrapCallSite collects the call's arguments into that
     * trailing array.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = new Class<?>[] {
                MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }

}
