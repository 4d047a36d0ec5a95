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
 * INDY Bootstrap class
 */
public class LinkageBootstrap2 {
    private static final Object[] cache = new Object[5];
    private static final String[] symbols = new String[5];

    static {
        initTables();
    }

    private static Field resolveField(long key) {
        Field field;
        int index = decodeIndex(key);
        Object obj = cache[index];
        if (obj instanceof String) {
            String str = symbols[index];
            int ownerEnd = str.indexOf(8);
            Class owner = resolveClass(Long.parseLong(str.substring(0, ownerEnd), 36));
            int nameStart = ownerEnd + 1;
            int nameEnd = str.indexOf(8, nameStart);
            String fieldName = str.substring(nameStart, nameEnd);
            Class fieldType = resolveClass(Long.parseLong(str.substring(nameEnd + 1), 36));
            Class current = owner;
            while (true) {
                field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    break;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    int i = 0;
                    while (true) {
                        if (i >= interfaces.length) {
                            break;
                        }
                        field = findInterfaceField(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                        i++;
                    }
                }
                if (!current.getName().equals("java.lang.Object")) {
                    current = current.getSuperclass();
                    if (current == null) {
                        current = resolveClass(280705642897570L);
                    }
                } else {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(stringBuffer.toString());
                }
            }
            cache[index] = field;
            return field;
        }
        Field cached = (Field) obj;
        return cached;
    }

