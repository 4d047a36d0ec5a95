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

import org.lwjgl.input.Keyboard;

public class AutoCenter extends Module
{
    private Game manager;
    private boolean adjusting;
    private NumberSetting maxDistance = NumberSetting.create(this,stringConstant0(1075,291568390650200L),stringConstant1(1076,291568390650200L),"",0.1,3.3,6.0,1.0);
    private NumberSetting moveStep = NumberSetting.create(this,stringConstant2(1077,291568390650200L),stringConstant3(1078,291568390650200L),"",0.1,0.5,1.0);
    private NumberSetting yawRange = NumberSetting.create(this,stringConstant4(1079,291568390650200L),stringConstant5(1080,291568390650200L),"",1.0,120.0,360.0);
    private NumberSetting targetViewRange = NumberSetting.create(this,stringConstant6(1081,291568390650200L),stringConstant7(1082,291568390650200L),"",1.0,90.0,360.0);
    private static final Object[] cache;
    private static final String[] names;
    
    static {
        cache = new Object[5];
        names = new String[5];
        initCache();
    }
    
    public AutoCenter() {
        super(Strings.get(1074),-256,Category.coral);
        this.addSettings(maxDistance, moveStep, yawRange, targetViewRange);
        this.setInterval(10L,true);
    }
    
    private static void initCache() {
        Object[] cache_ = cache;
        cache_[0] = "";
        cache_[1] = int.class;
        names[1] = "java/lang/Integer";
        cache_[2] = "";
        cache_[3] = "";
        Object[] object_ = cache_;
        object_[4] = "";
    }
    
