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

public class CallSiteLinker18 extends ClassTransformer {
    private static final Object[] cache2;
    private static final String[] classNames;

    private static Method findDeclaredMethod51(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] declaredMethods = type.getDeclaredMethods();
        int i = 0;
        int length = declaredMethods.length;
        while (i < length) {
            Method m = declaredMethods[i];
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] params = m.getParameterTypes();
                if (params.length == paramCount) {
                    boolean match = true;
                    int j = 0;
                    while (true) {
                        if (j >= paramCount) {
                            break;
                        } else if (params[j] != paramTypes[j]) {
                            match = false;
                            break;
                        } else {
                            j++;
                        }
                    }
                    if (match) {
                        return m;
                    }
                }
            }
            i++;
        }
        return null;
    }

    private static Field findDeclaredField51(Class type, String name, Class fieldType) {
        Field[] declaredFields = type.getDeclaredFields();
        int i = 0;
        int length = declaredFields.length;
        while (i < length) {
            Field f = declaredFields[i];
            if (f.getName().equals(name) && f.getType() == fieldType) {
                return f;
            }
            i++;
        }
        return null;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle59(lookup, callSite, kind, type, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static CallSite bootstrap48(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle bound = MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, kind, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
        }
    }

    private static MethodHandle resolveHandle59(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType type, long key) {
        // The first character of the call-site name selects the kind of member handle.
        char opcode = kind.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle handle;
            if (opcode != 195 && opcode != 212 && opcode != 74 && opcode != 223) {
                m = resolveMethod76(key);
                Class declaringClass = m.getDeclaringClass();
                String mn = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                handle = opcode == 71 ? lookup.findVirtual(declaringClass, mn, mt) : opcode == 240 ? lookup.findStatic(declaringClass, mn, mt) : lookup.findSpecial(declaringClass, mn, mt, lookup.lookupClass());
            } else {
                f = resolveField76(key);
                Class declaringClass = f.getDeclaringClass();
                String fn = f.getName();
                Class fType = f.getType();
                handle = opcode == 195 ? lookup.findGetter(declaringClass, fn, fType) : opcode == 212 ? lookup.findSetter(declaringClass, fn, fType) : opcode == 74 ? lookup.findStaticGetter(declaringClass, fn, fType) : lookup.findStaticSetter(declaringClass, fn, fType);
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    static {
        Object[] objArr = new Object[5];
        cache2 = objArr;
        classNames = new String[objArr.length];
        initTable();
    }

    // Decodes the table entry selected by the key on first use and returns its index.
    private static int decodeIndex(long key) {
        String value;
        int base;
        int i = (int) (key >>> 46);
        if (classNames[i] != null) {
            return i;
        }
        Object cached = cache2[i];
        if (!(cached instanceof String)) {
            return i;
        }
        value = (String) cached;
        switch ((int) ((key >>> 42) & 63)) {
            case 0:
                base = 24;
                break;
            case 1:
                base = 25;
                break;
            case 2:
                base = 44;
                break;
            case 3:
                base = 54;
                break;
            case 4:
                base = 8;
                break;
            case 5:
                base = 38;
                break;
            case 6:
                base = 47;
                break;
            case 7:
                base = 41;
                break;
            case 8:
                base = 12;
                break;
            case 9:
                base = 31;
                break;
            case 10:
                base = 61;
                break;
            case 11:
                base = 13;
                break;
            case 12:
                base = 19;
                break;
            case 13:
                base = 28;
                break;
            case 14:
                base = 18;
                break;
            case 15:
                base = 58;
                break;
            case 16:
                base = 60;
                break;
            case 17:
                base = 55;
                break;
            case 18:
                base = 32;
                break;
            case 19:
                base = 49;
                break;
            case 20:
                base = 50;
                break;
            case 21:
                base = 39;
                break;
            case 22:
                base = 36;
                break;
            case 23:
                base = 11;
                break;
            case 24:
                base = 0;
                break;
            case 25:
                base = 9;
                break;
            case 26:
                base = 52;
                break;
            case 27:
                base = 35;
                break;
            case 28:
                base = 33;
                break;
            case 29:
                base = 16;
                break;
            case 30:
                base = 5;
                break;
            case 31:
                base = 21;
                break;
            case 32:
                base = 53;
                break;
            case 33:
                base = 56;
                break;
            case 34:
                base = 26;
                break;
            case 35:
                base = 51;
                break;
            case 36:
                base = 6;
                break;
            case 37:
                base = 7;
                break;
            case 38:
                base = 1;
                break;
            case 39:
                base = 14;
                break;
            case 40:
                base = 30;
                break;
            case 41:
                base = 4;
                break;
            case 42:
                base = 45;
                break;
            case 43:
                base = 34;
                break;
            case 44:
                base = 23;
                break;
            case 45:
                base = 40;
                break;
            case 46:
                base = 3;
                break;
            case 47:
                base = 63;
                break;
            case 48:
                base = 22;
                break;
            case 49:
                base = 17;
                break;
            case 50:
                base = 37;
                break;
            case 51:
                base = 46;
                break;
            case 52:
                base = 43;
                break;
            case 53:
                base = 42;
                break;
            case 54:
                base = 20;
                break;
            case 55:
                base = 15;
                break;
            case 56:
                base = 48;
                break;
            case 57:
                base = 29;
                break;
            case 58:
                base = 27;
                break;
            case 59:
                base = 59;
                break;
            case 60:
                base = 57;
                break;
            case 61:
                base = 2;
                break;
            case 62:
                base = 62;
                break;
            default:
                base = 10;
                break;
        }
        int[] keys = new int[6];
        for (int k2 = 0; k2 < 6; k2++) {
            int b = ((int) ((key >>> ((5 - k2) * 7)) & 127)) - base;
            if (b < 0) {
                b += 128;
            }
            keys[k2] = b;
        }
        char[] buf = value.toCharArray();
        for (int j = 0; j < buf.length; j++) {
            int k = keys[j % keys.length];
            if (k == 0) {
                break;
            }
            buf[j] = (char) (buf[j] ^ k);
        }
        classNames[i] = new String(buf);
        return i;
    }

    @Override
    public void execute() {
        LazyMemberRef ref = new LazyMemberRef(ClientCore.instance.getPageStore().syncTimer.pageAction, ActionEvent.class);
        ref.setMemberName(stringSite0(837, 319366056657163L));
        ref.setTemplate(stringSite1(838, 319366056657163L));
        applyPatch(ref);
        LazyMemberRef ref2 = new LazyMemberRef(ClientCore.instance.getPageStore().syncTimer.entityAction, PageEvent.class);
        ref2.setMemberName(stringSite2(839, 319366056657163L));
        ref2.setTemplate(stringSite3(840, 319366056657163L));
        applyPatch(ref2);
    }

    public CallSiteLinker18() {
        super(Binding.DEFAULT_TYPE);
    }

    private static Method findMethodInInterfaces(Class klass, String methodName, Class returnType, int paramIndex, Class[] classArray) {
        Method shardMethod = findDeclaredMethod51(klass, methodName, returnType, paramIndex, classArray);
        if (shardMethod != null) {
            return shardMethod;
        }
        Class[] instances = klass.getInterfaces();
        if (instances != null) {
            for (int i = 0; i < instances.length; i++) {
                Class mtd = instances[i];
                Method temp = findMethodInInterfaces(mtd, methodName, returnType, paramIndex, classArray);
                if (temp != null) {
                    return temp;
                }
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class klass, String fieldName, Class fieldType) {
        Field shardField = findDeclaredField51(klass, fieldName, fieldType);
        if (shardField != null) {
            return shardField;
        }
        Class[] instances = klass.getInterfaces();
        if (instances != null) {
            for (int i = 0; i < instances.length; i++) {
                Class mtd = instances[i];
                Field temp = findFieldInInterfaces(mtd, fieldName, fieldType);
                if (temp != null) {
                    return temp;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod76(long key) {
        int index = decodeIndex(key);
        Object cached = cache2[index];
        if (cached instanceof String) {
            // Entry layout: owner class key, name, parameter type keys, return type key; each followed by '\b'.
            String spec = classNames[index];
            int comIndex = spec.indexOf(8);
            long classKey = Long.parseLong(spec.substring(0, comIndex), 36);
            Class owner = resolveClass73(classKey);
            comIndex++;
            int comIndex2 = spec.indexOf(8, comIndex);
            String name = spec.substring(comIndex, comIndex2);
            int typeCount = -1;
            int pos = comIndex2;
            do {
                typeCount++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int start = comIndex2 + 1;
            for (int i = 0; i < typeCount; i++) {
                int end = spec.indexOf(8, start);
                returnType = resolveClass73(Long.parseLong(spec.substring(start, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class currCls = owner;
            while (true) {
                Method method = findDeclaredMethod51(currCls, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    cache2[index] = method;
                    return method;
                }
                if (currCls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((currCls = currCls.getSuperclass()) == null) {
                    currCls = resolveClass73(226989006551574L);
                }
            }
            Class klass = owner;
            while (true) {
                Class[] interfaces = klass.getInterfaces();
                if (interfaces != null) {
                    for (int i3 = 0; i3 < interfaces.length; i3++) {
                        Method methodInInterfaces = findMethodInInterfaces(interfaces[i3], name, returnType, paramCount, paramTypes);
                        if (methodInInterfaces != null) {
                            cache2[index] = methodInInterfaces;
                            return methodInInterfaces;
                        }
                    }
                }
                if (klass.getName().equals("java.lang.Object")) {
                    break;
                }
                klass = klass.getSuperclass();
                if (klass == null) {
                    klass = resolveClass73(226989006551574L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i4 = 0; i4 < paramCount; i4++) {
                sb.append(paramTypes[i4].getName());
                if (i4 + 1 < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    private static void initTable() {
        cache2[0] = "";
        cache2[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        cache2[2] = "";
        cache2[3] = "";
        cache2[4] = "";
    }

    private static Field resolveField76(long key) {
        int index = decodeIndex(key);
        Object cached = cache2[index];
        if (cached instanceof String) {
            // Entry layout: owner class key, name, field type key; separated by '\b'.
            String spec = classNames[index];
            int comIndex = spec.indexOf(8);
            long classKey = Long.parseLong(spec.substring(0, comIndex), 36);
            Class owner = resolveClass73(classKey);
            comIndex++;
            int comIndex2 = spec.indexOf(8, comIndex);
            String name = spec.substring(comIndex, comIndex2);
            int comIndex3 = comIndex2 + 1;
            long typeKey = Long.parseLong(spec.substring(comIndex3), 36);
            Class fieldType = resolveClass73(typeKey);
            Class currCls = owner;
            while (true) {
                Field field = findDeclaredField51(currCls, name, fieldType);
                if (field != null) {
                    cache2[index] = field;
                    return field;
                }
                Class[] interfaces = currCls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field interfaceField = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (interfaceField != null) {
                            cache2[index] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                if (currCls.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                currCls = currCls.getSuperclass();
                if (currCls == null) {
                    currCls = resolveClass73(226989006551574L);
                }
            }
        }
        return (Field) cached;
    }

    private static Class resolveClass73(long key) {
        int index = decodeIndex(key);
        Object cached = cache2[index];
        Class cls;
        try {
            if (cached instanceof String) {
                cls = Class.forName(classNames[index]);
                cache2[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) cached;
        return cls;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    private static MethodHandle bootstrapHandle0() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(CallSiteLinker18.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linkage = Linkage.keep(0, null, error2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] parameterArray = new Class[5];
        parameterArray[0] = MethodHandles.Lookup.class;
        parameterArray[1] = MutableCallSite.class;
        parameterArray[2] = String.class;
        parameterArray[3] = MethodType.class;
        parameterArray[4] = Object[].class;
        return MethodType.methodType(Object.class, parameterArray);
    }

    private static String stringSite0(int i, long l2) {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            return (String) handle.invokeExact(i, l2);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker18.class, "", bootstrapType1()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linkage = Linkage.keep(2, null, error2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] parameterArray = new Class[3];
        parameterArray[0] = MethodHandles.Lookup.class;
        parameterArray[1] = String.class;
        parameterArray[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameterArray = new Class[2];
        parameterArray[0] = Integer.TYPE;
        parameterArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameterArray);
    }

    private static String stringSite1(int i, long l2) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            return (String) handle.invokeExact(i, l2);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String stringSite2(int i, long l2) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            return (String) handle.invokeExact(i, l2);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String stringSite3(int i, long l2) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            return (String) handle.invokeExact(i, l2);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle target = MethodHandles.identity((Class) args[2]);
                    Object name = bootstrap.invokeWithArguments(args);
                    return target.invoke(name);
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            Object obj = cause;
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(cause.getMessage());
            if (obj instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (obj instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (obj instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            Throwable tcause = cause.getCause() == null ? cause : cause.getCause();
            error.initCause(tcause);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