    private static Method findInterfaceMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (method == null) {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                int i = 0;
                while (i < interfaces.length) {
                    method = findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (method == null) {
                        i++;
                    } else {
                        return method;
                    }
                }
            }
        }
        return method;
    }

    private static Field findInterfaceField(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field == null) {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                int i = 0;
                while (i < interfaces.length) {
                    field = findInterfaceField(interfaces[i], name, type);
                    if (field == null) {
                        i++;
                    } else {
                        return field;
                    }
                }
            }
        }
        return field;
    }

    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object obj = cache[index];
        try {
            if (obj instanceof String) {
                Class loaded = Class.forName(symbols[index]);
                cache[index] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) obj;
    }

    /**
     * Builds a name from the linked prefix and the given index.
     */
    public static String indexedName(int index) {
        if (index < 0) {
            index += 100;
        }
        return invokeSite(1985, 300250348638179L) + (index + 1);
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, long j) {
        MethodHandle handle;
        char cCharAt = str.charAt(0);
        Method method = null;
        Field field = null;
        try {
            if (cCharAt == 'd' || cCharAt == 209 || cCharAt == 239 || cCharAt == 'O') {
                field = resolveField(j);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (cCharAt == 'd') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (cCharAt == 209) {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (cCharAt == 239) {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            } else {
                method = resolveMethod(j);
                Class declaringClass2 = method.getDeclaringClass();
                String name2 = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (cCharAt == 'j') {
                    handle = lookup.findVirtual(declaringClass2, name2, methodType2);
                } else if (cCharAt == 224) {
                    handle = lookup.findStatic(declaringClass2, name2, methodType2);
                } else {
                    handle = lookup.findSpecial(declaringClass2, name2, methodType2, lookup.lookupClass());
                }
            }
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] objArr) {
        try {
            MethodHandle methodHandle = createHandle(lookup, mutableCallSite, str, methodType, ((Long) objArr[objArr.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return methodHandle.asSpreader(Object[].class, objArr.length).invoke(objArr);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private static CallSite bootstrap2(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeLinkedHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, str, methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + str + " : " + methodType.toString(), e);
        }
    }

    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        symbols[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static int decodeIndex(long j) {
        int index = (int) (j >>> 46);
        if (symbols[index] != null) {
            return index;
        }
        Object obj = cache[index];
        if (!(obj instanceof String)) {
            return index;
        }
        String str = (String) obj;
        int i = (int) (63 & (j >>> 42));
        switch (i) {
            case 0:
                i = 41;
                break;
            case 1:
                i = 15;
                break;
            case 2:
                i = 18;
                break;
            case 3:
                i = 5;
                break;
            case 4:
                i = 60;
                break;
            case 5:
                i = 54;
                break;
            case 6:
                i = 42;
                break;
            case 7:
                i = 36;
                break;
            case 8:
                i = 58;
                break;
            case 9:
                i = 21;
                break;
            case 10:
                i = 46;
                break;
            case 11:
                i = 12;
                break;
            case 12:
                i = 0;
                break;
            case 13:
                i = 30;
                break;
            case 14:
                i = 11;
                break;
            case 15:
                i = 55;
                break;
            case 16:
                i = 14;
                break;
            case 17:
                i = 28;
                break;
            case 18:
                i = 2;
                break;
            case 19:
                i = 44;
                break;
            case 20:
                i = 35;
                break;
            case 21:
                i = 6;
                break;
            case 22:
                i = 29;
                break;
            case 23:
                i = 17;
                break;
            case 24:
                i = 61;
                break;
            case 25:
                i = 39;
                break;
            case 26:
                i = 34;
                break;
            case 27:
                i = 51;
                break;
            case 28:
                i = 16;
                break;
            case 29:
                i = 27;
                break;
            case 30:
                i = 63;
                break;
            case 31:
                i = 10;
                break;
            case 32:
                i = 48;
                break;
            case 33:
                i = 47;
                break;
            case 34:
                i = 43;
                break;
            case 35:
                i = 22;
                break;
            case 36:
                i = 9;
                break;
            case 37:
                i = 23;
                break;
            case 38:
                i = 40;
                break;
            case 39:
                i = 4;
                break;
            case 40:
                i = 8;
                break;
            case 41:
                i = 7;
                break;
            case 42:
                i = 53;
                break;
            case 43:
                i = 56;
                break;
            case 44:
                i = 45;
                break;
            case 45:
                i = 26;
                break;
            case 46:
                i = 62;
                break;
            case 47:
                i = 33;
                break;
            case 48:
                i = 59;
                break;
            case 49:
                i = 38;
                break;
            case 50:
                i = 52;
                break;
            case 51:
                i = 1;
                break;
            case 52:
                i = 57;
                break;
            case 53:
                i = 3;
                break;
            case 54:
                i = 32;
                break;
            case 55:
                i = 24;
                break;
            case 56:
                i = 31;
                break;
            case 57:
                i = 13;
                break;
            case 58:
                i = 37;
                break;
            case 59:
                i = 49;
                break;
            case 60:
                i = 25;
                break;
            case 61:
                i = 20;
                break;
            case 62:
                i = 50;
                break;
            default:
                i = 19;
                break;
        }
        int shift = i;
        int[] keys = new int[6];
        for (int k = 0; k < 6; k++) {
            int bits = ((int) (j >>> (7 * (5 - k)))) & 127;
            int value = bits - shift;
            if (value < 0) {
                value += 128;
            }
            keys[k] = value;
        }
        char[] charArray = str.toCharArray();
        for (int k = 0; k < charArray.length; k++) {
            int xorKey = keys[k % keys.length];
            if (xorKey == 0) {
                break;
            }
            charArray[k] = (char) (charArray[k] ^ xorKey);
        }
        symbols[index] = new String(charArray);
        return index;
    }

    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredParams = method.getParameterTypes();
                if (declaredParams.length == paramCount) {
                    int k = 0;
                    while (true) {
                        if (k >= paramCount) {
                            return method;
                        }
                        if (declaredParams[k] != paramTypes[k]) {
                            break;
                        }
                        k++;
                    }
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long key) {
        Method method;
        int index = decodeIndex(key);
        Object obj = cache[index];
        if (obj instanceof String) {
            String str = symbols[index];
            int ownerEnd = str.indexOf(8);
            Class owner = resolveClass(Long.parseLong(str.substring(0, ownerEnd), 36));
            int nameStart = ownerEnd + 1;
            int nameEnd = str.indexOf(8, nameStart);
            String methodName = str.substring(nameStart, nameEnd);
            // counts the type entries after the name: parameter types followed by the return type
            int typeCount = -1;
            int pos = nameEnd;
            do {
                typeCount++;
                pos++;
                pos = str.indexOf(8, pos);
            } while (pos > -1);
            Class[] paramTypes = new Class[typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int t = 0; t < typeCount; t++) {
                int end = str.indexOf(8, start);
                Class type = resolveClass(Long.parseLong(str.substring(start, end), 36));
                if (t < paramTypes.length) {
                    paramTypes[t] = type;
                }
                start = end + 1;
                returnType = type;
            }
            Class current = owner;
            while (true) {
                method = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (!current.getName().equals("java.lang.Object")) {
                    Class superclass = current.getSuperclass();
                    if (superclass == null) {
                        superclass = resolveClass(280705642897570L);
                    } else {
                        current = superclass;
                    }
                } else {
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        method = findInterfaceMethod(interfaces[k], methodName, returnType, paramTypes.length, paramTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                searched = searched.getSuperclass();
                if (searched == null) {
                    searched = resolveClass(280705642897570L);
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int k = 0;
            while (k < paramTypes.length) {
                stringBuffer.append(paramTypes[k].getName());
                if (++k < paramTypes.length) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        Method cached = (Method) obj;
        return cached;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Invoke an INDY call site via explicit MethodHandle.invokeExact
     */
    private static String invokeSite(int value, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value, key);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Retrieve a MethodHandle to the bootstrap method, cached in a linkage cell
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(LinkageBootstrap2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Returns the method type of the bootstrap method
     */
    private static MethodType bootstrapType() {
        Class[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    /**
     * Returns the method type of the INDY call site
     */
    private static MethodType invokeSiteType() {
        Class[] clsArr = new Class[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArr);
    }

    /**
     * Retrieve the MethodHandle to the invokeLinked method, cached in a linkage cell
     */
    private static MethodHandle invokeLinkedHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(LinkageBootstrap2.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Returns the method type of the invokeLinked method
     */
    private static MethodType invokeLinkedType() {
        Class[] clsArr = new Class[5];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = MutableCallSite.class;
        clsArr[2] = String.class;
        clsArr[3] = MethodType.class;
        clsArr[4] = Object[].class;
        return MethodType.methodType(Object.class, clsArr);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError err) {
            cells.compareAndSet(cell, null, new Linkage(value, err));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                result = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(ex.getMessage());
            }
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        /**
         * Rethrows any kind of checked exceptions as if they were runtime exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
