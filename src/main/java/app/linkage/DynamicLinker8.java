package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicLinker8 extends BaseAccessor {


    public DynamicLinker8() {
        super(Binding.targetType);
    }

    private static Method findDeclaredMethod(Class cls, String name2, Class ret, int numArgs, Class[] parameters) {
        Method[] methods = cls.getDeclaredMethods();
        int length = methods.length;
        for (int i = 0; i < length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name2) && (m.getReturnType() == ret)) {
                Class[] targetParameters = m.getParameterTypes();
                if (targetParameters.length == numArgs) {
                    boolean matches = true;
                    for (int j = 0; j < numArgs; j++) {
                        if (targetParameters[j] != parameters[j]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class cls, String name2, Class fieldType) {
        Field[] fields = cls.getDeclaredFields();
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            Field f = fields[i];
            if (f.getName().equals(name2) && (f.getType() == fieldType)) {
                return f;
            }
        }
        return null;
    }

    // The first char of the kind selects field access ('k', 'W', 'c', '\u00c6') or method invocation.
    private static MethodHandle createHandle(Lookup lookup, MutableCallSite callSite, String kind, MethodType methodType, long idx) {
        char handleKind = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (handleKind == 'k' || handleKind == 'W' || handleKind == 'c' || handleKind == 198) {
                field = resolveField(idx);
                Class fieldClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (handleKind == 'k') {
                    handle = lookup.findGetter(fieldClass, fieldName, fieldType);
                } else if (handleKind == 'W') {
                    handle = lookup.findSetter(fieldClass, fieldName, fieldType);
                } else if (handleKind == 'c') {
                    handle = lookup.findStaticGetter(fieldClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(fieldClass, fieldName, fieldType);
                }
            } else {
            	method = resolveMethod(idx);
                Class methodClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (handleKind == 237) {
                    handle = lookup.findVirtual(methodClass, methodName, mt);
                } else if (handleKind == 244) {
                    handle = lookup.findStatic(methodClass, methodName, mt);
                } else {
                    handle = lookup.findSpecial(methodClass, methodName, mt, lookup.lookupClass());
                }
            }
            int numArgs = methodType.parameterCount() - 1;
            handle = MethodHandles.dropArguments(handle, numArgs, long.class);
            return handle;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // The site's first call resolves the real target and replaces it.
    private static CallSite bootstrap(Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle b = siteHandle1().asCollector(Object[].class, type.parameterCount());
            b = MethodHandles.insertArguments(b, 0, caller, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(b, type));
            return site;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ").append(name).append(" : ");
            sb.append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    private static Object invokeLinked(Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            Object last = args[args.length - 1];
            long idx = ((Long) last).longValue();
            MethodHandle linked = createHandle(caller, site, name, type, idx);
            site.setTarget(MethodHandles.explicitCastArguments(linked, type));
            linked = linked.asSpreader(Object[].class, args.length);
            return linked.invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static void setNames(String[] names) {
        lookupNames = names;
    }

    // Decodes the masked table entry for the packed index once and caches the result.
    private static int decodeIndex(long idx) {
        int i = (int) (idx >>> 46);
        if (decodedNames[i] != null) {
            return i;
        }
        Object name = resolved[i];
        if (!(name instanceof String)) {
            return i;
        }
        int i22 = (int) ((idx >>> 42) & 63);
        int i25 = 0;
        int i14 = 0;
        int i15 = 0;
        switch (i22) {
            case 0:
                i22 = 31;
                break;
            case 1:
                i22 = 47;
                break;
            case 2:
                i22 = 11;
                break;
            case 3:
                i22 = 7;
                break;
            case 4:
                i22 = 55;
                break;
            case 5:
                i22 = 60;
                break;
            case 6:
                i22 = 49;
                break;
            case 7:
                i22 = 38;
                break;
            case 8:
                i22 = 62;
                break;
            case 9:
                i22 = 26;
                break;
            case 10:
                i22 = 5;
                break;
            case 11:
                i22 = 56;
                break;
            case 12:
                i22 = 8;
                break;
            case 13:
                i22 = 36;
                break;
            case 14:
                i22 = 57;
                break;
            case 15:
                i22 = 9;
                break;
            case 16:
                i22 = 50;
                break;
            case 17:
                i22 = 54;
                break;
            case 18:
                i22 = 45;
                break;
            case 19:
                i22 = 15;
                break;
            case 20:
                i22 = 18;
                break;
            case 21:
                i22 = 30;
                break;
            case 22:
                i22 = 37;
                break;
            case 23:
                i22 = 58;
                break;
            case 24:
                i22 = 22;
                break;
            case 25:
                i22 = 17;
                break;
            case 26:
                i22 = 3;
                break;
            case 27:
                i22 = 42;
                break;
            case 28:
                i22 = 32;
                break;
            case 29:
                i22 = 14;
                break;
            case 30:
                i22 = 63;
                break;
            case 31:
                i22 = 0;
                break;
            case 32:
                i22 = 21;
                break;
            case 33:
                i22 = 34;
                break;
            case 34:
                i22 = 40;
                break;
            case 35:
                i22 = 48;
                break;
            case 36:
                i22 = 33;
                break;
            case 37:
                i22 = 41;
                break;
            case 38:
                i22 = 27;
                break;
            case 39:
                i22 = 6;
                break;
            case 40:
                i22 = 35;
                break;
            case 41:
                i22 = 52;
                break;
            case 42:
                i22 = 29;
                break;
            case 43:
                i22 = 4;
                break;
            case 44:
                i22 = 12;
                break;
            case 45:
                i22 = 10;
                break;
            case 46:
                i22 = 2;
                break;
            case 47:
                i22 = 1;
                break;
            case 48:
                i22 = 13;
                break;
            case 49:
                i22 = 23;
                break;
            case 50:
                i22 = 51;
                break;
            case 51:
                i22 = 16;
                break;
            case 52:
                i22 = 59;
                break;
            case 53:
                i22 = 24;
                break;
            case 54:
                i22 = 25;
                break;
            case 55:
                i22 = 28;
                break;
            case 56:
                i22 = 39;
                break;
            case 57:
                i22 = 46;
                break;
            case 58:
                i22 = 53;
                break;
            case 59:
                i22 = 19;
                break;
            case 60:
                i22 = 20;
                break;
            case 61:
                i22 = 44;
                break;
            case 62:
                i22 = 61;
                break;
            default:
                i22 = 43;
                break;
        }
        int i35 = i22;
        int[] key = new int[6];
        for (int j = 0; j < 6; j++) {
            i25 = (int) ((idx >>> (7 * (5 - j))) & 127);
            i14 = i25 - i35;
            i15 = i14;
            i14 = i15 < 0 ? i15 + 128 : i15;
            key[j] = i14;
        }
        String str = (String) name;
        char[] enc = str.toCharArray();
        for (int j2 = 0; j2 < enc.length; j2++) {
            int keyIdx = j2 % key.length;
            int keyInt = key[keyIdx];
            if (keyInt == 0) {
                break;
            }
            enc[j2] = (char) (enc[j2] ^ keyInt);
        }
        String name2 = new String(enc);
        decodedNames[i] = name2;
        return i;
    }

    private Object invokeUuid(Object instance, UUID id) {
        return this.uuidInvoker.invokeReference(instance, id);
    }

    static Object callInvokeUuid(DynamicLinker8 linker, Object instance, UUID id) {
        return linker.invokeUuid(instance, id);
    }

    private void invokeVoid(Object instance, Object value) {
        this.voidInvoker.invokeVoid(instance, value);
    }

    static void callInvokeVoid(DynamicLinker8 linker, Object instance, Object value) {
        linker.invokeVoid(instance, value);
    }

    private static Method findMethodInHierarchy(Class cls, String name2, Class ret, int numArgs, Class[] parameters) {
        Method m = findDeclaredMethod(cls, name2, ret, numArgs, parameters);
        if (m != null) {
            return m;
        }
        Class[] interfaces2 = cls.getInterfaces();
        if (interfaces2 != null) {
            for (int i = 0; i < interfaces2.length; i++) {
                m = findMethodInHierarchy(interfaces2[i], name2, ret, numArgs, parameters);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    public static String[] getNames() {
        return lookupNames;
    }

    private static Field findFieldInHierarchy(Class cls, String name2, Class fieldType) {
        Field f = findDeclaredField(cls, name2, fieldType);
        if (f != null) {
            return f;
        }
        Class[] interfaces2 = cls.getInterfaces();
        if (interfaces2 != null) {
            for (int i = 0; i < interfaces2.length; i++) {
                f = findFieldInHierarchy(interfaces2[i], name2, fieldType);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    // Entry parts are separated by char 8: owner class id, method name, parameter type ids, return type id last.
    private static Method resolveMethod(long idx) {
        Method resMethod;
        int index = decodeIndex(idx);
        Object method = resolved[index];
        if (method instanceof String) {
            String name = decodedNames[index];
            int i = name.indexOf(8);
            long val = Long.parseLong(name.substring(0, i), 36);
            Class cls = resolveClass(val);
            int i2 = i + 1;
            int i3 = name.indexOf(8, i2);
            String name2 = name.substring(i2, i3);
            int numArgs = -1;
            int j = i3;
            do {
                numArgs++;
                j++;
                j = name.indexOf(8, j);
            } while (j > -1);
            int numArgs2 = numArgs - 1;
            Class[] parameters = new Class[numArgs2];
            Class ret = null;
            int j2 = i3 + 1;
            for (int j3 = 0; j3 < numArgs; j3++) {
                int k = name.indexOf(8, j2);
                long ret2 = Long.parseLong(name.substring(j2, k), 36);
                ret = resolveClass(ret2);
                if (j3 < numArgs2) {
                    parameters[j3] = ret;
                }
                j2 = k + 1;
            }
            Class searchClass = cls;
            while (true) {
                resMethod = findDeclaredMethod(searchClass, name2, ret, numArgs2, parameters);
                if (resMethod != null) {
                    resolved[index] = resMethod;
                    return resMethod;
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    long val3 = 246098302088452L;
                    searchClass = resolveClass(val3);
                }
            }
            Class owner = cls;
            while (true) {
                Class[] interfaces2 = owner.getInterfaces();
                if (interfaces2 != null) {
                    for (int k2 = 0; k2 < interfaces2.length; k2++) {
                        resMethod = findMethodInHierarchy(interfaces2[k2], name2, ret, numArgs2, parameters);
                        if (resMethod != null) {
                            resolved[index] = resMethod;
                            return resMethod;
                        }
                    }
                }
                if (owner.getName().equals("java.lang.Object")) {
                    break;
                }
                owner = owner.getSuperclass();
                if (owner == null) {
                    long val2 = 246098302088452L;
                    owner = resolveClass(val2);
                }
            }
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(ret.getName()).append(' ').append(name2).append('(');
			for (int k3 = 0; k3 < numArgs2; k3++) {
				sb.append(parameters[k3].getName());
				if (k3 + 1 < numArgs2) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
        } else {
            resMethod = (Method) method;
        }
        return resMethod;
    }

    private static Field resolveField(long idx) {
        Field resMethod;
        int index = decodeIndex(idx);
        Object method = resolved[index];
        if (method instanceof String) {
            String name = decodedNames[index];
            int i = name.indexOf(8);
            long val = Long.parseLong(name.substring(0, i), 36);
            Class cls = resolveClass(val);
            int i2 = i + 1;
            int i3 = name.indexOf(8, i2);
            String name2 = name.substring(i2, i3);
            int i22 = i3 + 1;
            long val2 = Long.parseLong(name.substring(i22), 36);
            Class fieldType = resolveClass(val2);
            Class searchClass = cls;
            while (true) {
                resMethod = findDeclaredField(searchClass, name2, fieldType);
                if (resMethod != null) {
                    break;
                }
                Class[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        resMethod = findFieldInHierarchy(interfaces[j], name2, fieldType);
                        if (resMethod != null) {
                            resolved[index] = resMethod;
                            return resMethod;
                        }
                    }
                }
                if (searchClass.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fieldType.getName()).append(' ').append(name2);
					throw new RuntimeException(sb.toString());
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    long val3 = 246098302088452L;
                    searchClass = resolveClass(val3);
                }
            }
            resolved[index] = resMethod;
        } else {
            resMethod = (Field) method;
        }
        return resMethod;
    }

    private static Class resolveClass(long idx) {
        Class resCls;
        int index = decodeIndex(idx);
        Object name = resolved[index];
        try {
            if (name instanceof String) {
                resCls = Class.forName(decodedNames[index]);
                resolved[index] = resCls;
                return resCls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resCls = (Class) name;
        return resCls;
    }

    private static String[] lookupNames;
    private static final Object[] resolved = new Object[5];
    private static final String[] decodedNames = new String[5];
    private final ReflectiveCallSite uuidInvoker = newCallRefOf(siteString0(50, 284922379520872L), true, Binding.valueType, UUID.class);
    private final ReflectiveCallSite voidInvoker = newCallRefOf(siteString1(51, 284922379520872L), true, Void.TYPE, Binding.valueType);

    static {
        initTables();
        String[] names = getNames();
        if (names == null) {
            names = new String[2];
            setNames(names);
        }
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... host) {
            try {
                Object site = bootstrap.invokeWithArguments(host);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(host[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... host) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) host[2]).invoke(bootstrap.invokeWithArguments(host));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError translated = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                translated = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(failure.getMessage());
            }
            translated.initCause(failure.getCause() == null ? failure : failure.getCause());
            return translated;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

    }

    private static void initTables() {
        Object[] objArr = resolved;
        objArr[0] = "";
        objArr[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        objArr[2] = "";
        objArr[3] = "";
        objArr[4] = "";
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String siteString0 (int a, long b) {
        LinkCell link = LinkCell.cells.get(0);
        if (link == null) {
            try {
                Object produced = LinkCell.site(siteHandle0(), MethodHandles.lookup(), "", siteType1());
                link = LinkCell.keep(0, produced, null);
            } catch (LinkageError err) {
                link = LinkCell.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    
    private static MethodHandle siteHandle0 () {
        LinkCell link = LinkCell.cells.get(1);
        if (link == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(DynamicLinker8.class, "", siteType0());
                link = LinkCell.keep(1, handle, null);
            } catch (ReflectiveOperationException ref) {
                link = LinkCell.keep(1, null, LinkCell.failure(ref));
            } catch (LinkageError err2) {
                link = LinkCell.keep(1, null, err2);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType siteType0 () {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType siteType1 () {
        Class<?>[] params2 = {Integer.TYPE, Long.TYPE, };
        return MethodType.methodType(String.class, params2);
    }

    private static String siteString1 (int a3, long b3) {
        LinkCell link3 = LinkCell.cells.get(2);
        if (link3 == null) {
            try {
                Object p3 = LinkCell.site(siteHandle0(), MethodHandles.lookup(), "", siteType1());
                link3 = LinkCell.keep(2, p3, null);
            } catch (LinkageError err3) {
                link3 = LinkCell.keep(2, null, err3);
            }
        }
        try {
            return (String) ((CallSite) link3.get()).getTarget().invokeExact(a3, b3);
        } catch (Throwable thrown3) {
            throw LinkCell.pass(thrown3);
        }
    }

    private static MethodHandle siteHandle1 () {
        LinkCell link2 = LinkCell.cells.get(3);
        if (link2 == null) {
            try {
                MethodHandle handle2 = MethodHandles.lookup().findStatic(DynamicLinker8.class, "", siteType2());
                link2 = LinkCell.keep(3, handle2, null);
            } catch (ReflectiveOperationException ref2) {
                link2 = LinkCell.keep(3, null, LinkCell.failure(ref2));
            } catch (LinkageError err4) {
                link2 = LinkCell.keep(3, null, err4);
            }
        }
        return (MethodHandle) link2.get();
    }

    private static MethodType siteType2 () {
        Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class, };
        return MethodType.methodType(Object.class, params);
    }

}
