package app.linkage;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine behind the call refs: a {@link ReflectiveCallSite} registers its method here under
 * its site id and is called through here. A static site calls a static method, with no target.
 */
public final class Dispatcher {
    private static final Map<Integer, Site> sites = new ConcurrentHashMap<>();

    private Dispatcher() {
    }

    /** Registers the method of that name and descriptor that the owner declares itself. */
    public static void register(int id, Class owner, String name, String desc, boolean isStatic) {
        sites.put(id, new Site(find(owner, name, desc, false), isStatic));
    }

    /** Registers the method of that name and descriptor of the owner, its superclasses or its interfaces. */
    public static void registerInherited(int id, Class owner, String name, String desc, boolean isStatic) {
        sites.put(id, new Site(find(owner, name, desc, true), isStatic));
    }

    private static Method find(Class owner, String name, String desc, boolean inherited) {
        Queue<Class> types = new ArrayDeque<>();
        types.add(owner);
        while (!types.isEmpty()) {
            Class type = types.remove();
            for (Method method : type.getDeclaredMethods()) {
                String methodDesc = MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString();
                if (method.getName().equals(name) && methodDesc.equals(desc)) {
                    method.setAccessible(true);
                    return method;
                }
            }
            if (inherited) {
                if (type.getSuperclass() != null)
                    types.add(type.getSuperclass());
                types.addAll(Arrays.asList(type.getInterfaces()));
            }
        }
        throw new ReflectiveException("no method " + owner.getName() + "." + name + desc);
    }

    private static Site site(int id) {
        Site site = sites.get(id);
        if (site == null)
            throw new ReflectiveException("no call site " + id);
        return site;
    }

    private static Object invoke(int id, Object target, Object[] args) {
        Site site = site(id);
        try {
            return site.method.invoke(site.isStatic ? null : target, args);
        } catch (InvocationTargetException e) {
            throw new ReflectiveException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ReflectiveException(e);
        }
    }

    public static String memberName(int id) {
        return site(id).method.getName();
    }

    public static boolean invokeBoolean(int id, Object target, Object[] args) {
        return (Boolean) invoke(id, target, args);
    }

    public static char invokeChar(int id, Object target, Object[] args) {
        return (Character) invoke(id, target, args);
    }

    public static byte invokeByte(int id, Object target, Object[] args) {
        return (Byte) invoke(id, target, args);
    }

    public static short invokeShort(int id, Object target, Object[] args) {
        return (Short) invoke(id, target, args);
    }

    public static int invokeInt(int id, Object target, Object[] args) {
        return (Integer) invoke(id, target, args);
    }

    public static long invokeLong(int id, Object target, Object[] args) {
        return (Long) invoke(id, target, args);
    }

    public static float invokeFloat(int id, Object target, Object[] args) {
        return (Float) invoke(id, target, args);
    }

    public static double invokeDouble(int id, Object target, Object[] args) {
        return (Double) invoke(id, target, args);
    }

    public static Object invokeReference(int id, Object target, Object[] args) {
        return invoke(id, target, args);
    }

    public static Object[] invokeObjectArray(int id, Object target, Object[] args) {
        return (Object[]) invoke(id, target, args);
    }

    /** Calls a site on its owner class: a static call. */
    public static Object invokeObjectOwned(int id, Class owner, Object[] args) {
        return invoke(id, owner, args);
    }

    public static boolean[] invokeBooleanArray(int id, Object target, Object[] args) {
        return (boolean[]) invoke(id, target, args);
    }

    public static char[] invokeCharArray(int id, Object target, Object[] args) {
        return (char[]) invoke(id, target, args);
    }

    public static short[] invokeShortArray(int id, Object target, Object[] args) {
        return (short[]) invoke(id, target, args);
    }

    public static int[] invokeIntArray(int id, Object target, Object[] args) {
        return (int[]) invoke(id, target, args);
    }

    public static long[] invokeLongArray(int id, Object target, Object[] args) {
        return (long[]) invoke(id, target, args);
    }

    public static float[] invokeFloatArray(int id, Object target, Object[] args) {
        return (float[]) invoke(id, target, args);
    }

    public static double[] invokeDoubleArray(int id, Object target, Object[] args) {
        return (double[]) invoke(id, target, args);
    }

    public static void invokeVoid(int id, Object target, Object[] args) {
        invoke(id, target, args);
    }

    public static void invokeVoidAlt(int id, Object target, Object[] args) {
        invoke(id, target, args);
    }

    private static final class Site {
        final Method method;
        final boolean isStatic;

        Site(Method method, boolean isStatic) {
            this.method = method;
            this.isStatic = isStatic;
        }
    }
}
