/*
 * Holds an int field accessor and a call dispatcher for peer objects, both built in the
 * constructor from strings returned by lazily linked call sites. LinkageCell caches, per index,
 * either a linked value or the LinkageError that stopped it. The call sites from bootstrap start
 * on a collecting target: their first call decodes a constants entry, resolves it to a Field or
 * Method, relinks the site to a direct handle and runs it. Decoded text and resolved Class, Method
 * and Field objects are cached in the two static tables, indexed by the slot number held in the
 * upper bits of each long key.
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

public class ReflectiveBridge2
    extends BaseAccessor
{
    /**
     * Target of fetch, created once in the constructor from a call reference with a void return
     * and one int parameter.
     */
    private final ReflectiveCallSite dispatcher;

    /**
     * Backs both lookupId and assign; which field reference it wraps depends on the version check
     * in the constructor.
     */
    private final Accessor accessor;

    /**
     * 整个类的字符串的加密表
     *
     */
    private static final Object[] constants = new Object[5];

    /**
     * 已解密的字符串
     */
    private static final String[] decodedStrings = new String[5];
    static {
        // Fills the tables before any decodeEntry call can index them. The arrays are declared
        // above this block, so they already exist when it runs.
        initTables();
    }

    public ReflectiveBridge2()
    {
        super(Binding.bridgeTarget);
        
        // Both branches create an int field reference, each with a different string and boolean
        // flag; only a Build.getVersion() result of exactly 15 takes the first branch.
        if (Build.getVersion() == 15)
        {
        	this.accessor = this.newFieldRef(bootstrapString0(297, 316680082096542L), true, int.class);
        }
        else
        {
        	this.accessor = this.newFieldRef(bootstrapString1(298, 316680082096542L), false, int.class);
        }
        // The dispatcher is created the same way on every version.
        this.dispatcher = this.newCallRefOf(bootstrapString2(299, 316680082096542L), false, Void.TYPE, int.class);
    }

    /**
     * Scans only the methods declared directly on clazz, so inherited ones are not seen here. A
     * match needs the same name, the identical return Class and an identical Class in each
     * parameter position. Returns the first match in getDeclaredMethods order, or null. paramTypes
     * must hold at least paramCount entries.
     */
    private static Method findMethod(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int j;
                    // The loop has an empty body: j stops at the first parameter that differs, so
                    // j equals paramCount only when every parameter matches. With paramCount 0
                    // this holds at once, so any zero-argument method with that name and return
                    // type matches.
                    for (j = 0; j < paramCount && parameterTypes[j] == paramTypes[j]; ++j) {}
                    if (j == paramCount) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches a field declared directly on clazz by name and exact type; inherited fields are
     * found only by the callers' hierarchy walks.
     */
    private static Field findField(final Class clazz, final String name, final Class fieldType) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * 按描述符首字符选择字段或方法句柄
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String descriptor, final MethodType siteType, final long key) {
        // The four codes 196, 211, 223 and 97 give an instance getter, instance setter, static
        // getter and static setter. Otherwise 237 gives a virtual handle, 243 a static one, and
        // any other character a special handle.
        final char kind = descriptor.charAt(0);
        Method method = null;
        Field field = null;
        try {
            MethodHandle methodHandle = null;
            if (kind == (char)196 || kind == (char)211 || kind == (char)223 || kind == (char)97) {
                // The field is resolved from the same long key that the call site passes as its
                // last argument.
                field = resolveField(key);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (kind == (char)196) {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == (char)211) {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == (char)223) {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = resolveMethod(key);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                // The lookup type is rebuilt from the resolved Method, so it matches the
                // declaration exactly.
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == (char)237) {
                    methodHandle = lookup.findVirtual(declaringClass, name, methodType);
                }
                else if (kind == (char)243) {
                    methodHandle = lookup.findStatic(declaringClass, name, methodType);
                }
                else {
                    // findSpecial is given the lookup class itself as the special caller.
                    methodHandle = lookup.findSpecial(declaringClass, name, methodType, lookup.lookupClass());
                }
            }
            // The site's last parameter is the long key. Inserting an ignored long at that
            // position lets the handle accept the site's full argument list while the key never
            // reaches the target. For a site (Object,int,long) and a virtual handle (Object,int),
            // the long becomes the third parameter.
            return MethodHandles.dropArguments(methodHandle, siteType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            // Any lookup failure is rethrown unchecked, naming the exception class and the field
            // or method resolved so far, or " null " if the key was never resolved.
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Handles the first call through a MutableCallSite, where arguments holds every call argument
     * with the long key last. Because the site is relinked before the call, later calls go
     * straight to the resolved handle without repeating the lookup.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String descriptor, final MethodType siteType, final Object[] arguments) {
        try {
            final MethodHandle handle = resolveHandle(lookup, callSite, descriptor, siteType, (long)arguments[arguments.length - 1]);
            // explicitCastArguments adapts the handle to the exact site type, converting boxed and
            // reference types, because setTarget requires an identical type.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, siteType));
            // This first call uses the uncast handle with all collected arguments spread back out,
            // so its result returns as Object and the site's cast adapter converts it.
            return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable t) {
            // Checked throwables are passed on without being wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Creates a call site whose initial target collects all call arguments into an Object[]. The
     * site hands them to the lookupHandle1 handle, with the caller lookup, the site itself, the
     * name and the type bound in front. Resolution happens only on the site's first invocation.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        final MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // asCollector gathers type.parameterCount() trailing arguments, the four inserted
            // values fill the leading parameters, and the final cast restores the exact site type
            // that setTarget requires.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(lookupHandle1().asCollector(Object[].class, type.parameterCount()), 0, caller, mutableCallSite, name, type), type));
            return mutableCallSite;
        }
        catch (Exception ex) {
            // Failures while building the initial target are wrapped with the name and type of the
            // requested site.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    /**
     * 解密常量表中的条目, 返回其下标
     */
    private static int decodeEntry(final long key) {
        // The key's top 18 bits give the table slot, which must be below the table length of 5.
        // Each slot is decoded at most once: the method returns the slot at once if decodedStrings
        // already has an entry, or if constants no longer holds a String because it has been
        // resolved.
        final int slot = (int)(key >>> 46);
        if (ReflectiveBridge2.decodedStrings[slot] != null) {
            return slot;
        }
        final Object o = ReflectiveBridge2.constants[slot];
        if (!(o instanceof String)) {
            return slot;
        }
        final int zero = 0;
        int shift = 0;
        // Six bits starting at bit 42 choose an offset from this table, and the value 63 falls to
        // the default. These bits overlap the two lowest slot bits.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 28;
                break;
            }
            case 1: {
                shift = 57;
                break;
            }
            case 2: {
                shift = 59;
                break;
            }
            case 3: {
                shift = 9;
                break;
            }
            case 4: {
                shift = 63;
                break;
            }
            case 5: {
                shift = 19;
                break;
            }
            case 6: {
                shift = 3;
                break;
            }
            case 7: {
                shift = 33;
                break;
            }
            case 8: {
                shift = 24;
                break;
            }
            case 9: {
                shift = 47;
                break;
            }
            case 10: {
                shift = 18;
                break;
            }
            case 11: {
                shift = 36;
                break;
            }
            case 12: {
                shift = 32;
                break;
            }
            case 13: {
                shift = 54;
                break;
            }
            case 14: {
                shift = 30;
                break;
            }
            case 15: {
                shift = 43;
                break;
            }
            case 16: {
                shift = 21;
                break;
            }
            case 17: {
                shift = 45;
                break;
            }
            case 18: {
                shift = 5;
                break;
            }
            case 19: {
                shift = 50;
                break;
            }
            case 20: {
                shift = 51;
                break;
            }
            case 21: {
                shift = 38;
                break;
            }
            case 22: {
                shift = 0;
                break;
            }
            case 23: {
                shift = 4;
                break;
            }
            case 24: {
                shift = 25;
                break;
            }
            case 25: {
                shift = 27;
                break;
            }
            case 26: {
                shift = 7;
                break;
            }
            case 27: {
                shift = 1;
                break;
            }
            case 28: {
                shift = 48;
                break;
            }
            case 29: {
                shift = 17;
                break;
            }
            case 30: {
                shift = 8;
                break;
            }
            case 31: {
                shift = 20;
                break;
            }
            case 32: {
                shift = 37;
                break;
            }
            case 33: {
                shift = 31;
                break;
            }
            case 34: {
                shift = 56;
                break;
            }
            case 35: {
                shift = 41;
                break;
            }
            case 36: {
                shift = 29;
                break;
            }
            case 37: {
                shift = 2;
                break;
            }
            case 38: {
                shift = 15;
                break;
            }
            case 39: {
                shift = 12;
                break;
            }
            case 40: {
                shift = 60;
                break;
            }
            case 41: {
                shift = 53;
                break;
            }
            case 42: {
                shift = 42;
                break;
            }
            case 43: {
                shift = 26;
                break;
            }
            case 44: {
                shift = 16;
                break;
            }
            case 45: {
                shift = 39;
                break;
            }
            case 46: {
                shift = 46;
                break;
            }
            case 47: {
                shift = 40;
                break;
            }
            case 48: {
                shift = 49;
                break;
            }
            case 49: {
                shift = 62;
                break;
            }
            case 50: {
                shift = 35;
                break;
            }
            case 51: {
                shift = 14;
                break;
            }
            case 52: {
                shift = 10;
                break;
            }
            case 53: {
                shift = 55;
                break;
            }
            case 54: {
                shift = 58;
                break;
            }
            case 55: {
                shift = 22;
                break;
            }
            case 56: {
                shift = 13;
                break;
            }
            case 57: {
                shift = 6;
                break;
            }
            case 58: {
                shift = 61;
                break;
            }
            case 59: {
                shift = 44;
                break;
            }
            case 60: {
                shift = 52;
                break;
            }
            case 61: {
                shift = 23;
                break;
            }
            case 62: {
                shift = 34;
                break;
            }
            default: {
                shift = 11;
                break;
            }
        }
        final int keyOffset = shift;
        // The low 42 bits hold six 7-bit groups, taken from the most significant down. Each group
        // becomes a mask by subtracting the offset modulo 128: a group of 10 with an offset of 28
        // gives 10 - 28 = -18, stored as 110.
        final int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            final int value = (int)(key >>> 7 * (5 - i) & 0x7FL) - keyOffset;
            keys[i] = ((value < 0) ? (value + 128) : value);
        }
        // The masks are applied in a cycle, so the seventh character uses the first mask again. A
        // zero mask stops the pass and leaves that character and all later ones unchanged.
        // constants keeps the encoded text until a resolver replaces it.
        final char[] charArray = ((String)o).toCharArray();
        for (int k = 0; k < charArray.length; ++k) {
            final int mask = keys[k % keys.length];
            if (mask == 0) {
                break;
            }
            charArray[k] ^= (char)mask;
        }
        ReflectiveBridge2.decodedStrings[slot] = new String(charArray);
        return slot;
    }
    
    /**
     * Delegates to the accessor's int read on peer.
     */
    public int lookupId(Object peer)
    {
        return  this.accessor.getInt( peer );
    }
    
    /**
     * Boxes id into a one-element argument array for the dispatcher, and returns its result as
     * Object.
     */
    public Object fetch(int id)
    {
        return  this.dispatcher.invokeObject(new Object[] { id } );
    }
    
    /**
     * Writes id through the same accessor that lookupId reads.
     */
    public void assign(Object peer, int id)
    {
        this.accessor.setInt( peer, id );
    }

    private static void initTables() {
        // Slot 1 is stored already resolved: its constants entry is a Class and its decoded text
        // is set. decodeEntry therefore returns early, and resolveClass returns that Class without
        // loading anything by name.
        constants[0] = (Object)"0*}";
        constants[1] = Integer.TYPE;
        decodedStrings[1] = (String)"java/lang/Integer";
        constants[2] = (Object)"";
        constants[3] = (Object)"";
        constants[4] = (Object)"";
    }

    /**
     * 递归找接口里的方法
     */
    private static Method findMethodInHierarchy(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        // Checks clazz's own declarations first, then each superinterface depth first in
        // getInterfaces order; superclasses are not walked here.
        Method method;
        if ((method = findMethod(clazz, name, returnType, paramCount, paramTypes)) != null) {
            return method;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * 递归找接口里的字段
     */
    private static Field findFieldInHierarchy(final Class clazz, final String name, final Class fieldType) {
        // Uses the same order as the method walk: fields declared on clazz, then each
        // superinterface depth first.
        Field field;
        if ((field = findField(clazz, name, fieldType)) != null) {
            return field;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((field = findFieldInHierarchy(interfaces[i], name, fieldType)) != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * 处理方法类的解密
     */
    private static Method resolveMethod(final long key) {
        // The decoded text holds the owner, the name, then one token per type, each ending in the
        // character with code 8. The owner and type tokens are base-36 keys passed to
        // resolveClass. Once found, the Method replaces the text in constants, so the next call
        // with this key goes straight to the final cast.
        final int slot = decodeEntry(key);
        final Object o = ReflectiveBridge2.constants[slot];
        if (o instanceof String) {
            final String s = ReflectiveBridge2.decodedStrings[slot];
            int index = s.indexOf(8);
            final Class ownerClass = resolveClass((long)Long.parseLong(s.substring(0, index), 36));
            ++index;
            final int nameEnd = s.indexOf(8, index);
            final String methodName = s.substring(index, nameEnd);
            // typeCount counts the separators after the name, one per type token. For three tokens
            // A, B, R, each followed by a separator, typeCount is 3 and paramCount 2, and R is the
            // return type.
            int typeCount = -1;
            int searchIndex = nameEnd;
            do {
                ++typeCount;
                ++searchIndex;
            } while ((searchIndex = s.indexOf(8, searchIndex)) > -1);
            final int paramCount = typeCount - 1;
            final Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int startIndex = nameEnd + 1;
            // returnType is overwritten on each pass, so after the loop it holds the last token.
            for (int i = 0; i < typeCount; ++i) {
                final int lastTypeIndex = s.indexOf(8, startIndex);
                final String typeStr = s.substring(startIndex, lastTypeIndex);
                returnType = resolveClass((long)Long.parseLong(typeStr, 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                startIndex = lastTypeIndex + 1;
            }
            Class clazz = ownerClass;
            // The first pass searches declared methods of the owner and each superclass, up to and
            // including java.lang.Object. A null superclass, as for an interface owner, is
            // replaced by the class resolved from a fixed key so the walk can continue.
            while (true) {
                final Method method = findMethod(clazz, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    ReflectiveBridge2.constants[slot] = (Object)method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(246433187687847L);
                }
            }
            // The second pass searches the interfaces of the owner and of each superclass, with
            // their superinterfaces, in the same class order.
            Class clazz2 = ownerClass;
            while (true) {
                final Class[] interfaces;
                if ((interfaces = clazz2.getInterfaces()) != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method method2 = findMethodInHierarchy(interfaces[j], methodName, returnType, paramCount, paramTypes);
                        if (method2 != null) {
                            ReflectiveBridge2.constants[slot] = method2;
                            return method2;
                        }
                    }
                }
                if (clazz2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((clazz2 = clazz2.getSuperclass()) == null) {
                    clazz2 = resolveClass(246433187687847L);
                }
            }
            // If neither pass finds a match, the exception text lists the owner, return type, name
            // and parameter types.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int k = 0; k < paramCount; ++k) {
                sb.append(paramTypes[k].getName());
                if (k + 1 < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }

    /**
     * 处理字段类的解密
     */
    private static Field resolveField(final long key) {
        // The text here has three tokens: the owner key, the field name, and a type key that runs
        // to the end of the string with no trailing separator.
        final int slot = decodeEntry(key);
        final Object o = ReflectiveBridge2.constants[slot];
        if (o instanceof String) {
            final String s = ReflectiveBridge2.decodedStrings[slot];
            int index = s.indexOf(8);
            final Class ownerClass = resolveClass((long)Long.parseLong(s.substring(0, index), 36));
            ++index;
            int nameEnd = s.indexOf(8, index);
            final String fieldName = s.substring(index, nameEnd);
            ++nameEnd;
            final Class fieldType = resolveClass((long)Long.parseLong(s.substring(nameEnd), 36));
            // Unlike resolveMethod, each class is checked for declared fields and then its
            // interfaces before moving to the superclass. A field on an interface can therefore
            // win over one declared higher in the superclass chain.
            Class clazz = ownerClass;
            while (true) {
                final Field field = findField(clazz, fieldName, fieldType);
                if (field != null) {
                    ReflectiveBridge2.constants[slot] = (Object)field;
                    return field;
                }
                final Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field field2 = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (field2 != null) {
                            ReflectiveBridge2.constants[slot] = field2;
                            return field2;
                        }
                    }
                }
                // java.lang.Object ends the walk after its own fields and interfaces have been
                // checked.
                if (clazz.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(246433187687847L);
                }
            }
        }
        return (Field)o;
    }

    /**
     * Loads the class by its decoded name and caches the Class in constants, so each slot is
     * loaded once. A load failure surfaces as a RuntimeException carrying only the original
     * exception's text.
     */
    private static Class resolveClass(final long key) {
        Class clazz = null;
        final int slot = decodeEntry(key);
        final Object o = ReflectiveBridge2.constants[slot];
        try {
            if (o instanceof String) {
                clazz = Class.forName(ReflectiveBridge2.decodedStrings[slot]);
                ReflectiveBridge2.constants[slot] = (Object)clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, be thrown without being
     * declared. The RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Links call site cell 0 on first use and invokes it with id and key to produce a String. A
     * LinkageError during linking is stored in the cell, so every later call rethrows that same
     * error instead of retrying.
     */
    private static String bootstrapString0(final int id, final long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(lookupHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // LinkageCell.site has already checked against stringType().
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            // Whatever the target throws is passed on unwrapped.
            throw LinkageCell.pass(thrown);
        }
    }
    
    /**
     * Cell 1 caches a handle to a static method of this class with the bootstrapType() signature.
     * A failed lookup is converted to a LinkageError and cached the same way.
     */
    private static MethodHandle lookupHandle0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic((Class<?>)ReflectiveBridge2.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }
    
    /**
     * The bootstrap shape takes Lookup, String and MethodType and returns CallSite, the same
     * signature as bootstrap above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] array = (Class<?>[])new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }
    
    /**
     * The string sites take an int id and a long key and return a String.
     */
    private static MethodType stringType() {
        Class<?>[] array = (Class<?>[])new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }

    /**
     * Same as bootstrapString0, but uses its own cell 2, so it links a separate call site.
     */
    private static String bootstrapString1(final int id, final long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(lookupHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3.
     */
    private static String bootstrapString2(final int id, final long key) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(lookupHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }
    
    /**
     * Cell 4 caches a handle with the invokeType() signature, which matches invokeBootstrap.
     * bootstrap collects call arguments into this handle's trailing Object[].
     */
    private static MethodHandle lookupHandle1() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, MethodHandles.lookup().findStatic((Class<?>)ReflectiveBridge2.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(4, null, LinkageCell.failure(error));
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }
    
    private static MethodType invokeType() {
        Class<?>[] array = (Class<?>[])new Class[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = MethodType.class;
        array[4] = Object[].class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Holds, per index, a lazily created value or the LinkageError that prevented it. The shared
     * cells array has five slots, used as indexes 0 to 4 by the methods above.
     */
    private static final class LinkageCell
    {
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<LinkageCell>(5);
        }
        
        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet keeps the first cell stored at an index. A thread that loses a race gets
         * the winner's cell back, so all callers share one value or one error.
         */
        static LinkageCell keep(final int cell, final Object value, final LinkageError error) {
            LinkageCell.cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return LinkageCell.cells.get(cell);
        }
        
        /**
         * Rethrows the stored error on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap with the given arguments and requires a CallSite whose target type
         * equals arguments[2], the requested MethodType. Errors pass through as they are; any
         * other throwable, including the checks' own exceptions, becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. The result
                // then passes through an identity handle of the Class in arguments[2], which casts
                // it to that type or fails.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is. Otherwise the exception
            // type picks the error, with IncompatibleClassChangeError as the fallback. The error's
            // cause is set to the original cause, or to the exception itself if there is none.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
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
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        
        /**
         * Uses the same unchecked-cast rethrow as the outer rethrow, for throwables raised by
         * linked call sites.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
