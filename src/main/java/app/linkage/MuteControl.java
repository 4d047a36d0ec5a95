/*
 * Provides a module that toggles a muted flag on each event, pushes either full volume or its
 * configured volume to the shared Player, and restores full volume when disabled. The remaining
 * static members form a lazy linking layer. bootstrap builds a MutableCallSite whose first call
 * runs invokeBootstrap, which turns the call's trailing long key into a Field or Method, builds a
 * matching MethodHandle, rebinds the site to it and invokes it. Key decoding writes XOR-decoded
 * text into CallLinkage.names and replaces CallLinkage.cache entries with the resolved Class,
 * Field or Method, so later lookups on the same slot skip that work. CallLinkage.cells keeps four
 * once-only holders for the handles and call sites used by decryptString, bootstrapHandle,
 * decryptName and invokeHandle.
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

public class MuteControl extends Module
{
    /**
     * Flipped by every event; while true, the volume sent to the Player is the fixed 1.0 rather
     * than the setting's value.
     */
    private boolean muted;
    /**
     * Read on each event when muted is false; created and registered in the constructor.
     */
    private NumberSetting volume;
    
    public MuteControl() {
        super(Strings.get(2811), 16715792, Category.coral, Strings.get(2812));
        // Both text arguments come through decryptString and decryptName, so constructing the
        // module is what first links CallLinkage cells 0 and 2.
        this.volume = NumberSetting.create(this, decryptString(2813, 301637827491299L), decryptName(2814, 301637827491299L), "", 0.1, 1.07, 2.0, 0.01);
        this.addSettings(this.volume);
    }
    
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        final char char1 = s.charAt(0);
        MethodHandle methodHandle = null;
        Method declaredMethod = null;
        Field declaredField = null;
        try {
            if (char1 == 'm' || char1 == 'h' || char1 == '$' || char1 == '\u00d4') {
                declaredField = decodeField(n);
                final Class<?> declaringClass = declaredField.getDeclaringClass();
                final String name = declaredField.getName();
                final Class<?> type = declaredField.getType();
                if (char1 == 'm') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (char1 == 'h') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (char1 == '$') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                declaredMethod = decodeMethod(n);
                final Class<?> declaringClass2 = declaredMethod.getDeclaringClass();
                final String name2 = declaredMethod.getName();
                // The type is rebuilt from the reflected return and parameter types so that the
                // lookup binds exactly the overload decodeMethod found.
                final MethodType methodType2 = MethodType.methodType(declaredMethod.getReturnType(), declaredMethod.getParameterTypes());
                if (char1 == '\u00c8') {
                    methodHandle = lookup.findVirtual(declaringClass2, name2, methodType2);
                }
                else if (char1 == '\u00dc') {
                    methodHandle = lookup.findStatic(declaringClass2, name2, methodType2);
                }
                else {
                    // findSpecial with the lookup's own class as caller makes a non-virtual call,
                    // which needs a lookup with private access to that class.
                    methodHandle = lookup.findSpecial(declaringClass2, name2, methodType2, lookup.lookupClass());
                }
            }
            // dropArguments inserts an ignored long at the last position. For a site type
            // (Object,long)int, the count is 2, so a getter (Object)int becomes (Object,long)int.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            // Any lookup failure becomes a RuntimeException whose message holds the exception
            // class, the decoded field or method (or " null " if none was decoded) and the
            // original text; the original is not attached as cause.
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((declaredField != null) ? declaredField.toString() : ((declaredMethod != null) ? declaredMethod.toString() : " null ")).append(" : ").append(ex.toString()).toString());
        }
    }
    
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        // The site starts with the requested type; its target is replaced on the first call by
        // invokeBootstrap.
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector packs all site arguments into one Object[], and the four leading values
            // are pre-bound, so invokeBootstrap receives them in its own order.
            // explicitCastArguments then adapts the Object return and boxed parameters to the
            // site's exact type. The collector count must equal the site's parameter count.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s, methodType }), methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
        }
    }
    
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            // The last collected argument is the key; it must arrive as a boxed Long, otherwise
            // the cast throws.
            final MethodHandle resolveHandle = resolveHandle(lookup, mutableCallSite, s, methodType, (long)array[array.length - 1]);
            // Relinking first means every later call on this site goes straight to the resolved
            // member without coming back here.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, methodType));
            // The spreader hands back all arguments, the trailing key included, which the
            // dropArguments step in resolveHandle discards.
            return resolveHandle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // rethrow lets checked throwables propagate unchanged without being declared.
            throw rethrow(t);
        }
    }
    
    // The key's top bits select the slot; its low bits, shifted by a per-key offset, form the XOR mask
    private static int decodeIndex(final long n) {
        // The top 18 bits form the slot; any value of 5 or more falls outside the arrays and
        // throws.
        final int n2 = (int)(n >>> 46);
        // A slot whose text has already been decoded is returned without further work.
        if (CallLinkage.names[n2] != null) {
            return n2;
        }
        final Object o = CallLinkage.cache[n2];
        // A slot already holding a Class, Field or Method has nothing left to decode.
        if (!(o instanceof String)) {
            return n2;
        }
        int n3 = 0;
        // Bits 42 to 47 give a value from 0 to 63 that selects a per-key offset from this table;
        // 63 takes the default branch.
        switch ((int)(n >>> 42 & 0x3FL)) {
            case 0: {
                n3 = 4;
                break;
            }
            case 1: {
                n3 = 0;
                break;
            }
            case 2: {
                n3 = 20;
                break;
            }
            case 3: {
                n3 = 47;
                break;
            }
            case 4: {
                n3 = 56;
                break;
            }
            case 5: {
                n3 = 1;
                break;
            }
            case 6: {
                n3 = 60;
                break;
            }
            case 7: {
                n3 = 12;
                break;
            }
            case 8: {
                n3 = 16;
                break;
            }
            case 9: {
                n3 = 40;
                break;
            }
            case 10: {
                n3 = 43;
                break;
            }
            case 11: {
                n3 = 21;
                break;
            }
            case 12: {
                n3 = 48;
                break;
            }
            case 13: {
                n3 = 39;
                break;
            }
            case 14: {
                n3 = 22;
                break;
            }
            case 15: {
                n3 = 58;
                break;
            }
            case 16: {
                n3 = 63;
                break;
            }
            case 17: {
                n3 = 19;
                break;
            }
            case 18: {
                n3 = 59;
                break;
            }
            case 19: {
                n3 = 37;
                break;
            }
            case 20: {
                n3 = 62;
                break;
            }
            case 21: {
                n3 = 8;
                break;
            }
            case 22: {
                n3 = 7;
                break;
            }
            case 23: {
                n3 = 55;
                break;
            }
            case 24: {
                n3 = 52;
                break;
            }
            case 25: {
                n3 = 36;
                break;
            }
            case 26: {
                n3 = 31;
                break;
            }
            case 27: {
                n3 = 44;
                break;
            }
            case 28: {
                n3 = 27;
                break;
            }
            case 29: {
                n3 = 53;
                break;
            }
            case 30: {
                n3 = 34;
                break;
            }
            case 31: {
                n3 = 2;
                break;
            }
            case 32: {
                n3 = 57;
                break;
            }
            case 33: {
                n3 = 11;
                break;
            }
            case 34: {
                n3 = 6;
                break;
            }
            case 35: {
                n3 = 54;
                break;
            }
            case 36: {
                n3 = 26;
                break;
            }
            case 37: {
                n3 = 15;
                break;
            }
            case 38: {
                n3 = 50;
                break;
            }
            case 39: {
                n3 = 61;
                break;
            }
            case 40: {
                n3 = 42;
                break;
            }
            case 41: {
                n3 = 25;
                break;
            }
            case 42: {
                n3 = 17;
                break;
            }
            case 43: {
                n3 = 51;
                break;
            }
            case 44: {
                n3 = 10;
                break;
            }
            case 45: {
                n3 = 45;
                break;
            }
            case 46: {
                n3 = 18;
                break;
            }
            case 47: {
                n3 = 41;
                break;
            }
            case 48: {
                n3 = 35;
                break;
            }
            case 49: {
                n3 = 46;
                break;
            }
            case 50: {
                n3 = 29;
                break;
            }
            case 51: {
                n3 = 3;
                break;
            }
            case 52: {
                n3 = 28;
                break;
            }
            case 53: {
                n3 = 23;
                break;
            }
            case 54: {
                n3 = 49;
                break;
            }
            case 55: {
                n3 = 5;
                break;
            }
            case 56: {
                n3 = 38;
                break;
            }
            case 57: {
                n3 = 9;
                break;
            }
            case 58: {
                n3 = 14;
                break;
            }
            case 59: {
                n3 = 32;
                break;
            }
            case 60: {
                n3 = 24;
                break;
            }
            case 61: {
                n3 = 13;
                break;
            }
            case 62: {
                n3 = 33;
                break;
            }
            default: {
                n3 = 30;
                break;
            }
        }
        final int n4 = n3;
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Each of the six 7-bit groups, from bits 35-41 down to bits 0-6, minus the offset,
            // wrapped into 0..127. For example, a group of 5 with offset 20 gives -15, then 113.
            int n5 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n4;
            if (n5 < 0) {
                n5 += 128;
            }
            array[i] = n5;
        }
        final char[] charArray = ((String)o).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            // Masks repeat every six characters, so character 7 uses mask 1.
            final int n6 = array[j % array.length];
            // A zero mask stops decoding, leaving that character and all after it as stored.
            if (n6 == 0) {
                break;
            }
            final char[] array2 = charArray;
            final int n7 = j;
            array2[n7] ^= n6;
        }
        // Only names changes here; cache still holds the String, which is how the decode methods
        // tell that the member has not been resolved yet.
        CallLinkage.names[n2] = new String(charArray);
        return n2;
    }
    
    private static Method findDeclaredMethod(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class<?>[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        // The label lets a parameter mismatch skip straight to the next candidate. A match needs
        // the same name, identical return type, same parameter count and identical parameter
        // types, and only the class's own declared methods are searched.
        Label_0133:
        for (int i = 0; i < declaredMethods.length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(s) && method.getReturnType() == clazz2) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == n) {
                    for (int j = 0; j < n; ++j) {
                        if (parameterTypes[j] != array[j]) {
                            continue Label_0133;
                        }
                    }
                    return method;
                }
            }
        }
        // Null signals no match, and the callers then go on to parents and interfaces.
        return null;
    }
    
    private static Field findDeclaredField(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            final Field field = declaredFields[i];
            // Field types are compared by identity, so a subtype or supertype does not match.
            if (field.getName().equals(s) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }
    
    public void onEvent(final BusEvent event) {
        // The flip happens for every event passed in, whatever its kind.
        this.muted = !this.muted;
        // The flag being true selects 1.0f; false selects the setting's current value converted to
        // float.
        Player.getInstance().setVolume(this.muted ? 1.0f : this.volume.getValue().floatValue());
    }
    
    @Override
    public void onDisable() {
        // Volume is reset to 1.0f, but muted keeps its value, so the first event after re-enabling
        // flips from the earlier state.
        Player.getInstance().setVolume(1.0f);
    }
    
    private static Field decodeField(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = CallLinkage.cache[decodeIndex];
        if (o instanceof String) {
            final String s = CallLinkage.names[decodeIndex];
            // Decoded field text holds three parts separated by character code 8: a base-36
            // owner-class key, the field name, and a base-36 field-type key.
            final int index = s.indexOf(8);
            // Each class key is resolved through decodeClass, which decodes and caches its own
            // slot too.
            final Class<?> decodeClass = decodeClass(Long.parseLong(s.substring(0, index), 36));
            final int index2 = s.indexOf(8, index + 1);
            final String substring = s.substring(index + 1, index2);
            final Class<?> decodeClass2 = decodeClass(Long.parseLong(s.substring(index2 + 1), 36));
            Class<?> inheritedField = decodeClass;
            // Each round checks the class's own fields, then its interfaces depth-first, then
            // moves to the superclass. When there is no superclass, the class from a fixed key is
            // used instead, and the walk ends once java.lang.Object has been checked.
            while (true) {
                final Field declaredField = findDeclaredField(inheritedField, substring, decodeClass2);
                if (declaredField != null) {
                    // Caching the Field makes the next call with this slot return at the final
                    // cast.
                    CallLinkage.cache[decodeIndex] = declaredField;
                    return declaredField;
                }
                final Class<?>[] interfaces = inheritedField.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field inheritedField2 = findInheritedField(interfaces[i], substring, decodeClass2);
                        if (inheritedField2 != null) {
                            CallLinkage.cache[decodeIndex] = inheritedField2;
                            return inheritedField2;
                        }
                    }
                }
                if (inheritedField.getName().equals("java.lang.Object")) {
                    break;
                }
                inheritedField = inheritedField.getSuperclass();
                if (inheritedField == null) {
                    inheritedField = decodeClass(230281850556434L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(decodeClass.getName()).append(' ').append(decodeClass2.getName()).append(' ').append(substring);
            // A field found nowhere in the hierarchy ends the resolution with a message naming
            // owner, type and field name.
            throw new RuntimeException(sb.toString());
        }
        return (Field)o;
    }
    
    private static Class decodeClass(final long n) {
        Class forName = null;
        final int decodeIndex = decodeIndex(n);
        final Object o = CallLinkage.cache[decodeIndex];
        try {
            if (o instanceof String) {
                // The decoded text is passed to Class.forName, and the result replaces the String
                // in cache; any failure is rethrown keeping only its message text.
                forName = Class.forName(CallLinkage.names[decodeIndex]);
                CallLinkage.cache[decodeIndex] = forName;
                return forName;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // Slots filled in advance, such as slot 1 with Integer.TYPE, are returned from here
        // without any lookup.
        return (Class)o;
    }
    
    private static Field findInheritedField(final Class<?> clazz, final String s, final Class<?> clazz2) {
        // Declared fields are checked before any superinterface, and the first interface in
        // declaration order that yields a match wins.
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field inheritedField = findInheritedField(interfaces[i], s, clazz2);
                if (inheritedField != null) {
                    return inheritedField;
                }
            }
        }
        return null;
    }
    
    private static Method findInheritedMethod(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class<?>[] array) {
        // Interfaces are searched depth-first in declaration order, after the class's own declared
        // methods.
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method inheritedMethod = findInheritedMethod(interfaces[i], s, clazz2, n, array);
                if (inheritedMethod != null) {
                    return inheritedMethod;
                }
            }
        }
        return null;
    }
    
    private static Method decodeMethod(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = CallLinkage.cache[decodeIndex];
        if (o instanceof String) {
            final String s = CallLinkage.names[decodeIndex];
            // Decoded method text reads owner key, name, then each parameter-type key and finally
            // the return-type key, every part closed by character code 8.
            final int index = s.indexOf(8);
            final Class<?> decodeClass = decodeClass(Long.parseLong(s.substring(0, index), 36));
            final int index2 = s.indexOf(8, index + 1);
            final String substring = s.substring(index + 1, index2);
            int n2 = -1;
            int n3 = index2;
            // The loop counts the separators after the name. For text owner, name, A, R with each
            // part closed by code 8, n2 is 2 and n4 is 1.
            do {
                ++n2;
                ++n3;
            } while ((n3 = s.indexOf(8, n3)) > -1);
            final int n4 = n2 - 1;
            final Class<?>[] array = new Class[n4];
            Class<?> decodeClass2 = null;
            int index3 = index2 + 1;
            // Every parsed key except the last goes into the parameter array; the last stays in
            // decodeClass2 as the return type.
            for (int i = 0; i < n2; ++i) {
                final int index4 = s.indexOf(8, index3);
                decodeClass2 = decodeClass(Long.parseLong(s.substring(index3, index4), 36));
                if (i < n4) {
                    array[i] = decodeClass2;
                }
                index3 = index4 + 1;
            }
            Class<?> inheritedMethod = decodeClass;
            // The whole superclass chain is searched for declared methods before any interface is
            // tried, so a class method wins over an interface method with the same signature.
            while (true) {
                final Method declaredMethod = findDeclaredMethod(inheritedMethod, substring, decodeClass2, n4, array);
                if (declaredMethod != null) {
                    CallLinkage.cache[decodeIndex] = declaredMethod;
                    return declaredMethod;
                }
                if (inheritedMethod.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((inheritedMethod = inheritedMethod.getSuperclass()) == null) {
                    inheritedMethod = decodeClass(230281850556434L);
                }
            }
            // Interfaces are then searched for each class in the chain, starting from the owner
            // again.
            Class<?> inheritedMethod2 = decodeClass;
            while (true) {
                final Class<?>[] interfaces = inheritedMethod2.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method inheritedMethod3 = findInheritedMethod(interfaces[j], substring, decodeClass2, n4, array);
                        if (inheritedMethod3 != null) {
                            CallLinkage.cache[decodeIndex] = inheritedMethod3;
                            return inheritedMethod3;
                        }
                    }
                }
                if (inheritedMethod2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((inheritedMethod2 = inheritedMethod2.getSuperclass()) == null) {
                    inheritedMethod2 = decodeClass(230281850556434L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            // The message names the owner, return type, method name and comma-separated parameter
            // types.
            sb.append("NoSuchMethodException in ").append(decodeClass.getName()).append(' ').append(decodeClass2.getName()).append(' ').append(substring).append('(');
            int n5 = 0;
            while (n5 < n4) {
                sb.append(array[n5].getName());
                if (++n5 < n4) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }
    
    /**
     * The cast to T is erased, so t is thrown as it stands; the RuntimeException return type only
     * lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    private static String decryptString(final int n, final long n2) {
        // Cell 0 holds the call site once it is built. A LinkageError from building it is stored
        // in the cell instead, and get rethrows that same error on every later call.
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError value) {
                callLinkage = CallLinkage.keep(0, null, value);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which the int and long arguments
            // and the String cast supply, matching stringType.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // pass rethrows the throwable unchanged, so callers see the original exception.
            throw CallLinkage.pass(t);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(MuteControl.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // failure turns a reflective exception into the matching LinkageError, so get
                // rethrows a consistent error type.
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            }
            catch (LinkageError value) {
                callLinkage = CallLinkage.keep(1, null, value);
            }
        }
        // get throws the stored error if the lookup failed, otherwise it returns the cached
        // handle.
        return (MethodHandle)callLinkage.get();
    }
    
    private static MethodType bootstrapType() {
        // This shape, Lookup, name and MethodType returning CallSite, is what CallLinkage.site
        // calls with its three arguments.
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    private static String decryptName(final int n, final long n2) {
        // Same lazy pattern as decryptString, but using cell 2, so the two helpers link separate
        // call sites.
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError value) {
                callLinkage = CallLinkage.keep(2, null, value);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    private static MethodHandle invokeHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                // Cell 3 holds the handle that bootstrap collects arguments into; it must have
                // invokeType's shape.
                callLinkage = CallLinkage.keep(3, MethodHandles.lookup().findStatic(MuteControl.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(3, null, CallLinkage.failure(ex));
            }
            catch (LinkageError value) {
                callLinkage = CallLinkage.keep(3, null, value);
            }
        }
        return (MethodHandle)callLinkage.get();
    }
    
    private static MethodType invokeType() {
        // Matches invokeBootstrap's parameters: the four values bootstrap pre-binds, then the
        // Object[] of call arguments.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }
    
    private static final class CallLinkage
    {
        /**
         * Four once-only holders, indexed 0 to 3 by the helper methods above.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        /**
         * Decoded text per slot; null until decodeIndex has processed that slot.
         */
        static final String[] names;
        /**
         * Per slot, either encoded text still to be resolved or the resolved Class, Field or
         * Method.
         */
        private static final Object[] cache;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<>(4);
            names = new String[5];
            cache = new Object[5];
            CallLinkage.cache[0] = "";
            // Slot 1 starts as a resolved class, so decodeClass returns it without Class.forName.
            CallLinkage.cache[1] = Integer.TYPE;
            CallLinkage.names[1] = "java/lang/Integer";
            CallLinkage.cache[2] = "";
            CallLinkage.cache[3] = "";
            CallLinkage.cache[4] = "";
        }
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet installs a holder only into an empty cell. A thread that loses the
            // race drops its own holder and returns the winner's, so every caller shares one
            // result.
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on each call rather than retrying the link.
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                // The bootstrap handle is called with lookup, name and type, in that order.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested type; a site whose target type differs is rejected.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // The handle must take at least two parameters, the first being a Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the class in array[2] casts it
                // to that type.
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError _error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                _error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                _error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                _error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            _error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return _error;
        }
        
        /**
         * Same erased-cast rethrow as rethrow, used by the decode helpers.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