    // Builds a handle for the field or method encoded in the key; the first character selects the access kind
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        final char char1 = s.charAt(0);
        Object o = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle = null;
            if (char1 != 'g' && char1 != 'X' && char1 != 'M' && char1 != 'Z') {
                method = findMethod(n);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (char1 == 'x') {
                    methodHandle = lookup.findVirtual(declaringClass, name, methodType2);
                }
                else if (char1 == '\u00ce') {
                    methodHandle = lookup.findStatic(declaringClass, name, methodType2);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass, name, methodType2, lookup.lookupClass());
                }
            }
            else {
                field = findField(n);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (char1 == 'g') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (char1 == 'X') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (char1 == 'M') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append((o = ((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))).toString()).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    
    private static Object invokeAndLink(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final MethodHandle resolvedHandle = resolveHandle(lookup, mutableCallSite, s, methodType, (long)array[array.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolvedHandle, methodType));
            return resolvedHandle.asSpreader(Object[].class,array.length).invoke(array);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class,methodType.parameterCount()),0,new Object[] { lookup, callSite, s, methodType }), methodType));
            return callSite;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(),ex);
        }
    }
    
    // Decodes the cached name at the index held in the key, once, and returns that index
    private static int decodeName(final long n) {
        final int n2 = (int)(n >>> 46);
        if (names[n2] != null) {
            return n2;
        }
        final Object o = cache[n2];
        if (!(o instanceof String)) {
            return n2;
        }
        int n3;
        switch ((int)(n >>> 42 & 0x3FL)) {
            case 0: {
                n3 = 18;
                break;
            }
            case 1: {
                n3 = 47;
                break;
            }
            case 2: {
                n3 = 56;
                break;
            }
            case 3: {
                n3 = 60;
                break;
            }
            case 4: {
                n3 = 50;
                break;
            }
            case 5: {
                n3 = 11;
                break;
            }
            case 6: {
                n3 = 59;
                break;
            }
            case 7: {
                n3 = 26;
                break;
            }
            case 8: {
                n3 = 27;
                break;
            }
            case 9: {
                n3 = 52;
                break;
            }
            case 10: {
                n3 = 39;
                break;
            }
            case 11: {
                n3 = 9;
                break;
            }
            case 12: {
                n3 = 24;
                break;
            }
            case 13: {
                n3 = 49;
                break;
            }
            case 14: {
                n3 = 33;
                break;
            }
            case 15: {
                n3 = 31;
                break;
            }
            case 16: {
                n3 = 29;
                break;
            }
            case 17: {
                n3 = 10;
                break;
            }
            case 18: {
                n3 = 1;
                break;
            }
            case 19: {
                n3 = 30;
                break;
            }
            case 20: {
                n3 = 41;
                break;
            }
            case 21: {
                n3 = 6;
                break;
            }
            case 22: {
                n3 = 15;
                break;
            }
            case 23: {
                n3 = 45;
                break;
            }
            case 24: {
                n3 = 23;
                break;
            }
            case 25: {
                n3 = 51;
                break;
            }
            case 26: {
                n3 = 17;
                break;
            }
            case 27: {
                n3 = 63;
                break;
            }
            case 28: {
                n3 = 13;
                break;
            }
            case 29: {
                n3 = 28;
                break;
            }
            case 30: {
                n3 = 48;
                break;
            }
            case 31: {
                n3 = 44;
                break;
            }
            case 32: {
                n3 = 0;
                break;
            }
            case 33: {
                n3 = 32;
                break;
            }
            case 34: {
                n3 = 21;
                break;
            }
            case 35: {
                n3 = 16;
                break;
            }
            case 36: {
                n3 = 55;
                break;
            }
            case 37: {
                n3 = 53;
                break;
            }
            case 38: {
                n3 = 61;
                break;
            }
            case 39: {
                n3 = 22;
                break;
            }
            case 40: {
                n3 = 57;
                break;
            }
            case 41: {
                n3 = 20;
                break;
            }
            case 42: {
                n3 = 19;
                break;
            }
            case 43: {
                n3 = 58;
                break;
            }
            case 44: {
                n3 = 34;
                break;
            }
            case 45: {
                n3 = 62;
                break;
            }
            case 46: {
                n3 = 38;
                break;
            }
            case 47: {
                n3 = 3;
                break;
            }
            case 48: {
                n3 = 7;
                break;
            }
            case 49: {
                n3 = 8;
                break;
            }
            case 50: {
                n3 = 35;
                break;
            }
            case 51: {
                n3 = 14;
                break;
            }
            case 52: {
                n3 = 40;
                break;
            }
            case 53: {
                n3 = 36;
                break;
            }
            case 54: {
                n3 = 37;
                break;
            }
            case 55: {
                n3 = 43;
                break;
            }
            case 56: {
                n3 = 12;
                break;
            }
            case 57: {
                n3 = 5;
                break;
            }
            case 58: {
                n3 = 4;
                break;
            }
            case 59: {
                n3 = 54;
                break;
            }
            case 60: {
                n3 = 46;
                break;
            }
            case 61: {
                n3 = 42;
                break;
            }
            case 62: {
                n3 = 2;
                break;
            }
            default: {
                n3 = 25;
                break;
            }
        }
        final int n4 = n3;
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            int n5 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n4;
            if (n5 < 0) {
                n5 += 128;
            }
            array[i] = n5;
        }
        final char[] charArray = ((String)o).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            final int n6 = array[j % array.length];
            if (n6 == 0) {
                break;
            }
            final char[] array2 = charArray;
            final int n7 = j;
            array2[n7] ^= n6;
        }
        names[n2] = new String(charArray);
        return n2;
    }
    
    private static Field findDeclaredField(final Class<?> clazz, final String anObject, final Class<?> obj) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(anObject) && declaredFields[i].getType() == obj) {
                return declaredFields[i];
            }
        }
        return null;
    }
    
    private static Method findDeclaredMethod(final Class<?> clazz, final String anObject, final Class<?> obj, final int n, final Class<?>[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
    Label_0018:
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(anObject) && declaredMethods[i].getReturnType() == obj) {
                final Class<?>[] parameterTypes = declaredMethods[i].getParameterTypes();
                if (parameterTypes.length == n) {
                    for (int j = 0; j < n; ++j) {
                        if (parameterTypes[j] != array[j]) {
                            continue Label_0018;
                        }
                    }
                    return declaredMethods[i];
                }
            }
        }
        return null;
    }
    
    public void resetAdjust(UpdateEvent evt)
    {
        Entity player = Client.getPlayer();
        if(this.adjusting) {
            player.setSprinting(false);
            this.adjusting = false;
        }
    }
    
    // Nudges the player's motion while the target is in range and both face each other within the set angles
    @Override
    public void onTick() {
        
            if(Client.getInstance().isPaused()) {
                return;
            }
            final Entity player = Client.getPlayer();
            final int ctrlKeyCode = Client.getSettings().getCtrlKey().getKeyCode();
            KeyBinds.setPressed(ctrlKeyCode, Keyboard.isKeyDown(ctrlKeyCode));
            final double range = this.maxDistance.getValue();
            double step = this.moveStep.getValue();
            step = step / 5.0 * 0.1;
            final boolean hasTarget = this.manager.isEnabled() && this.manager.getTarget() != null;
            final Entity target = new Entity(this.manager.getTarget());
            if (target.isInvalid()) {
                return;
            }
            final boolean playerFacesTarget = Reach.isInView(player, target, this.yawRange.getValue() / 2.0);
            final boolean targetFacesPlayer = Reach.isInView(target, player, this.targetViewRange.getValue() / 2.0);
            if (hasTarget && playerFacesTarget && targetFacesPlayer && player.getDistanceTo(target) < range && !player.isInWater() && !player.isInLava() && !player.isOnLadder() && player.isOnGround() && !player.isSneaking()) {
                final double targetX = target.getX();
                final double targetZ = target.getZ();
                if (player.getX() - targetX > 0.5) {
                    player.setMotionX(player.getMotionX() - step);
                }
                if (player.getX() - targetX < -0.5) {
                    player.setMotionX(player.getMotionX() + step);
                }
                if (player.getZ() - targetZ > 0.5) {
                    player.setMotionZ(player.getMotionZ() - step);
                }
                if (player.getZ() - targetZ < -0.5) {
                    player.setMotionZ(player.getMotionZ() + step);
                }
                this.adjusting = true;
            }
        
    }
    
    private static Field findField(final long n) {
        final int a = decodeName(n);
        final Object o = cache[a];
        if (o instanceof String) {
            final String s = names[a];
            final int index = s.indexOf(8);
            final Class<?> loadClass = loadClass(Long.parseLong(s.substring(0, index), 36));
            final int index2 = index + 1;
            final int index3 = s.indexOf(8, index2);
            final String substring = s.substring(index2, index3);
            final Class<?> loadClass2 = loadClass(Long.parseLong(s.substring(index3 + 1), 36));
            Class<?> clazz = loadClass;
            while (true) {
                final Field declaredField = findDeclaredField(clazz, substring, loadClass2);
                
                if (declaredField != null) {
                    cache[a] = declaredField;
                    return declaredField;
                }
                
                final Class<?>[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], substring, loadClass2);
                        if (fieldInInterfaces != null) {
                            cache[a] = fieldInInterfaces;
                            return fieldInInterfaces;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = loadClass(255673447716063L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(loadClass.getName()).append(' ').append(loadClass2.getName()).append(' ').append(substring);
            throw new RuntimeException(sb.toString());
        }
        return (Field)o;
    }
    
    private static Class<?> loadClass(final long n) {
        final int a = decodeName(n);
        final Object o = cache[a];
        try {
            if (o instanceof String) {
                final Class<?> clazz = Class.forName(names[a]);
                cache[a] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>)o;
    }
    
    private static Field findFieldInInterfaces(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], s, clazz2);
                if (fieldInInterfaces != null) {
                    return fieldInInterfaces;
                }
            }
        }
        return null;
    }
    
    private static Method findMethodInInterfaces(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class<?>[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInInterfaces = findMethodInInterfaces(interfaces[i], s, clazz2, n, array);
                if (methodInInterfaces != null) {
                    return methodInInterfaces;
                }
            }
        }
        return null;
    }
    
    @Override
    public void onLoad() {
        manager = ClientCore.instance.getModules().getModule(Game.class);
    }
    
    private static Method findMethod(final long n) {
        final int a = decodeName(n);
        final Object o = cache[a];
        if (o instanceof String) {
            final String s = names[a];
            final int index = s.indexOf(8);
            final Class<?> loadClass = loadClass(Long.parseLong(s.substring(0, index), 36));
            final int index2 = index + 1;
            final int index3 = s.indexOf(8, index2);
            final String substring = s.substring(index2, index3);
            int n2 = index3;
            int n3 = -1;
            ++n3;
            ++n2;
            while ((n2 = s.indexOf(8, n2)) > -1) {
                ++n3;
                ++n2;
            }
            final int n4 = n3 - 1;
            final Class<?>[] array = new Class[n4];
            Class<?> clazz = null;
            int n5 = index3 + 1;
            for (int n6 = 0; n6 < n3; ++n6) {
                final int n7 = s.indexOf(8, n5);
                clazz = loadClass(Long.parseLong(s.substring(n5, n7), 36));
                if (n6 < n4) {
                    array[n6] = clazz;
                }
                n5 = n7 + 1;
            }
            Class<?> clazz2 = loadClass;
            while (true) {
                final Method declaredMethod = findDeclaredMethod(clazz2, substring, clazz, n4, array);
                if (declaredMethod != null) {
                    cache[a] = declaredMethod;
                    return declaredMethod;
                }
                if (clazz2.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz2 = clazz2.getSuperclass();
                if (clazz2 != null) {
                    continue;
                }
                clazz2 = loadClass(255673447716063L);
            }
            Class<?> clazz3 = loadClass;
            while (true) {
                final Class<?>[] interfaces = clazz3.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method methodInInterfaces = findMethodInInterfaces(interfaces[i], substring, clazz, n4, array);
                        if (methodInInterfaces != null) {
                            cache[a] = methodInInterfaces;
                            return methodInInterfaces;
                        }
                    }
                }
                if (clazz3.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz3 = clazz3.getSuperclass();
                if (clazz3 == null) {
                    clazz3 = loadClass(255673447716063L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(loadClass.getName()).append(' ').append(clazz.getName()).append(' ').append(substring).append('(');
            int n8 = 0;
            while (n8 < n4) {
                sb.append(array[n8].getName());
                if (++n8 < n4) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }
    
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    private static String stringConstant0(final int n, final long n2) {
        Access value = Access.cells.get(0);
        if (value == null) {
            try {
                value = Access.keep(0, Access.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError a) {
                value = Access.keep(0, null, a);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Access.pass(t);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        Access value = Access.cells.get(1);
        if (value == null) {
            try {
                value = Access.keep(1, MethodHandles.lookup().findStatic(AutoCenter.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                value = Access.keep(1, null, Access.failure(ex));
            }
            catch (LinkageError a) {
                value = Access.keep(1, null, a);
            }
        }
        return (MethodHandle)value.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType stringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }
    
    private static String stringConstant1(final int n, final long n2) {
        Access value = Access.cells.get(2);
        if (value == null) {
            try {
                value = Access.keep(2, Access.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError a) {
                value = Access.keep(2, null, a);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Access.pass(t);
        }
    }
    
    private static String stringConstant2(final int n, final long n2) {
        Access value = Access.cells.get(3);
        if (value == null) {
            try {
                value = Access.keep(3, Access.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError a) {
                value = Access.keep(3, null, a);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Access.pass(t);
        }
    }
    
    private static String stringConstant3(final int n, final long n2) {
        Access value = Access.cells.get(4);
        if (value == null) {
            try {
                value = Access.keep(4, Access.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError a) {
                value = Access.keep(4, null, a);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Access.pass(t);
        }
    }
    
    private static String stringConstant4(final int n, final long n2) {
        Access value = Access.cells.get(5);
        if (value == null) {
            try {
                value = Access.keep(5, Access.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError a) {
                value = Access.keep(5, null, a);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Access.pass(t);
        }
    }
    
    private static String stringConstant5(final int n, final long n2) {
        Access value = Access.cells.get(6);
        if (value == null) {
            try {
                value = Access.keep(6, Access.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError a) {
                value = Access.keep(6, null, a);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Access.pass(t);
        }
    }
    
    private static String stringConstant6(final int n, final long n2) {
        Access value = Access.cells.get(7);
        if (value == null) {
            try {
                value = Access.keep(7, Access.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError a) {
                value = Access.keep(7, null, a);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Access.pass(t);
        }
    }
    
    private static String stringConstant7(final int n, final long n2) {
        Access value = Access.cells.get(8);
        if (value == null) {
            try {
                value = Access.keep(8, Access.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError a) {
                value = Access.keep(8, null, a);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Access.pass(t);
        }
    }
    
    private static MethodHandle invokerHandle() {
        Access value = Access.cells.get(9);
        if (value == null) {
            try {
                value = Access.keep(9, MethodHandles.lookup().findStatic(AutoCenter.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException ex) {
                value = Access.keep(9, null, Access.failure(ex));
            }
            catch (LinkageError a) {
                value = Access.keep(9, null, a);
            }
        }
        return (MethodHandle)value.get();
    }
    
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
    
    private static final class Access
    {
        static final AtomicReferenceArray<Access> cells;
        final Object value;
        final LinkageError error;
        
        Access(final Object cachedValue, final LinkageError cachedError) {
            super();
            this.value = cachedValue;
            this.error = cachedError;
        }
        
        static Access keep(final int slot, final Object cachedValue, final LinkageError cachedError) {
            Access.cells.compareAndSet(slot, null, new Access(cachedValue, cachedError));
            return Access.cells.get(slot);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle bootstrap, final Object... parameters) {
            try {
                final Object prepare = bootstrap.invokeWithArguments(parameters);
                if (!(prepare instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)prepare).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return prepare;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError cause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                cause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(ex.getMessage());
            }
            cause.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return cause;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            cells = new AtomicReferenceArray<Access>(10);
        }
    }
}
