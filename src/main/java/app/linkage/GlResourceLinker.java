/*
 * Wraps GL11 texture and display-list calls in class-locked methods, recording each generated
 * texture name, and makes direct native-order NIO buffers. Alongside, it links members lazily: a
 * packed long id picks one of five table slots, decodeIndex turns that slot's stored text into a
 * descriptor, and resolveClass, resolveField and resolveMethod look the member up by reflection
 * and cache it in the slot. bootstrap makes a MutableCallSite whose first call goes through
 * invokeBootstrap, which builds a MethodHandle for the member and retargets the site to it.
 * CallSiteLinkage stores each lazily made handle or call site, or its linking error, in one of six
 * cells that are written once.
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class GlResourceLinker
{
    // Texture names handed out by genTextures
    private static List textureIds;
    // Per slot: either the raw descriptor string or the resolved Class, Field or Method
    private static final Object resolvedMembers[] = new Object[5];
    // Per slot: the decoded descriptor string
    private static final String encodedNames[] = new String[5];

    /**
     * Size is in bytes; LWJGL calls read direct buffers, and native byte order makes multi-byte
     * values match the platform.
     */
    public static synchronized ByteBuffer allocateBuffer(int size)
    {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    // Resolves a packed field id to its Field, searching superclasses and interfaces
    private static Field resolveField(long id)
    {
        // decodeIndex must run first because it fills encodedNames[i], which the parsing below
        // reads; a slot that no longer holds a String already holds the cached Field.
        int i = decodeIndex(id);
        Object obj = resolvedMembers[i];
        if(!(obj instanceof String))
            return (Field)obj;
        // The descriptor has three parts split by backspace characters: an owner class id in base
        // 36, the field name, and a field type id in base 36; for example the id text "1z" parses
        // as 1*36 + 35 = 71.
        String s = encodedNames[i];
        int j = s.indexOf('\b');
        Class class1 = resolveClass(Long.parseLong(s.substring(0, j), 36));
        j++;
        int k = s.indexOf('\b', j);
        String s1 = s.substring(j, k);
        k++;
        Class class2 = resolveClass(Long.parseLong(s.substring(k), 36));
        Class class3 = class1;
        // Checks each class's own fields first, then its interfaces depth first, then moves to the
        // superclass; the first match is cached in the slot, so later calls return before any
        // parsing.
        while(true)
        {
            Field field = findDeclaredField(class3, s1, class2);
            if(field != null)
            {
                resolvedMembers[i] = field;
                return field;
            }
            Class aclass[] = class3.getInterfaces();
            if(aclass != null)
            {
                for(int l = 0; l < aclass.length; l++)
                {
                    Field field1 = findFieldInHierarchy(aclass[l], s1, class2);
                    if(field1 != null)
                    {
                        resolvedMembers[i] = field1;
                        return field1;
                    }
                }
            }
            // Reaching Object with no match throws a RuntimeException that names the owner, the
            // field type and the field name.
            if(class3.getName().equals("java.lang.Object"))
                throw new RuntimeException(new StringBuilder().append("NoSuchFieldException in ").append(class1.getName()).append(' ').append(class2.getName()).append(' ').append(s1).toString());
            class3 = class3.getSuperclass();
            // A null superclass, as for an interface, restarts the walk from the class resolved
            // for a fixed id, so the loop still ends at Object.
            if(class3 == null)
                class3 = resolveClass(244321030771608L);
        }
    }

    // Resolves a packed class id to its Class
    private static Class resolveClass(long id)
    {
        // Class slots hold text until first use; Class.forName loads the decoded name and the
        // Class replaces the text, so each class is loaded once per slot. Any load failure becomes
        // a RuntimeException carrying only the exception's text.
        int i = decodeIndex(id);
        Object obj = resolvedMembers[i];
        try
        {
            if(obj instanceof String)
            {
                Class class1 = Class.forName(encodedNames[i]);
                resolvedMembers[i] = class1;
                return class1;
            }
        }
        catch(Exception exception)
        {
            throw new RuntimeException(exception.toString());
        }
        return (Class)obj;
    }

    // Looks up a field in a type and its interfaces
    private static Field findFieldInHierarchy(Class class1, String s, Class class2)
    {
        // The type's own fields win; otherwise each superinterface is searched recursively in
        // declaration order, and null means no match anywhere.
        Field field = findDeclaredField(class1, s, class2);
        if(field != null)
            return field;
        Class aclass[] = class1.getInterfaces();
        if(aclass != null)
            for(int i = 0; i < aclass.length; i++)
            {
                field = findFieldInHierarchy(aclass[i], s, class2);
                if(field != null)
                    return field;
            }

        return null;
    }

    // Looks up a method in a type and its interfaces
    private static Method findMethodInHierarchy(Class class1, String s, Class class2, int i, Class aclass[])
    {
        // Same depth-first order as findFieldInHierarchy, with the exact return and parameter
        // matching of findDeclaredMethod.
        Method method = findDeclaredMethod(class1, s, class2, i, aclass);
        if(method != null)
            return method;
        Class aclass1[] = class1.getInterfaces();
        if(aclass1 != null)
            for(int j = 0; j < aclass1.length; j++)
            {
                method = findMethodInHierarchy(aclass1[j], s, class2, i, aclass);
                if(method != null)
                    return method;
            }

        return null;
    }

    public static synchronized void deleteList(int list)
    {
        // A range of 1 deletes just the one list.
        deleteLists(list, 1);
    }

    public static FloatBuffer createFloatBuffer(int count)
    {
        // Four bytes per float, so count << 2 is the byte size; 16 floats take 64 bytes. A count
        // of 2^29 or more overflows the shift.
        return allocateBuffer(count << 2).asFloatBuffer();
    }

    // Links the call site to the resolved member on first call, then invokes it
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite, String s, MethodType methodtype, Object aobj[])
    {
        try
        {
            // The packed member id is the last call argument, boxed into the collected array.
            MethodHandle methodhandle = resolveHandle(lookup, mutablecallsite, s, methodtype, ((Long)aobj[aobj.length - 1]).longValue());
            // The site is retargeted before this call finishes, so later calls go straight to the
            // member handle, with casts to the site type; only the first call passes through here.
            mutablecallsite.setTarget(MethodHandles.explicitCastArguments(methodhandle, methodtype));
            // Spreads every argument, the trailing id included, which the handle from
            // resolveHandle takes and ignores.
            return (Object)methodhandle.asSpreader(Object[].class, aobj.length).invoke(aobj);
        }
        catch(Throwable throwable)
        {
            // rethrow throws the original throwable unchanged, checked exceptions included,
            // instead of wrapping it.
            throw rethrow(throwable);
        }
    }

    // Creates a call site whose first call is routed through invokeBootstrap
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String s, MethodType methodtype)
    {
        MutableCallSite mutablecallsite = new MutableCallSite(methodtype);
        try
        {
            // The initial target collects all site arguments into one Object[] and puts lookup,
            // site, name and type in front of it, which matches invokerType's five parameters in
            // order.
            mutablecallsite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodtype.parameterCount()), 0, new Object[] {
                lookup, mutablecallsite, s, methodtype
            }), methodtype));
            return mutablecallsite;
        }
        catch(Exception exception)
        {
            // Linking failures name the site and its method type, with the cause chained.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodtype.toString()).toString(), exception);
        }
    }

    // The first character of the name selects the kind of access: field get/set, static field get/set, virtual, static or special call
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite, String s, MethodType methodtype, long l0)
    {
        char c = s.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle methodhandle;
        try
        {
            // Field handles use the resolved Field's declaring class, name and type, so the handle
            // refers to the class that declares the field, which can be a supertype of the one in
            // the descriptor.
            if(c == (char)231 || c == (char)243 || c == (char)202 || c == (char)163)
            {
                field = resolveField(l0);
                Class class1 = field.getDeclaringClass();
                String s1 = field.getName();
                Class class2 = field.getType();
                if(c == (char)231)
                    methodhandle = lookup.findGetter(class1, s1, class2);
                else
                if(c == (char)243)
                    methodhandle = lookup.findSetter(class1, s1, class2);
                else
                if(c == (char)202)
                    methodhandle = lookup.findStaticGetter(class1, s1, class2);
                else
                    methodhandle = lookup.findStaticSetter(class1, s1, class2);
            } else
            {
                method = resolveMethod(l0);
                Class class3 = method.getDeclaringClass();
                String s2 = method.getName();
                // The method type is rebuilt from the reflected return and parameter types, so the
                // lookup matches that declaration exactly; the caller's explicitCastArguments then
                // adapts it to the site type.
                MethodType methodtype1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(c == (char)225)
                    methodhandle = lookup.findVirtual(class3, s2, methodtype1);
                else
                if(c == (char)208)
                    methodhandle = lookup.findStatic(class3, s2, methodtype1);
                else
                    methodhandle = lookup.findSpecial(class3, s2, methodtype1, lookup.lookupClass());
            }
            // The site type ends with the long member id; a dropped long at that last position
            // makes the handle accept the id and ignore it, so its arity equals the site's.
            return MethodHandles.dropArguments(methodhandle, methodtype.parameterCount() - 1, new Class[] {
                Long.TYPE
            });
        }
        catch(Exception exception)
        {
            // The message carries the exception class, the member found so far or " null ", and
            // the exception text; the exception itself is not attached as a cause.
            throw new RuntimeException(new StringBuilder().append("").append(exception.getClass().getName()).append(" : ").append(field != null ?((Object) (field.toString())) : method != null ? ((Object) (method.toString())) : " null ").append(" : ").append(exception.toString()).toString());
        }
    }

    // Finds a declared method by name, return type and exact parameter types
    private static Method findDeclaredMethod(Class class1, String s, Class class2, int i, Class aclass[])
    {
        // A match needs the same name, the identical return Class and exactly i parameters, each
        // the identical Class; j reaching i means every parameter matched, so with i = 0 any such
        // method with no parameters matches. Only this class's own declared methods are checked.
        for(Method method : class1.getDeclaredMethods())
        {
            if(!method.getName().equals(s) || method.getReturnType() != class2)
                continue;
            Class aclass1[] = method.getParameterTypes();
            if(aclass1.length != i)
                continue;
            int j = 0;
            for(; j < i; j++)
                if(aclass1[j] != aclass[j])
                    break;

            if(j >= i)
                return method;
        }

        return null;
    }

    static
    {
        // initTables must run before any decodeIndex call, because it puts the first contents into
        // the slots.
        initTables();
        textureIds = new ArrayList();
    }

    // Finds a declared field by name and type
    private static Field findDeclaredField(Class class1, String s, Class class2)
    {
        for(Field field : class1.getDeclaredFields())
        {
            // Name and the exact type Class must both match; only the class's own fields are
            // checked.
            if(!field.getName().equals(s) || field.getType() != class2)
                continue;
            return field;
        }

        return null;
    }

    public static synchronized void genTextures(IntBuffer buffer)
    {
        // The names are read by absolute index from position up to limit, so the buffer's position
        // is not moved; a buffer with 4 free places adds 4 names.
        GL11.glGenTextures(buffer);
        for(int i = buffer.position(); i < buffer.limit(); i++)
        {
            textureIds.add(Integer.valueOf(buffer.get(i)));
        }
    }

    public static synchronized void deleteLists(int list, int range)
    {
        GL11.glDeleteLists(list, range);
    }

    public static synchronized int genLists(int range)
    {
        // glGenLists returns 0 when it cannot allocate; glGetError is read at once so it reports
        // this call.
        int list = GL11.glGenLists(range);
        if(list == 0)
        {
            int error = GL11.glGetError();
            // The message is built from four strings, each from its own linked call site given an
            // index and the same key; the tail string is fetched before the others.
            String s = messageTail(274, 315784457462858L);
            throw new IllegalStateException(messageHead(275, 315784457462858L) + range + messageAfterCount(276, 315784457462858L) + error + messageAfterError(277, 315784457462858L) + s);
        }
        return list;
    }

    // Maps a packed id to its table slot and decodes the slot's descriptor on first use
    private static int decodeIndex(long id)
    {
        // The top 18 bits of the id give the slot; a slot already decoded, or one holding a
        // resolved Class, Field or Method, returns at once.
        int l = (int)(id >>> 46);
        if(encodedNames[l] != null)
            return l;
        Object obj = resolvedMembers[l];
        if(!(obj instanceof String))
            return l;
        int k;
        // Six bits starting at bit 42 pick the shift k from this table; cases 0 to 62 are listed,
        // so only 63 falls to the default.
        switch((int)(id >>> 42 & 63L))
        {
        case 0:
            k = 49;
            break;

        case 1:
            k = 59;
            break;

        case 2:
            k = 0;
            break;

        case 3:
            k = 12;
            break;

        case 4:
            k = 29;
            break;

        case 5:
            k = 47;
            break;

        case 6:
            k = 17;
            break;

        case 7:
            k = 36;
            break;

        case 8:
            k = 45;
            break;

        case 9:
            k = 15;
            break;

        case 10:
            k = 13;
            break;

        case 11:
            k = 18;
            break;

        case 12:
            k = 19;
            break;

        case 13:
            k = 50;
            break;

        case 14:
            k = 53;
            break;

        case 15:
            k = 43;
            break;

        case 16:
            k = 35;
            break;

        case 17:
            k = 32;
            break;

        case 18:
            k = 56;
            break;

        case 19:
            k = 39;
            break;

        case 20:
            k = 26;
            break;

        case 21:
            k = 51;
            break;

        case 22:
            k = 9;
            break;

        case 23:
            k = 23;
            break;

        case 24:
            k = 60;
            break;

        case 25:
            k = 7;
            break;

        case 26:
            k = 11;
            break;

        case 27:
            k = 5;
            break;

        case 28:
            k = 10;
            break;

        case 29:
            k = 61;
            break;

        case 30:
            k = 24;
            break;

        case 31:
            k = 28;
            break;

        case 32:
            k = 40;
            break;

        case 33:
            k = 30;
            break;

        case 34:
            k = 8;
            break;

        case 35:
            k = 22;
            break;

        case 36:
            k = 44;
            break;

        case 37:
            k = 16;
            break;

        case 38:
            k = 63;
            break;

        case 39:
            k = 1;
            break;

        case 40:
            k = 6;
            break;

        case 41:
            k = 25;
            break;

        case 42:
            k = 14;
            break;

        case 43:
            k = 33;
            break;

        case 44:
            k = 31;
            break;

        case 45:
            k = 55;
            break;

        case 46:
            k = 20;
            break;

        case 47:
            k = 58;
            break;

        case 48:
            k = 27;
            break;

        case 49:
            k = 2;
            break;

        case 50:
            k = 52;
            break;

        case 51:
            k = 38;
            break;

        case 52:
            k = 34;
            break;

        case 53:
            k = 42;
            break;

        case 54:
            k = 3;
            break;

        case 55:
            k = 62;
            break;

        case 56:
            k = 57;
            break;

        case 57:
            k = 4;
            break;

        case 58:
            k = 21;
            break;

        case 59:
            k = 41;
            break;

        case 60:
            k = 37;
            break;

        case 61:
            k = 46;
            break;

        case 62:
            k = 48;
            break;

        default:
            k = 54;
            break;
        }
        int j1 = k;
        int ai[] = new int[6];
        // The low 42 bits split into six 7-bit groups, most significant first; each group minus k,
        // wrapped into 0 to 127, becomes one key value. A group of 10 with k = 49 gives 10 - 49 =
        // -39, plus 128 = 89.
        for(int l1 = 0; l1 < 6; l1++)
        {
            int l2 = ((int) (id >>> 7 * (5 - l1) & 127L)) - j1;
            if(l2 < 0)
                l2 += 128;
            ai[l1] = l2;
        }

        char ac[] = ((String)obj).toCharArray();
        // Each char is XORed with the key value at its index modulo 6; a key value of 0 ends the
        // loop and leaves every later char as stored.
        for(int i2 = 0; i2 < ac.length; i2++)
        {
            int k2 = ai[i2 % ai.length];
            if(k2 == 0)
                break;
            int l3 = ac[i2];
            l3 ^= k2;
            ac[i2] = (char)l3;
        }

        // Caching the result makes the first check return on every later call for this slot.
        encodedNames[l] = new String(ac);
        return l;
    }

    private static void initTables()
    {
        // Slots 0 and 2 to 4 hold a String, which the resolve methods read as unresolved; slot 1
        // holds a Class and has its name text preset, so decodeIndex and resolveClass return it as
        // is.
        resolvedMembers[0] = "";
        resolvedMembers[1] = ((Class) (Integer.TYPE));
        encodedNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    // Resolves a packed method id to its Method, searching superclasses and then interfaces
    private static Method resolveMethod(long id)
    {
        // As in resolveField, a slot that is no longer a String holds the cached Method.
        int i = decodeIndex(id);
        Object obj = resolvedMembers[i];
        if(!(obj instanceof String))
            return (Method)obj;
        // Descriptor: owner id in base 36, a backspace, the name, a backspace, then type ids each
        // followed by a backspace; the last id is the return type and the others are the parameter
        // types in order.
        String s = encodedNames[i];
        int j = s.indexOf('\b');
        Class class1 = resolveClass(Long.parseLong(s.substring(0, j), 36));
        int k = j + 1;
        int l = s.indexOf('\b', k);
        String s1 = s.substring(k, l);
        // Count the type ids after the name; the last one is the return type
        int i1 = -1;
        int j1 = l;
        do
        {
            i1++;
            j1++;
        } while((j1 = s.indexOf('\b', j1)) > -1);
        // With three type ids after the name, i1 is 3, giving two parameters and a return type; a
        // descriptor with no type id makes i1 0, and the array size -1 throws
        // NegativeArraySizeException.
        Class aclass[] = new Class[i1 - 1];
        Class class2 = null;
        for(int k1 = 0, l1 = l + 1; k1 < i1; k1++)
        {
            int k2 = s.indexOf('\b', l1);
            // class2 keeps the last id parsed, which is the return type once the loop ends.
            class2 = resolveClass(Long.parseLong(s.substring(l1, k2), 36));
            if(k1 < aclass.length)
                aclass[k1] = class2;
            l1 = k2 + 1;
        }

        // First pass: declared methods of the owner and each superclass up to Object, using the
        // same restart on a null superclass as resolveField.
        Class class3 = class1;
        while(true)
        {
            Method method = findDeclaredMethod(class3, s1, class2, aclass.length, aclass);
            if(method != null)
            {
                resolvedMembers[i] = method;
                return method;
            }
            if(class3.getName().equals("java.lang.Object"))
                break;
            if((class3 = class3.getSuperclass()) == null)
            {
                class3 = resolveClass(244321030771608L);
            }
        }
        // Interfaces are searched only after no class in the chain declares the method; each
        // class's interfaces are searched depth first, starting from the owner.
        Class class4 = class1;
        while(true)
        {
            Class aclass1[] = class4.getInterfaces();
            if(aclass1 != null)
            {
                for(int l2 = 0; l2 < aclass1.length; l2++)
                {
                    Method method1 = findMethodInHierarchy(aclass1[l2], s1, class2, aclass.length, aclass);
                    if(method1 != null)
                    {
                        resolvedMembers[i] = method1;
                        return method1;
                    }
                }
            }
            if(class4.getName().equals("java.lang.Object"))
                break;
            if((class4 = class4.getSuperclass()) == null)
                class4 = resolveClass(244321030771608L);
        }
        StringBuilder builder = new StringBuilder();
        // Fails with the owner, return type, name and parameter list, such as "m(int, long)".
        builder.append("NoSuchMethodException in ").append(class1.getName()).append(' ').append(class2.getName()).append(' ').append(s1).append('(');
        for(int i2 = 0; i2 < aclass.length;)
        {
            builder.append(aclass[i2].getName());
            if(++i2 < aclass.length)
                builder.append(", ");
        }

        builder.append(')');
        throw new RuntimeException(builder.toString());
    }

    public static IntBuffer createIntBuffer(int count)
    {
        // Four bytes per int, so 8 ints take 32 bytes.
        return allocateBuffer(count << 2).asIntBuffer();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast to T lets a checked throwable pass without being declared; the
        // RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
        // the path end.
        throw (T)thrown;
    }

    private static MethodHandle invokerHandle()
    {
        // Cell 0 caches the invoker handle: the first caller links it, and a
        // ReflectiveOperationException becomes a LinkageError kept in the cell, so every later
        // call throws that same error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if(linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(GlResourceLinker.class, "", invokerType()), null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                linked = CallSiteLinkage.keep(0, null, linkageerror);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType invokerType()
    {
        // Same order as invokeBootstrap's parameters; bootstrap fills the first four and the
        // collected call arguments fill the array.
        Class aclass[] = {
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, aclass);
    }

    private static String messageTail(int index, long key)
    {
        // Cell 1 holds a call site made once by running the bootstrap handle with this class's
        // lookup; each call then invokes the site's current target with the index and key, and its
        // failures pass through unwrapped.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if(linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(1, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError linkageerror)
            {
                linked = CallSiteLinkage.keep(1, null, linkageerror);
            }
        }
        try
        {
            // invokeExact needs the (int, long) to String type exactly; stringSiteType gives the
            // site that type and site() checks the target has it.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Cell 2 caches the bootstrap handle shared by the four string sites; a linking failure is
        // stored and thrown again on every later call.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if(linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(GlResourceLinker.class, "", bootstrapType()), null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                linked = CallSiteLinkage.keep(2, null, linkageerror);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType()
    {
        Class aclass[] = {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, aclass);
    }

    private static MethodType stringSiteType()
    {
        Class aclass[] = {
            int.class, long.class
        };
        // The target type every string site must have.
        return MethodType.methodType(String.class, aclass);
    }

    private static String messageHead(int index, long key)
    {
        // Same scheme as messageTail, in cell 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if(linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError linkageerror)
            {
                linked = CallSiteLinkage.keep(3, null, linkageerror);
            }
        }
        try
        {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String messageAfterCount(int index, long key)
    {
        // Same scheme as messageTail, in cell 4.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if(linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError linkageerror)
            {
                linked = CallSiteLinkage.keep(4, null, linkageerror);
            }
        }
        try
        {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String messageAfterError(int index, long key)
    {
        // Same scheme as messageTail, in cell 5.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if(linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError linkageerror)
            {
                linked = CallSiteLinkage.keep(5, null, linkageerror);
            }
        }
        try
        {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Holds each lazily linked handle or call site, or the error its linking raised
    private static final class CallSiteLinkage
    {
        /**
         * Six cells, 0 to 5, one per lazily linked value; a null cell means not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet keeps the first entry stored when threads race; every caller returns
            // what the cell holds, so all callers see one value even if their own attempts
            // differed.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // A failed link throws its stored error on each access instead of retrying.
            if(error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // arguments[2] is the expected method type; a result that is not a CallSite, or
                // whose target type differs, fails and is wrapped in BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch(Error error)
            {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // Requires at least two parameters with a Lookup first; the result then goes
                // through an identity handle for the class in arguments[2], which converts it to
                // that type or fails.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A LinkageError cause is returned as is; otherwise the exception kind picks the
            // Error, defaulting to IncompatibleClassChangeError, with the original cause, or the
            // exception itself if it has none, as its cause.
            if(thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if(thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if(thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // Same as rethrow: throws the throwable unchanged.
            throw (T)thrown;
        }
    }
}
