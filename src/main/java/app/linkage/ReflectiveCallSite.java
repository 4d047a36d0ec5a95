/*
 * Lets callers invoke members through numbered sites and links invokedynamic calls to members
 * found by reflection. Each instance takes the next site number and registers owner, name and
 * descriptor with Dispatcher; its typed invoke methods then forward that number. On the dynamic
 * side, bootstrap installs a target whose first call runs bootstrapInvoke. That method reads a
 * long key from the last argument, resolves a field or method through the shared members and
 * memberNames tables, and relinks the site to a direct handle. The Linkage cells cache handles and
 * call sites that are built lazily.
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

public class ReflectiveCallSite {
    /**
     * Shared by all instances. Each constructor pre-increments it, so the first site gets number 1
     * and numbers follow creation order.
     */
    private static int instanceCounter;
    private int siteIndex;
    private Class owner;
    private String descriptor;
    private boolean isStatic;
    /**
     * Per-slot cache. A String entry is still unresolved; resolveClass, resolveMethod and
     * resolveField replace it with the Class, Method or Field they find, so each slot is resolved
     * once.
     */
    private static final Object[] members = new Object[5];
    /**
     * Decoded text for each slot, filled by decodeIndex. A non-null entry marks the slot as
     * already decoded.
     */
    private static final String[] memberNames = new String[5];

    static {
        // initMembers has to run before any key is resolved, because decodeIndex and the resolvers
        // read these arrays.
        initMembers();
        instanceCounter = 0;
    }

    /**
     * Builds the descriptor from the return and parameter types and registers the site with
     * Dispatcher under its number: register when direct is set, otherwise registerInherited. Any
     * exception from these steps is dropped, so descriptor stays null if describeMethod threw.
     */
    public ReflectiveCallSite(Class owner, String name, boolean direct, boolean isStatic, Class returnType, Class... parameterTypes) {
        this.isStatic = isStatic;
        this.siteIndex = ++instanceCounter;
        this.owner = owner;

        try {
            this.descriptor = Reflect.describeMethod(returnType, parameterTypes);
            if (direct) {
                Dispatcher.register(this.siteIndex, owner, name, this.descriptor, isStatic);
            } else {
                Dispatcher.registerInherited(this.siteIndex, owner, name, this.descriptor, isStatic);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Takes a ready signature. Dispatcher receives the signature as given, while getDescriptor
     * returns it with the result of stringSite(2024, ...) in front.
     */
    public ReflectiveCallSite(Class owner, String name, boolean direct, boolean isStatic, String signature) {
        this.isStatic = isStatic;
        this.siteIndex = ++instanceCounter;
        this.owner = owner;

        try {
            this.descriptor = stringSite(2024, 336117294777939L) + signature;
            if (direct) {
                Dispatcher.register(this.siteIndex, owner, name, signature, isStatic);
            } else {
                Dispatcher.registerInherited(this.siteIndex, owner, name, signature, isStatic);
            }

        } catch (Exception ignored) {
        }
    }

    public boolean invokeBoolean(Object target, Object... args) {
        // Each typed invoke forwards this site's number, the target and the arguments to the
        // Dispatcher method with the same return type.
        return Dispatcher.invokeBoolean(this.siteIndex, target, args);
    }

    public char invokeChar(Object target, Object... args) {
        return Dispatcher.invokeChar(this.siteIndex, target, args);
    }

    public byte invokeByte(Object target, Object... args) {
        return Dispatcher.invokeByte(this.siteIndex, target, args);
    }

    public short invokeShort(Object target, Object... args) {
        return Dispatcher.invokeShort(this.siteIndex, target, args);
    }

    public int invokeInt(Object target, Object... args) {
        return Dispatcher.invokeInt(this.siteIndex, target, args);
    }

    public long invokeLong(Object target, Object... args) {
        return Dispatcher.invokeLong(this.siteIndex, target, args);
    }

    public float invokeFloat(Object target, Object... args) {
        return Dispatcher.invokeFloat(this.siteIndex, target, args);
    }

    public double invokeDouble(Object target, Object... args) {
        return Dispatcher.invokeDouble(this.siteIndex, target, args);
    }

    public Object invokeReference(Object target, Object... args) {
        return Dispatcher.invokeReference(this.siteIndex, target, args);
    }

    public Object[] invokeObjectArray(Object target, Object... args) {
        return Dispatcher.invokeObjectArray(this.siteIndex, target, args);
    }

    public Object invokeObject(Object... args) {
        // Unlike the other invoke methods, this one passes the owner class stored by the
        // constructor instead of a target object.
        return Dispatcher.invokeObjectOwned(this.siteIndex, this.owner, args);
    }

    public boolean[] invokeBooleanArray(Object target, Object... args) {
        return Dispatcher.invokeBooleanArray(this.siteIndex, target, args);
    }

    public char[] invokeCharArray(Object target, Object... args) {
        return Dispatcher.invokeCharArray(this.siteIndex, target, args);
    }

    public short[] invokeShortArray(Object target, Object... args) {
        return Dispatcher.invokeShortArray(this.siteIndex, target, args);
    }

    public int[] invokeIntArray(Object target, Object... args) {
        return Dispatcher.invokeIntArray(this.siteIndex, target, args);
    }

    public long[] invokeLongArray(Object target, Object... args) {
        return Dispatcher.invokeLongArray(this.siteIndex, target, args);
    }

    public float[] invokeFloatArray(Object target, Object... args) {
        return Dispatcher.invokeFloatArray(this.siteIndex, target, args);
    }

    public double[] invokeDoubleArray(Object target, Object... args) {
        return Dispatcher.invokeDoubleArray(this.siteIndex, target, args);
    }

    public void invokeVoid(Object target, Object... args) {
        Dispatcher.invokeVoid(this.siteIndex, target, args);
    }

    public void invokeVoidAlt(Object target, Object... args) {
        Dispatcher.invokeVoidAlt(this.siteIndex, target, args);
    }

    public String getMemberName() {
        // The name comes from Dispatcher by site number, because this class does not keep the name
        // passed to the constructor.
        return Dispatcher.memberName(this.siteIndex);
    }

    public boolean isStatic() {
        return this.isStatic;
    }

    public String getDescriptor() {
        return this.descriptor;
    }

    // A method entry holds the declaring class key, the name, the parameter type keys
    // and the return type key, each followed by char 8; class keys are base 36.
    private static Method resolveMethod(long key) {
        // decodeIndex fills memberNames for this slot first. So spec is the decoded entry, while
        // value stays the encoded String until a Method is cached.
        int index = decodeIndex(key);
        Object value = members[index];
        if (value instanceof String) {
            String spec = memberNames[index];
            int end = spec.indexOf(8);
            Class declaring = resolveClass(Long.parseLong(spec.substring(0, end), 36));
            end++;
            int nameEnd = spec.indexOf(8, end);
            String name = spec.substring(end, nameEnd);
            // Counts the char 8 separators after the name. With a name followed by types P and R,
            // each ended by char 8, the loop finds two, so typeCount is 2 and paramCount is 1.
            int typeCount = -1;
            int pos = nameEnd;
            do {
                typeCount++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount;
            Class[] params = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            // Every segment is parsed into returnType, but only the first paramCount go into
            // params. After the loop, returnType therefore holds the last segment.
            for (int i = 0; i < typeCount; i++) {
                int typeEnd = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, typeEnd), 36));
                if (i < paramCount) {
                    params[i] = returnType;
                }
                start = typeEnd + 1;
            }
            Class current = declaring;
            // Walks the declared methods up the superclass chain to java.lang.Object. Where
            // getSuperclass gives null, as for an interface, the walk continues from the class at
            // the fixed key.
            while (true) {
                Method found = findDeclaredMethod(current, name, returnType, paramCount, params);
                if (found != null) {
                    // Replacing the String with the Method makes later calls for this key return
                    // at the instanceof check.
                    members[index] = found;
                    return found;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(251114206308783L);
                }
            }
            // Second pass: for each class on the same chain, searches its interfaces and, through
            // findMethod, their superinterfaces depth first.
            Class searched = declaring;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method found = findMethod(interfaces[i], name, returnType, paramCount, params);
                        if (found != null) {
                            members[index] = found;
                            return found;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(251114206308783L);
                }
            }
            // Nothing matched. The message lists the declaring class, return type, name and
            // parameter types, such as "NoSuchMethodException in p.C int m(int, long)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(declaring.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(params[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) value;
    }

    // A field entry holds the declaring class key, the name and the field type key, separated by char 8.
    private static Field resolveField(long key) {
        // Like a method entry, but with a single type segment. The field type runs to the end of
        // spec, so it has no trailing separator.
        int index = decodeIndex(key);
        Object value = members[index];
        if (value instanceof String) {
            String spec = memberNames[index];
            int end = spec.indexOf(8);
            Class declaring = resolveClass(Long.parseLong(spec.substring(0, end), 36));
            end++;
            int nameEnd = spec.indexOf(8, end);
            String name = spec.substring(end, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
            Class current = declaring;
            // Unlike resolveMethod, each class is checked for a declared field and then for its
            // interfaces before moving to the superclass. Reaching java.lang.Object without a
            // match throws.
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    members[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findField(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            members[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(declaring.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(251114206308783L);
                }
            }
        }
        return (Field) value;
    }

    /**
     * Depth-first search of a type and all its superinterfaces; returns the first match, or null.
     */
    private static Field findField(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findField(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            // A match needs the same name and the identical field type Class. A field of a
            // subtype, or of a same-named class from another loader, does not match.
            if (fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
                return fields[i];
            }
        }

        return null;
    }

    /**
     * Same depth-first order as findField: the type's own methods first, then each superinterface
     * in turn.
     */
    private static Method findMethod(Class type, String name, Class returnType, int count, Class[] params) {
        Method method = findDeclaredMethod(type, name, returnType, count, params);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethod(interfaces[i], name, returnType, count, params);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int count, Class[] params) {
        Method[] methods = type.getDeclaredMethods();

        for(int i = 0; i < methods.length; ++i) {
            // Matches the name, the identical return type, the parameter count and each parameter
            // Class by identity. The first such method in getDeclaredMethods order wins, and the
            // platform does not guarantee that order.
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] parameterTypes = methods[i].getParameterTypes();
                if (parameterTypes.length == count) {
                    int j = 0;

                    while(true) {
                        // Reaching count means every parameter matched; a count of zero returns at
                        // once.
                        if (j >= count) {
                            return methods[i];
                        }

                        if (parameterTypes[j] != params[j]) {
                            break;
                        }

                        ++j;
                    }
                }
            }
        }

        return null;
    }

    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object value = members[index];
        Class resolved;

        try {
            // Only the lookup by name can throw here. Its exception becomes a RuntimeException
            // that carries only its text, without the original as cause.
            if (value instanceof String) {
                resolved = Class.forName(memberNames[index]);
                members[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Slots that already hold a Class, such as slot 1 with int.class, skip the lookup.
        resolved = (Class) value;
        return resolved;
    }

    // Decodes the cached member name for the key once and returns its slot.
    private static int decodeIndex(long key) {
        // The top 18 bits pick the slot. With 5 slots, any larger index throws
        // ArrayIndexOutOfBoundsException.
        int index = (int) (key >>> 46);
        // A name that is already set means this slot was decoded before, so decoding runs once per
        // slot.
        if (memberNames[index] != null) {
            return index;
        }
        Object value = members[index];
        // A slot that is already resolved no longer holds a String in members, so it needs no
        // text.
        if (!(value instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 select one of the table's offsets.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 12; break;
            case 1: shift = 26; break;
            case 2: shift = 47; break;
            case 3: shift = 36; break;
            case 4: shift = 51; break;
            case 5: shift = 54; break;
            case 6: shift = 19; break;
            case 7: shift = 27; break;
            case 8: shift = 22; break;
            case 9: shift = 46; break;
            case 10: shift = 53; break;
            case 11: shift = 29; break;
            case 12: shift = 4; break;
            case 13: shift = 58; break;
            case 14: shift = 49; break;
            case 15: shift = 45; break;
            case 16: shift = 25; break;
            case 17: shift = 44; break;
            case 18: shift = 52; break;
            case 19: shift = 21; break;
            case 20: shift = 31; break;
            case 21: shift = 41; break;
            case 22: shift = 35; break;
            case 23: shift = 14; break;
            case 24: shift = 57; break;
            case 25: shift = 56; break;
            case 26: shift = 34; break;
            case 27: shift = 16; break;
            case 28: shift = 20; break;
            case 29: shift = 17; break;
            case 30: shift = 42; break;
            case 31: shift = 6; break;
            case 32: shift = 28; break;
            case 33: shift = 39; break;
            case 34: shift = 59; break;
            case 35: shift = 43; break;
            case 36: shift = 11; break;
            case 37: shift = 32; break;
            case 38: shift = 38; break;
            case 39: shift = 9; break;
            case 40: shift = 33; break;
            case 41: shift = 18; break;
            case 42: shift = 30; break;
            case 43: shift = 5; break;
            case 44: shift = 63; break;
            case 45: shift = 10; break;
            case 46: shift = 3; break;
            case 47: shift = 50; break;
            case 48: shift = 55; break;
            case 49: shift = 24; break;
            case 50: shift = 2; break;
            case 51: shift = 7; break;
            case 52: shift = 60; break;
            case 53: shift = 15; break;
            case 54: shift = 37; break;
            case 55: shift = 23; break;
            case 56: shift = 0; break;
            case 57: shift = 61; break;
            case 58: shift = 8; break;
            case 59: shift = 40; break;
            case 60: shift = 48; break;
            case 61: shift = 62; break;
            case 62: shift = 1; break;
            default: shift = 13; break;
        }
        int offset = shift;
        int[] masks = new int[6];
        for (int i = 0; i < 6; i++) {
            // Builds six masks from six 7-bit fields, bits 35-41 down to bits 0-6. Each field
            // minus the offset is wrapped into 0..127; for example, a field of 5 with offset 12
            // gives -7, which becomes 121.
            int mask = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (mask < 0) {
                mask += 128;
            }
            masks[i] = mask;
        }
        char[] chars = ((String) value).toCharArray();
        // The masks repeat every six chars. A zero mask stops the loop and leaves the remaining
        // chars unchanged.
        for (int i = 0; i < chars.length; i++) {
            int mask = masks[i % masks.length];
            if (mask == 0) {
                break;
            }
            chars[i] ^= mask;
        }
        // The encoded text stays in members, so the resolvers can still tell from its String type
        // that the slot is unresolved.
        memberNames[index] = new String(chars);
        return index;
    }

    private static void initMembers() {
        // Gives each of the 5 slots its starting entry. Slot 1 is preset with int.class and a
        // name, so decodeIndex and resolveClass return it without decoding or loading.
        Object[] members = ReflectiveCallSite.members;
        members[0] = "";
        members[1] = int.class;
        memberNames[1] = "java/lang/Integer";
        members[2] = "";
        members[3] = "";
        members[4] = "";
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site first points to invokeHandle, with lookup, site, name and type bound in front.
        // All call arguments are collected into one Object[] and cast back to the call type, so
        // the first call runs bootstrapInvoke.
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The last call argument must be a Long key naming the member. The resolved handle
            // replaces the site's target, so later calls skip this method.
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has to be answered, so the handle is invoked with the
            // collected array spread back into separate arguments.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Rethrows whatever the member threw, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // The first char of the name selects field access (226, 98, 233, 216) or a virtual, static or special call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // For method codes, 97 selects findVirtual and 230 selects findStatic; any other code
        // selects findSpecial, with the lookup class as caller.
        char kind = name.charAt(0);
        Object types = null;
        Field field = null;
        Method method = null;

        try {
            MethodHandle value;
            if (kind != 226 && kind != 98 && kind != 233 && kind != 216) {
                method = resolveMethod(key);
                Class declaring = method.getDeclaringClass();
                String memberName = method.getName();
                // The lookup type comes from the resolved Method, not from the call type.
                // explicitCastArguments in bootstrapInvoke bridges the two.
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 97) {
                    value = lookup.findVirtual(declaring, memberName, memberType);
                } else if (kind == 230) {
                    value = lookup.findStatic(declaring, memberName, memberType);
                } else {
                    value = lookup.findSpecial(declaring, memberName, memberType, lookup.lookupClass());
                }
            } else {
                field = resolveField(key);
                Class declaring = field.getDeclaringClass();
                String memberName = field.getName();
                Class memberType = field.getType();
                if (kind == 226) {
                    value = lookup.findGetter(declaring, memberName, memberType);
                } else if (kind == 98) {
                    value = lookup.findSetter(declaring, memberName, memberType);
                } else if (kind == 233) {
                    value = lookup.findStaticGetter(declaring, memberName, memberType);
                } else {
                    value = lookup.findStaticSetter(declaring, memberName, memberType);
                }
            }

            // The call type carries the key as an extra trailing long. Dropping an argument of
            // that type at that position makes the handle accept the key and ignore it.
            value = MethodHandles.dropArguments(value, type.parameterCount() - 1, long.class);
            return value;
        } catch (Exception e) {
            // The message names the exception class, then the member resolved so far (or null if
            // none), then the exception text.
            StringBuilder buffer = new StringBuilder();
            buffer.append(e.getClass().getName());
            buffer.append(" : ");
            buffer.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            buffer.append(" : ");
            buffer.append(e.toString());
            throw new RuntimeException(buffer.toString());
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so any Throwable leaves here undeclared. The return
        // type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    private static String stringSite(int id, long key) {
        // Cell 0 caches the call site, or the LinkageError raised while creating it. Each later
        // call reuses the site or rethrows the same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the target type to be exactly (int, long) returning String.
            // Linkage.site has already checked it against stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle has to be a static method of this class with bootstrapType's
                // signature. A reflective failure is turned into the matching LinkageError and
                // cached in cell 1.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveCallSite.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, String and MethodType returning CallSite: the parameters the JVM passes to an
        // invokedynamic bootstrap method.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle invokeHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Cell 2 holds the handle that bootstrap binds. Its signature, from invokeType,
                // must match bootstrapInvoke's parameters.
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveCallSite.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * One cell per lazily linked value: 0 holds the string call site, 1 the bootstrap handle
         * and 2 the invoke handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            // If another thread stored first, compareAndSet fails and the stored entry is
            // returned, so all callers see one outcome per cell.
            cells.compareAndSet(cell, null, linkage);
            return (Linkage)cells.get(cell);
        }

        Object get() {
            // A failed link rethrows the same cached error on every use.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, so arguments[2] is the expected
                // MethodType. A result that is not a CallSite, or whose target has another type,
                // is rejected.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    CallSite site = (CallSite)made;
                    if (site.getTarget().type().equals(arguments[2])) {
                        return made;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                }
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and Lookup first. The result
                // then passes through identity on the Class at arguments[2], which casts it to
                // that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    MethodHandle target = MethodHandles.identity((Class)arguments[2]);
                    return target.invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other kind gives
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                // The cause is the original cause when there is one, else the reflective exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same unchecked rethrow as sneakyThrow, used by stringSite.
            throw (T) thrown;
        }
    }
}
