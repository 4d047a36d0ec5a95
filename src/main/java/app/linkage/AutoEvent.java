package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

public 
class AutoEvent extends
Module
{

    private app.linkage.Timer pressTimer = new app.linkage.Timer();
    private app.linkage.Timer releaseTimer = new app.linkage.Timer();
    private KeyBinds movementKeys[];
    private KeyBinds heldKey;
    private Random random = new Random();
    private NumberSetting delaySeconds = NumberSetting.create(this, stringSite0(601, 349829953765317L), stringSite1(602, 349829953765317L), "", 1.0, 30.0,
            200.0, stringSite2(603, 349829953765317L));

    private static final Object[] entries = new Object[5];

    private static final String[] decoded = new String[5];

    static {
        initTables();
    }

    public 
    AutoEvent()
    {
        super(Strings.get(600), 9782004, Category.darkSlate);

        PlayerState keyBinds = Client.getSettings();
        movementKeys = new KeyBinds[]{keyBinds.getForwardKey(),
                keyBinds.getBackKey(),
                keyBinds.getLeftKey(),
                keyBinds.getRightKey()
        };

        addSettings(delaySeconds);
    }

    public 
    void tick(UpdateEvent event)
    {
        if(Player.getScreen().hasBinding(Binding.PAUSE))
            return;

        if(heldKey == null)
        {
            if(Client.getPlayer().getMoveForward() != 0.0F || Client.getPlayer().getMoveStrafe() != 0.0F)
                return;

            if(pressTimer.hasElapsed(delaySeconds.getValue().longValue() * 1000L + random.nextInt(4000)))
            {
                heldKey = movementKeys[random.nextInt(movementKeys.length)];

                KeyBinds.setPressed(heldKey.getKeyCode(), true);
                KeyBinds.press(heldKey.getKeyCode());

                releaseTimer.reset();
            }
        }
        else
        {
            if(releaseTimer.hasElapsed(random.nextInt(50)))
            {
                KeyBinds.setPressed(heldKey.getKeyCode(), false);

                heldKey = null;
                pressTimer.reset();
            }
        }
    }

    private static void initTables() {
        Object[] table = entries;
        table[0] = "";
        table[1] = int.class;
        decoded[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        MethodHandle target;
        try {
            target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeSiteHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long id) {
        // the first character of the site name selects the kind of member access
        char kind = name.charAt(0);
        Object target = null;
        Field field = null;
        Method method = null;

        MethodHandle handle;
        try {
            Class owner;
            String memberName;
            MethodType methodType;
            if (kind != 235 && kind != 213 && kind != 226 && kind != 181) {
                method = resolveMethod(id);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 101) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 217) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, lookup.lookupClass());
                }
            } else {
                field = resolveField(id);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 235) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 213) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 226) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            return handle;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            long id = (Long)arguments[arguments.length - 1];
            MethodHandle handle = resolveHandle(lookup, site, name, type, id);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            Object result = handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // decodes the entry's string in place with a key taken from the id and returns the entry index
    private static int decodeIndex(long id) {
        int index = (int)(id >>> 46);
        if (decoded[index] != null) {
            return index;
        } else {
            Object entry = entries[index];
            if (!(entry instanceof String)) {
                return index;
            } else {
                int selector = (int)(id >>> 42 & 63L);
                int offset;
                switch (selector) {
                    case 0:
                        offset = 37;
                        break;
                    case 1:
                        offset = 6;
                        break;
                    case 2:
                        offset = 19;
                        break;
                    case 3:
                        offset = 46;
                        break;
                    case 4:
                        offset = 12;
                        break;
                    case 5:
                        offset = 61;
                        break;
                    case 6:
                        offset = 45;
                        break;
                    case 7:
                        offset = 18;
                        break;
                    case 8:
                        offset = 17;
                        break;
                    case 9:
                        offset = 1;
                        break;
                    case 10:
                        offset = 23;
                        break;
                    case 11:
                        offset = 35;
                        break;
                    case 12:
                        offset = 14;
                        break;
                    case 13:
                        offset = 41;
                        break;
                    case 14:
                        offset = 62;
                        break;
                    case 15:
                        offset = 53;
                        break;
                    case 16:
                        offset = 16;
                        break;
                    case 17:
                        offset = 54;
                        break;
                    case 18:
                        offset = 51;
                        break;
                    case 19:
                        offset = 25;
                        break;
                    case 20:
                        offset = 20;
                        break;
                    case 21:
                        offset = 59;
                        break;
                    case 22:
                        offset = 10;
                        break;
                    case 23:
                        offset = 5;
                        break;
                    case 24:
                        offset = 7;
                        break;
                    case 25:
                        offset = 33;
                        break;
                    case 26:
                        offset = 56;
                        break;
                    case 27:
                        offset = 26;
                        break;
                    case 28:
                        offset = 60;
                        break;
                    case 29:
                        offset = 29;
                        break;
                    case 30:
                        offset = 47;
                        break;
                    case 31:
                        offset = 13;
                        break;
                    case 32:
                        offset = 32;
                        break;
                    case 33:
                        offset = 11;
                        break;
                    case 34:
                        offset = 52;
                        break;
                    case 35:
                        offset = 42;
                        break;
                    case 36:
                        offset = 9;
                        break;
                    case 37:
                        offset = 39;
                        break;
                    case 38:
                        offset = 28;
                        break;
                    case 39:
                        offset = 15;
                        break;
                    case 40:
                        offset = 48;
                        break;
                    case 41:
                        offset = 2;
                        break;
                    case 42:
                        offset = 34;
                        break;
                    case 43:
                        offset = 22;
                        break;
                    case 44:
                        offset = 50;
                        break;
                    case 45:
                        offset = 24;
                        break;
                    case 46:
                        offset = 49;
                        break;
                    case 47:
                        offset = 58;
                        break;
                    case 48:
                        offset = 40;
                        break;
                    case 49:
                        offset = 44;
                        break;
                    case 50:
                        offset = 3;
                        break;
                    case 51:
                        offset = 57;
                        break;
                    case 52:
                        offset = 63;
                        break;
                    case 53:
                        offset = 4;
                        break;
                    case 54:
                        offset = 27;
                        break;
                    case 55:
                        offset = 0;
                        break;
                    case 56:
                        offset = 55;
                        break;
                    case 57:
                        offset = 21;
                        break;
                    case 58:
                        offset = 31;
                        break;
                    case 59:
                        offset = 36;
                        break;
                    case 60:
                        offset = 38;
                        break;
                    case 61:
                        offset = 8;
                        break;
                    case 62:
                        offset = 43;
                        break;
                    default:
                        offset = 30;
                }

                int shift = offset;
                int[] key = new int[6];

                for(int i = 0; i < 6; ++i) {
                    int part = (int)(id >>> 7 * (5 - i) & 127L) - shift;
                    if (part < 0) {
                        part += 128;
                    }

                    key[i] = part;
                }

                char[] chars = ((String)entry).toCharArray();

                for(int i = 0; i < chars.length; ++i) {
                    int keyPart = key[i % key.length];
                    if (keyPart == 0) {
                        break;
                    }

                    chars[i] ^= keyPart;
                }

                decoded[index] = new String(chars);
                return index;
            }
        }
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }

        return null;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for(int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] types = methods[i].getParameterTypes();
                if (types.length == parameterCount) {
                    int matched;
                    for(matched = 0; matched < parameterCount; ++matched) {
                        if (types[matched] != parameterTypes[matched]) {
                            break;
                        }
                    }

                    if (matched >= parameterCount) {
                        return methods[i];
                    }
                }
            }
        }

        return null;
    }

    private static Field resolveField(long id) {
        int index = decodeIndex(id);
        Object entry = entries[index];
        if (entry instanceof String) {
            String descriptor = decoded[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int start = separator + 1;
            separator = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, separator);
            start = separator + 1;
            Class type = resolveClass(Long.parseLong(descriptor.substring(start), 36));
            Class current = owner;

            while(true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    entries[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findFieldInherited(interfaces[i], name, type);
                        if (inherited != null) {
                            entries[index] = inherited;
                            return inherited;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(250404889057775L);
                }
            }
        } else {
            return (Field)entry;
        }
    }

    private static Class resolveClass(long id) {
        Class resolved = null;
        int index = decodeIndex(id);
        Object entry = entries[index];

        try {
            if (entry instanceof String) {
                resolved = Class.forName(decoded[index]);
                entries[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        resolved = (Class)entry;
        return resolved;
    }

    private static Field findFieldInherited(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Field inherited = findFieldInherited(interfaces[i], name, type);
                    if (inherited != null) {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    private static Method findMethodInherited(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Method inherited = findMethodInherited(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (inherited != null) {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    private static Method resolveMethod(long id) {
        int index = decodeIndex(id);
        Object entry = entries[index];
        if (entry instanceof String) {
            String descriptor = decoded[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int start = separator + 1;
            separator = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, separator);
            int typeCount = -1;
            int position = separator;

            // counts the class ids after the name: the parameter types, then the return type
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);

            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            start = separator + 1;

            for(int i = 0; i < typeCount; ++i) {
                int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }

                start = end + 1;
            }

            Class current = owner;

            Method method;
            while(true) {
                method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    entries[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(250404889057775L);
                }
            }

            Class currentOwner = owner;

            while(true) {
                Class[] interfaces = currentOwner.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        method = findMethodInherited(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            entries[index] = method;
                            return method;
                        }
                    }
                }

                if (currentOwner.getName().equals("java.lang.Object")) {
                    break;
                }

                currentOwner = currentOwner.getSuperclass();
                if (currentOwner == null) {
                    currentOwner = resolveClass(250404889057775L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for(int i = 0; i < parameterCount;) {
                message.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method)entry;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int id, long key) {
        Object cell = CallSiteCell.cells.get(0);
        CallSiteCell linked;
        if (cell == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        } else {
            linked = (CallSiteCell)cell;
        }

        try {
            String value = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
            return value;
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Object cell = CallSiteCell.cells.get(1);
        CallSiteCell linked;
        if (cell == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AutoEvent.class, "", bootstrapSignature()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        } else {
            linked = (CallSiteCell)cell;
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapSignature() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSignature() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int id, long key) {
        Object cell = CallSiteCell.cells.get(2);
        CallSiteCell linked;
        if (cell == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        } else {
            linked = (CallSiteCell)cell;
        }

        try {
            String value = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
            return value;
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String stringSite2(int id, long key) {
        Object cell = CallSiteCell.cells.get(3);
        CallSiteCell linked;
        if (cell == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        } else {
            linked = (CallSiteCell)cell;
        }

        try {
            String value = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
            return value;
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle invokeSiteHandle() {
        Object cell = CallSiteCell.cells.get(4);
        CallSiteCell linked;
        if (cell == null) {
            try {
                linked = CallSiteCell.keep(4, MethodHandles.lookup().findStatic(AutoEvent.class, "", invokeSiteSignature()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCell.keep(4, null, CallSiteCell.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        } else {
            linked = (CallSiteCell)cell;
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType invokeSiteSignature() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteCell {

        static final AtomicReferenceArray
                cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (Object)null, new CallSiteCell(value, error));
            return (CallSiteCell)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
