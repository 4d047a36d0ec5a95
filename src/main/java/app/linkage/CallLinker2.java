/*
 * Links call sites at run time to fields and methods named by packed long keys instead of direct
 * references. A bootstrap builds a MutableCallSite whose first target packs the call's arguments
 * and passes them to a link step. That step reads the trailing long key, resolves the member
 * through the shared constants and names tables, installs a direct handle as the site's target and
 * invokes it once. Keys decode into a table index and an XOR pattern, and decoded text and
 * resolved Class, Method or Field objects are cached back into the same arrays. Handles the linker
 * itself needs are kept in a three-slot array, where the first stored result per slot is reused.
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

public class CallLinker2
  extends BaseAccessor
{
    
    /**
     * Built during construction from the text siteString returns for a fixed id and key;
     * computeValue reads it by calling get with null.
     */
    private Accessor source = newFieldRef(siteString(283, 336533743005146L), true, Binding.DEFAULT);
    
    /**
     * Each slot holds either an encoded String still waiting to be resolved or the resolved Class,
     * Method or Field; every resolve method treats any non-String entry as already resolved and
     * returns it cast.
     */
    private static final Object[] constants = new Object[5];
    
    /**
     * Decoded text for each index of constants; a non-null entry makes decodeIndex return at once,
     * so each string is decoded at most once unless two threads race on it.
     */
    private static final String[] names = new String[5];
    
    public CallLinker2()
    {
        super(Binding.DEFAULT);
    }
    
    static
    {
        // Fills the tables before any static method can look up an index.
        initConstants();
    }
    
    /**
     * Matches declared fields only, with no inherited ones; the type is compared by identity, so a
     * field of a subtype or supertype does not match. Returns null when nothing matches.
     */
    private static Field findDeclaredField(final Class owner, final String name, final Class type)
    {
        final Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            final Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Checks declared methods only and returns the first match in getDeclaredMethods order. The
     * name, the exact return type and the first parameterCount parameter types must all match by
     * identity, so parameterTypes needs at least parameterCount entries.
     */
    private static Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes)
    {
        final Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            final Method method = methods[i];
            if (method.getName().equals(name)) {
                if (method.getReturnType() == returnType) {
                    final Class[] methodParameterTypes = method.getParameterTypes();
                    if (methodParameterTypes.length == parameterCount) {
                        boolean matches = true;
                        for (int j = 0; j < parameterCount; j++) {
                            if (methodParameterTypes[j] != parameterTypes[j]) {
                                matches = false;
                                break;
                            }
                        }
                        if (matches) {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * The first character of the call-site name selects the operation, and the long key names the
     * member; the resolved handle is adapted to accept the site's trailing key argument.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long key)
    {
        final char opcode = name.charAt(0);
        Method method = null;
        Field field = null;
        try
        {
            MethodHandle target = null;
            // Four characters select field access; any other character takes the method branch,
            // where every character except the virtual and static ones falls through to a special
            // invocation.
            if (opcode == 'b' || opcode == '\u00d6' || opcode == '\u00d1' || opcode == '\u00ed')
            {
                // GETFIELD, PUTFIELD, GETSTATIC, PUTSTATIC
                field = resolveField(key);
                final Class fieldOwner = field.getDeclaringClass();
                final String fieldName = field.getName();
                final Class fieldType = field.getType();
                if (opcode == 'b') {
                    target = lookup.findGetter(fieldOwner, fieldName, fieldType);
                } else if (opcode == '\u00d6') {
                    target = lookup.findSetter(fieldOwner, fieldName, fieldType);
                } else if (opcode == '\u00d1') {
                    target = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
                } else {
                    target = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
                }
            }
            else
            {
                method = resolveMethod(key);
                final Class methodOwner = method.getDeclaringClass();
                final String methodName = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == '\u00de') {    // INVOKEVIRTUAL
                    target = lookup.findVirtual(methodOwner, methodName, methodType);
                } else if (opcode == '\u00c6') {    // INVOKESTATIC
                    target = lookup.findStatic(methodOwner, methodName, methodType);
                } else {    // INVOKESPECIAL
                    // findSpecial binds to the lookup's own class as the special caller, so the
                    // lookup needs private access to that class.
                    target = lookup.findSpecial(methodOwner, methodName, methodType, lookup.lookupClass());
                }
            }
            // The site type ends with the long key that the member does not take, so a long
            // parameter is inserted at the last position and ignored; for a getter site
            // (Object,long)Object, parameterCount is 2 and the drop happens at index 1.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        }
        catch (Exception e)
        {
            // The message holds the exception class, the field if one was resolved (otherwise the
            // method) and the exception text; only this text reaches the caller, not the exception
            // object.
            final StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ")
                   .append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ")
                   .append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }
    
    /**
     * The site starts with a target that sends every call through the link step, which then
     * replaces that target on its first run.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type)
    {
        final MutableCallSite site = new MutableCallSite(type);
        try
        {
            final MethodHandle invokeBootstrap = invokeBootstrap();
            // asCollector packs all type.parameterCount() call arguments into one Object[], and
            // insertArguments binds caller, site, name and type to the first four parameters,
            // leaving the array as the only open one.
            final MethodHandle target = MethodHandles.insertArguments(invokeBootstrap.asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type);
            // explicitCastArguments adapts the generic Object[]-to-Object handle to the exact site
            // type, boxing primitive arguments and casting or unboxing the result.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return site;
        }
        catch (Exception e)
        {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }
    
    /**
     * Runs on a site's first calls; the arguments array always ends with the boxed long key that
     * the site carries.
     */
    private static Object linkAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] arguments)
    {
        try
        {
            final MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
            // Retargets the site, so later calls go straight to the member handle and skip
            // resolution.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader unpacks the array back into separate arguments, including the key, which
            // the dropped long parameter absorbs.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable t)
        {
            // rethrow throws the original throwable unchanged, checked ones included; writing
            // throw before the call satisfies the compiler, because rethrow never returns
            // normally.
            throw rethrow(t);
        }
    }
    
    // Decodes the packed table entry once and caches the result in names.
    private static int decodeIndex(final long value)
    {
        // The top 18 bits are the table index, bits 42 to 47 choose a key, and the low 42 bits
        // hold six 7-bit groups.
        final int index = (int)(value >>> 46);
        // Returns early when the text is already decoded, or when the slot already holds a
        // resolved object and no text is needed.
        if (CallLinker2.names[index] != null) {
            return index;
        }
        final Object constant = CallLinker2.constants[index];
        if (!(constant instanceof String)) {
            return index;
        }
        int key = 0;
        // The 6-bit selector picks one of 64 fixed key values; selector 63 takes the default.
        switch ((int)(value >>> 42 & 0x3fL)) {
            case 0:
            key = 37;
            break;
            case 1:
            key = 48;
            break;
            case 2:
            key = 54;
            break;
            case 3:
            key = 33;
            break;
            case 4:
            key = 53;
            break;
            case 5:
            key = 7;
            break;
            case 6:
            key = 12;
            break;
            case 7:
            key = 21;
            break;
            case 8:
            key = 42;
            break;
            case 9:
            key = 0;
            break;
            case 10:
            key = 24;
            break;
            case 11:
            key = 30;
            break;
            case 12:
            key = 3;
            break;
            case 13:
            key = 41;
            break;
            case 14:
            key = 50;
            break;
            case 15:
            key = 58;
            break;
            case 16:
            key = 28;
            break;
            case 17:
            key = 26;
            break;
            case 18:
            key = 16;
            break;
            case 19:
            key = 27;
            break;
            case 20:
            key = 20;
            break;
            case 21:
            key = 60;
            break;
            case 22:
            key = 32;
            break;
            case 23:
            key = 14;
            break;
            case 24:
            key = 34;
            break;
            case 25:
            key = 5;
            break;
            case 26:
            key = 57;
            break;
            case 27:
            key = 29;
            break;
            case 28:
            key = 55;
            break;
            case 29:
            key = 13;
            break;
            case 30:
            key = 8;
            break;
            case 31:
            key = 10;
            break;
            case 32:
            key = 40;
            break;
            case 33:
            key = 15;
            break;
            case 34:
            key = 6;
            break;
            case 35:
            key = 9;
            break;
            case 36:
            key = 51;
            break;
            case 37:
            key = 38;
            break;
            case 38:
            key = 4;
            break;
            case 39:
            key = 47;
            break;
            case 40:
            key = 49;
            break;
            case 41:
            key = 22;
            break;
            case 42:
            key = 39;
            break;
            case 43:
            key = 62;
            break;
            case 44:
            key = 1;
            break;
            case 45:
            key = 56;
            break;
            case 46:
            key = 2;
            break;
            case 47:
            key = 23;
            break;
            case 48:
            key = 44;
            break;
            case 49:
            key = 52;
            break;
            case 50:
            key = 61;
            break;
            case 51:
            key = 43;
            break;
            case 52:
            key = 19;
            break;
            case 53:
            key = 45;
            break;
            case 54:
            key = 11;
            break;
            case 55:
            key = 18;
            break;
            case 56:
            key = 36;
            break;
            case 57:
            key = 59;
            break;
            case 58:
            key = 31;
            break;
            case 59:
            key = 46;
            break;
            case 60:
            key = 25;
            break;
            case 61:
            key = 35;
            break;
            case 62:
            key = 17;
            break;
            default:
            key = 63;
            break;
        }
        final int[] delta = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Group i is read from bit 7*(5-i), so the groups run from bits 35-41 down to bits
            // 0-6; subtracting the key wraps into 0..127, so a group of 10 with key 37 gives -27 +
            // 128 = 101.
            int d = (int)(value >>> 7 * (5 - i) & 0x7fL) - key;
            if (d < 0) {
                d += 128;
            }
            delta[i] = d;
        }
        final char[] text = ((String)constant).toCharArray();
        // Each character is XORed with the deltas in a cycle of six, so character 7 uses delta[1];
        // the first zero delta stops the loop and leaves the rest of the text unchanged.
        for (int i = 0; i < text.length; ++i) {
            final int d2 = delta[i % delta.length];
            if (d2 == 0) {
                break;
            }
            final char[] array = text;
            final int n = i;
            array[n] ^= (char)d2;
        }
        // Only names is filled here; constants keeps the String until a resolve method replaces it
        // with the resolved object.
        CallLinker2.names[index] = new String(text);
        return index;
    }
    
    /**
     * Index 1 starts out resolved, with both a name and a Class, so decodeIndex returns at once
     * for it and resolveClass returns Integer.TYPE without calling Class.forName.
     */
    private static void initConstants()
    {
        CallLinker2.constants[0] = "";
        CallLinker2.constants[1] = Integer.TYPE;
        CallLinker2.names[1] = "java/lang/Integer";
        CallLinker2.constants[2] = "";
        CallLinker2.constants[3] = "";
        CallLinker2.constants[4] = "";
    }
    
    /**
     * Static entry point that reads the value through the given instance.
     */
    static Object readValue(final CallLinker2 self)
    {
        return self.computeValue();
    }
    
    /**
     * Searches declared fields first, then each superinterface depth-first in getInterfaces order;
     * superclasses are not visited here.
     */
    private static Field findField(final Class owner, final String name, final Class type)
    {
        final Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field iface = findField(interfaces[i], name, type);
                if (iface != null) {
                    return iface;
                }
            }
        }
        return null;
    }
    
    private Object computeValue()
    {
        return this.source.get(null);
    }
    
    /**
     * Same search order as findField: declared methods first, then superinterfaces depth-first.
     */
    private static Method findMethod(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes)
    {
        final Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method iface = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (iface != null) {
                    return iface;
                }
            }
        }
        return null;
    }
    
    /**
     * Decoded text is a list of fields split by the character with code 8: the owner key in base
     * 36, the method name, then type keys, each ending with a separator, where the last type key
     * is the return type.
     */
    private static Method resolveMethod(final long value) {
        final int index = decodeIndex(value);
        final Object constant = CallLinker2.constants[index];
        if (!(constant instanceof String)) {
            return (Method)constant;
        }
        final String spec = CallLinker2.names[index];
        // indexOf(8) searches for the character with code 8, not the digit '8'.
        int sep = spec.indexOf(8);
        final Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
        int sep2 = spec.indexOf(8, sep + 1);
        final String methodName = spec.substring(sep + 1, sep2);
        int count = -1;
        sep = sep2;
        // Counts the separators after the name, which gives the number of type keys; for the text
        // owner␈m␈a␈b␈r␈, count reaches 3, so parameterTypes gets length 2 for a and b, and r is
        // the return type.
        do {
            ++count;
            ++sep;
        } while ((sep = spec.indexOf(8, sep)) > -1);
        final Class[] parameterTypes = new Class[count - 1];
        Class returnType = null;
        sep = sep2 + 1;
        // Each parsed class is held in returnType; after the loop it holds the last key, and the
        // earlier keys have filled parameterTypes.
        for (int i = 0; i < count; ++i) {
            sep2 = spec.indexOf(8, sep);
            returnType = resolveClass(Long.parseLong(spec.substring(sep, sep2), 36));
            if (i < parameterTypes.length) {
                parameterTypes[i] = returnType;
            }
            sep = sep2 + 1;
        }
        // search for method
        Class currentOwner = owner;
        Method method = null;
        // Walks the superclass chain, checking declared methods and stopping by name at
        // java.lang.Object; when getSuperclass returns null, the search continues from the class
        // resolved from a fixed key.
        while (true) {
            method = findDeclaredMethod(currentOwner, methodName, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
                break;
            }
            if (currentOwner.getName().equals("java.lang.Object")) {
                break;
            }
            currentOwner = currentOwner.getSuperclass();
            if (currentOwner == null) {
                currentOwner = resolveClass(255344379959318L);
            }
        }
        if (method != null) {
            // The resolved Method replaces the String, so later lookups of this index skip parsing
            // and searching.
            CallLinker2.constants[index] = method;
            return method;
        }
        // Second pass: for each class in the same chain, searches its superinterfaces recursively.
        currentOwner = owner;
        while (true) {
            final Class[] interfaces = currentOwner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findMethod(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                    if (method != null) {
                        CallLinker2.constants[index] = method;
                        return method;
                    }
                }
            }
            if (currentOwner.getName().equals("java.lang.Object")) {
                break;
            }
            currentOwner = currentOwner.getSuperclass();
            if (currentOwner == null) {
                currentOwner = resolveClass(255344379959318L);
            }
        }
        // Reached only when neither pass finds a match; the message lists the owner, return type,
        // name and parameter types.
        final StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
            .append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < parameterTypes.length; ++i) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterTypes.length) {
                message.append(", ");
            }
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }
    
    /**
     * The text holds the owner key, the field name and the type key; the type key runs to the end
     * of the string, with no trailing separator.
     */
    private static Field resolveField(final long value)
    {
        final int index = decodeIndex(value);
        final Object constant = CallLinker2.constants[index];
        if (!(constant instanceof String)) {
            return (Field)constant;
        }
        final String spec = CallLinker2.names[index];
        int sep = spec.indexOf(8);
        final Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
        int sep2 = spec.indexOf(8, sep + 1);
        final String fieldName = spec.substring(sep + 1, sep2);
        // The owner and type keys are resolved before the search, so a class that cannot be loaded
        // fails here, before any search starts.
        final Class fieldType = resolveClass(Long.parseLong(spec.substring(sep2 + 1), 36));
        // search for field
        Class currentOwner = owner;
        Field field = null;
        // For each class in the chain, checks declared fields first and then superinterfaces; the
        // error is thrown only once java.lang.Object has been checked without a match.
        while ((field = findDeclaredField(currentOwner, fieldName, fieldType)) == null) {
            final Class[] interfaces = currentOwner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field iface = findField(interfaces[i], fieldName, fieldType);
                    if (iface != null) {
                        CallLinker2.constants[index] = iface;
                        return iface;
                    }
                }
            }
            if (currentOwner.getName().equals("java.lang.Object")) {
                final StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                    .append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(message.toString());
            }
            currentOwner = currentOwner.getSuperclass();
            if (currentOwner == null) {
                currentOwner = resolveClass(255344379959318L);
            }
        }
        // Caches the Field in place of the String for later lookups.
        CallLinker2.constants[index] = field;
        return field;
    }
    
    /**
     * The decoded name goes to Class.forName, so it must be a binary class name, and it loads
     * through this class's loader; the result is cached. Loading failures are rethrown as
     * RuntimeException carrying only their text.
     */
    private static Class resolveClass(final long value)
    {
        Class owner = null;
        final int index = decodeIndex(value);
        final Object constant = CallLinker2.constants[index];
        try
        {
            if (constant instanceof String) {
                owner = Class.forName(CallLinker2.names[index]);
                CallLinker2.constants[index] = owner;
                return owner;
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        owner = (Class)constant;
        return owner;
    }
    
    /**
     * Generic erasure lets a checked throwable leave a method that declares none.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
    {
        throw (T)t;
    }
    
    /**
     * Builds the call site in slot 0 on first use, by running the handle from siteBootstrap with
     * this class's lookup, an empty name and the (int,long)String type. A LinkageError raised
     * during setup is stored in the cell and thrown again on each later call.
     */
    private static String siteString(int id, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call to match (int,long)String exactly, which the int and long
            // arguments and the String cast provide.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable x) {
            throw LinkageCell.<RuntimeException>pass(x);
        }
    }

    /**
     * Slot 1 caches a static handle of type (Lookup,String,MethodType)CallSite from this class;
     * reflective failures become the matching LinkageError, which is cached and thrown by get.
     */
    private static MethodHandle siteBootstrap() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallLinker2.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType siteStringType() {
        Class<?>[] params = new Class<?>[]{Integer.TYPE, long.class};
        return MethodType.methodType(String.class, params);
    }
    
    /**
     * Slot 2 follows the same pattern, with a type that matches linkAndInvoke's parameter list and
     * the Object return that bootstrap collects into.
     */
    private static MethodHandle invokeBootstrap() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(CallLinker2.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Holds the outcome of one lookup: either a value or the LinkageError to throw in its place.
     */
    private static final class LinkageCell
    {
        
        /**
         * Slot 0 holds the string call site, slot 1 the site bootstrap handle and slot 2 the
         * invoke bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        
        final Object value;
        
        final LinkageError error;
        
        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet installs the cell only when the slot is empty, so the first writer wins
         * and every racing caller gets back that winner's cell.
         */
        static LinkageCell keep(final int slot, final Object value, final LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }
        
        /**
         * A stored error is thrown on every call, so a failed lookup is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Checks that the bootstrap result is a CallSite and that its target type equals args[2],
         * the requested type; Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args)
        {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup; args[2] is the
         * wanted class, and the identity handle casts or unboxes the result to it.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> type = (Class<?>)args[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * An existing LinkageError cause is returned as is; otherwise the later checks override
         * the earlier ones, so the most specific of the three error types is used and
         * IncompatibleClassChangeError is the default. The cause is the underlying cause when
         * there is one, otherwise the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            e.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return e;
        }
        
        /**
         * Same unchecked rethrow as the outer class's, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }

    }

}
