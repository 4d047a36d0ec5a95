/*
 * TextOption holds a default text, a localized text and an enabled flag, picks which text to show
 * from a global settings flag, and converts itself to and from a Gson JsonObject. The JSON
 * property names come from the linkedStringN helpers rather than literals: each one lazily creates
 * a call site from a bootstrap handle, keeps it in its own LinkageCell slot, and invokes the
 * site's target with an int id and a long key. The reflective helpers turn a long encoded index
 * into a slot of resolvedCache and decodedStrings, decode the slot's text once, and replace the
 * cached text with the resolved Class, Field or Method so later lookups skip the work. Both tables
 * are shared static state seeded by initStringTable in the static initializer, which must run
 * before any resolution because the decoding reads entries it puts there.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TextOption {

    private String defaultText;
    private String localizedText;
    /**
     * Starts as true, so an option whose JSON lacks a usable enabled property stays enabled after
     * fromJson.
     */
    private boolean enabled = true;

    /**
     * Each slot holds either a String entry still to be resolved or the Class, Field or Method it
     * resolved to; the resolvers tell the two states apart with instanceof String. Encoded indexes
     * must select a slot from 0 to 4, or the array access throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for each slot; a non-null entry makes decodeSlot return at once without
     * decoding again.
     */
    private static final String[] decodedStrings = new String[5];

    static {
        // Seeds both tables during class initialization, before any static resolver can read them.
        initStringTable();
    }

    /**
     * Neither argument is checked, so getDisplayText and toJson can pass on a null text.
     */
    public TextOption(String defaultText, String localizedText) {
        this.defaultText = defaultText;
        this.localizedText = localizedText;
    }

    /**
     * Reads the global setting on every call, so changing it affects every option at once without
     * rebuilding them. ClientCore.instance must already be set, or this throws
     * NullPointerException.
     */
    public String getDisplayText() {
        if(ClientCore.instance.getSettings().useLocalizedText.getValue()) {
            return getLocalizedText();
        }
        return defaultText;
    }

    /**
     * Unlike setEnabled, this does not trigger a settings save.
     */
    public void setLocalizedText(String localizedText) {
        this.localizedText = localizedText;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public String getLocalizedText() {
        return localizedText;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The field is assigned before the save call, and a save runs on every call even when the
     * value does not change.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        ClientCore.instance.getSettings().save();
    }

    /**
     * Builds a fresh object with three properties, each name taken from its own linked helper with
     * a distinct id and the same long key.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(linkedString0(478, 296978158724404L), this.defaultText);
        jsonObject.addProperty(linkedString1(479, 296978158724404L), this.localizedText);
        // Written as a JSON boolean, which fromJson reads back with getAsBoolean.
        jsonObject.addProperty(linkedString2(480, 296978158724404L), this.enabled);
        return jsonObject;
    }

    /**
     * Mutates and returns this object so it can be chained after construction. A field is
     * overwritten only when its property exists and is not JSON null, so missing or null
     * properties keep the current values; a value of the wrong JSON kind makes the Gson getter
     * throw.
     */
    public TextOption fromJson(JsonObject jsonObject) {
        // The presence check, the null check and the read each fetch the name through a separate
        // helper with consecutive ids, so three linked calls serve each property.
        if(jsonObject.get(linkedString3(469, 296978158724404L)) != null && !jsonObject.get(linkedString4(470, 296978158724404L)).isJsonNull()) {
            this.defaultText = jsonObject.get(linkedString5(471, 296978158724404L)).getAsString();
        }
        if(jsonObject.get(linkedString6(472, 296978158724404L)) != null && !jsonObject.get(linkedString7(473, 296978158724404L)).isJsonNull()) {
            this.localizedText = jsonObject.get(linkedString8(474, 296978158724404L)).getAsString();
        }
        if(jsonObject.get(linkedString9(475, 296978158724404L)) != null && !jsonObject.get(linkedString10(476, 296978158724404L)).isJsonNull()) {
            this.enabled = jsonObject.get(linkedString11(477, 296978158724404L)).getAsBoolean();
        }

        return this;
    }

    /**
     * Returns the slot selected by the top 18 bits of the index; for example an index of 1L << 46
     * selects slot 1. Decoding happens only when the slot still holds a String entry and has no
     * decoded text yet; a slot already resolved to a Class, Field or Method is returned untouched.
     */
    private static int decodeSlot(long encodedIndex) {
        int slot = (int) (encodedIndex >>> 46);

        // Fast path once a slot has been decoded, or seeded as decoded by initStringTable.
        if (decodedStrings[slot] != null) {
            return slot;
        }

        Object cached = resolvedCache[slot];

        if (cached instanceof String) {
            // Select the key offset from bits 42-47 of the encoded index
            int key = (int) ((encodedIndex >>> 42) & 0x3f);

            // Mapping of the keys to the corresponding numbers
            switch (key) {
                // Each of the 64 possible six-bit selectors maps to one fixed value from 0 to 63;
                // selector 63 is the only one reaching the default branch.
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 6;
                    break;
                case 4:
                    key = 62;
                    break;
                case 5:
                    key = 28;
                    break;
                case 6:
                    key = 57;
                    break;
                case 7:
                    key = 32;
                    break;
                case 8:
                    key = 41;
                    break;
                case 9:
                    key = 9;
                    break;
                case 10:
                    key = 11;
                    break;
                case 11:
                    key = 21;
                    break;
                case 12:
                    key = 39;
                    break;
                case 13:
                    key = 34;
                    break;
                case 14:
                    key = 52;
                    break;
                case 15:
                    key = 5;
                    break;
                case 16:
                    key = 45;
                    break;
                case 17:
                    key = 56;
                    break;
                case 18:
                    key = 46;
                    break;
                case 19:
                    key = 29;
                    break;
                case 20:
                    key = 53;
                    break;
                case 21:
                    key = 59;
                    break;
                case 22:
                    key = 4;
                    break;
                case 23:
                    key = 27;
                    break;
                case 24:
                    key = 58;
                    break;
                case 25:
                    key = 31;
                    break;
                case 26:
                    key = 48;
                    break;
                case 27:
                    key = 42;
                    break;
                case 28:
                    key = 51;
                    break;
                case 29:
                    key = 17;
                    break;
                case 30:
                    key = 3;
                    break;
                case 31:
                    key = 10;
                    break;
                case 32:
                    key = 35;
                    break;
                case 33:
                    key = 18;
                    break;
                case 34:
                    key = 14;
                    break;
                case 35:
                    key = 47;
                    break;
                case 36:
                    key = 16;
                    break;
                case 37:
                    key = 26;
                    break;
                case 38:
                    key = 22;
                    break;
                case 39:
                    key = 12;
                    break;
                case 40:
                    key = 44;
                    break;
                case 41:
                    key = 7;
                    break;
                case 42:
                    key = 40;
                    break;
                case 43:
                    key = 30;
                    break;
                case 44:
                    key = 38;
                    break;
                case 45:
                    key = 55;
                    break;
                case 46:
                    key = 0;
                    break;
                case 47:
                    key = 20;
                    break;
                case 48:
                    key = 54;
                    break;
                case 49:
                    key = 25;
                    break;
                case 50:
                    key = 50;
                    break;
                case 51:
                    key = 43;
                    break;
                case 52:
                    key = 19;
                    break;
                case 53:
                    key = 63;
                    break;
                case 54:
                    key = 61;
                    break;
                case 55:
                    key = 36;
                    break;
                case 56:
                    key = 49;
                    break;
                case 57:
                    key = 33;
                    break;
                case 58:
                    key = 8;
                    break;
                case 59:
                    key = 23;
                    break;
                case 60:
                    key = 15;
                    break;
                case 61:
                    key = 2;
                    break;
                case 62:
                    key = 13;
                    break;
                default:
                    key = 37;
                    break;
            }

            // Splits the low 42 bits into six 7-bit groups, highest first, so i = 0 reads bits
            // 35-41 and i = 5 reads bits 0-6, and subtracts the mapped value from each group.
            int[] keyArray = new int[6];
            for (int i = 0; i < 6; i++) {
                int keyByte = (int) ((encodedIndex >>> (7 * (5 - i))) & 0x7f) - key;
                // Keeps each value in 0-127 by wrapping modulo 128; for example a group of 5 minus
                // a mapped value of 9 gives -4, which becomes 124.
                if (keyByte < 0) {
                    keyByte += 128;
                }
                keyArray[i] = keyByte;
            }

            // XORs each character with the six values in turn, repeating from the first value at
            // every sixth character.
            char[] chars = ((String) cached).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int keyByte = keyArray[i % keyArray.length];
                // A zero value ends the loop, leaving that character and every later one
                // unchanged.
                if (keyByte == 0) {
                    break;
                }
                chars[i] ^= keyByte;
            }
            // Stored so the next call for this slot takes the early return at the top.
            decodedStrings[slot] = new String(chars);
        }

        return slot;
    }

    /**
     * Loads the class named by the slot's decoded text and caches the Class in place of the String
     * entry, so Class.forName runs only once per slot. Slot 1 is seeded with int.class and a
     * decoded name, so it returns the primitive class directly and never reaches forName.
     */
    private static Class resolveClass(long encodedIndex) {
        Object cached = null;
        int slot = decodeSlot(encodedIndex);
        cached = resolvedCache[slot];
        Class type;

        try {
            if (cached instanceof String) {
                type = Class.forName(decodedStrings[slot]);
                resolvedCache[slot] = type;
                return type;
            }
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException carrying only the original exception's
            // toString, not the exception itself.
            throw new RuntimeException(e.toString());
        }
        // Reached when the slot already holds a resolved value; a slot holding anything other than
        // a Class or String makes this cast throw ClassCastException.
        type = (Class) cached;
        return type;
    }

    /**
     * Resolves a field from a slot whose entry names the owner, the field name and the field type,
     * then caches the Field in the slot. The owner and type parts are themselves base-36 encoded
     * indexes resolved through resolveClass, so one entry can depend on other slots.
     */
    private static Field resolveField(long encodedIndex) {
        int slot = decodeSlot(encodedIndex);
        Object cached = resolvedCache[slot];

        if (cached instanceof String) {
            // Entry layout: owner, name and type, separated by '\b'
            String entry = decodedStrings[slot];
            // Character code 8 is the backspace separator; the base-36 parse turns text such as
            // "1a" into 46 before it is used as an encoded index.
            int separator = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, separator), 36));
            separator++;
            int nameEnd = entry.indexOf(8, separator);
            String name = entry.substring(separator, nameEnd);
            nameEnd++;
            Class type = resolveClass(Long.parseLong(entry.substring(nameEnd), 36));

            Class currentClass = owner;

            // Searches the owner's declared fields first, then each of its interfaces depth first,
            // then repeats on the superclass, so a match in a subclass wins over one higher up.
            while (true) {
                Field field = findDeclaredField(currentClass, name, type);

                if (field != null) {
                    resolvedCache[slot] = field;
                    return field;
                }

                // Search interfaces
                Class[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field interfaceField = findFieldInHierarchy(interfaces[i], name, type);

                        if (interfaceField != null) {
                            resolvedCache[slot] = interfaceField;
                            return interfaceField;
                        }
                    }
                }

                // Stop at java.lang.Object, otherwise move to the superclass
                if (currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ")
                            .append(owner.getName()).append(' ')
                            .append(type.getName()).append(' ')
                            .append(name);

                    throw new RuntimeException(stringBuffer.toString());
                }

                // getSuperclass is null for interfaces and primitive types; the walk then
                // continues from the class resolved by a fixed encoded index instead of ending.
                currentClass = currentClass.getSuperclass();

                if (currentClass == null) {
                    currentClass = resolveClass(281121125338112L);
                }
            }
        }

        // Slot already holds the resolved Field.
        return (Field) cached;
    }

    /**
     * Depth-first search of a type and its superinterfaces that returns the first match found; it
     * never visits superclasses, which the callers walk themselves.
     */
    private static Field findFieldInHierarchy(Class clazz, String name, Class type) {
        // Try to find the field in the current class
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }

        // Try to find the field in the interfaces of the current class
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field interfaceField = findFieldInHierarchy(interfaces[i], name, type);

                if (interfaceField != null) {
                    return interfaceField;
                }
            }
        }

        // Field not found
        return null;
    }

    /**
     * Same depth-first interface search as findFieldInHierarchy, matching methods by name, return
     * type and exact parameter types.
     */
    private static Method findMethodInHierarchy(Class clazz, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        // Search interfaces
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method interfaceMethod = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (interfaceMethod != null) {
                    return interfaceMethod;
                }
            }
        }
        // Method not found
        return null;
    }

    /**
     * Only fields declared directly on this class are checked, of any visibility, and the type
     * must be the identical Class, so a field declared with a supertype or subtype does not match.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] declaredFields = clazz.getDeclaredFields();

        for (Field field : declaredFields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        // Field not found
        return null;
    }

    /**
     * Returns the first declared method whose name, return type, parameter count and each
     * parameter type match by identity; inherited methods are not seen here.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] declaredMethods = clazz.getDeclaredMethods();

        for (Method method : declaredMethods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] methodParameterTypes = method.getParameterTypes();
                if (methodParameterTypes.length == parameterCount) {
                    boolean allParametersMatch = true;
                    for (int i = 0; i < parameterCount; i++) {
                        if (methodParameterTypes[i] != parameterTypes[i]) {
                            allParametersMatch = false;
                            break;
                        }
                    }
                    if (allParametersMatch) {
                        return method;
                    }
                }
            }
        }

        // Method not found
        return null;
    }

    /**
     * Handles a call site's first call: the last argument is read as the long encoded index, the
     * resolved handle is cast to the site's type and installed as the new target so later calls go
     * straight to the member, and this call is completed by invoking the handle with the same
     * arguments. Any Throwable, checked or not, is rethrown unwrapped.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, MethodType methodType, Object[] args) {
        try {
            MethodHandle methodHandle = resolveHandle(lookup, callSite, type, methodType, (long) args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // The spreader unpacks all args.length array elements into positional arguments,
            // including the trailing index that the resolved handle ignores.
            return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The first character of the kind string selects the operation: 'Z' instance getter, 'ü'
     * instance setter, 'ð' static getter, 'º' static setter; for methods 'A' is virtual, 'N'
     * static, and any other character a special invocation with the lookup class as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, MethodType methodType, long encodedIndex) {
        char startChar = type.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle methodHandle;
        try {
            if (startChar != 'Z' && startChar != 'ü' && startChar != 'ð' && startChar != 'º') {
                method = resolveMethod(encodedIndex);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (startChar == 'A') {
                    methodHandle = lookup.findVirtual(owner, methodName, methodType2);
                } else if (startChar == 'N') {
                    methodHandle = lookup.findStatic(owner, methodName, methodType2);
                } else {
                    // findSpecial binds to the exact implementation found rather than dispatching
                    // on the receiver's runtime class.
                    methodHandle = lookup.findSpecial(owner, methodName, methodType2, lookup.lookupClass());
                }
            } else {
                field = resolveField(encodedIndex);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (startChar == 'Z') {
                    methodHandle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (startChar == 'ü') {
                    methodHandle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (startChar == 'ð') {
                    methodHandle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            }
            // Appends an ignored long parameter at the last position so the handle accepts the
            // same arguments as the call site, whose last parameter is the encoded index.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            // The message names the resolved field or method when there is one, otherwise the text
            // " null ".
            stringBuilder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    // Creates a call site whose target is resolved on its first invocation
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String type, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // Collects all of the site's arguments into one Object[] and binds the lookup, the
            // site, the kind string and the site type in front of them, so the first call reaches
            // a handle of invokerType's shape with everything needed to resolve and relink itself.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, type, methodType), methodType));
            return callSite;
        } catch (Exception e) {
            // Keeps the cause and adds the kind string and site type to the message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(type).append(" : ")
                    .append(methodType.toString()).toString(), e);
        }
    }

    /**
     * Resolves a method from a slot entry and caches the Method; the last type listed is the
     * return type and all earlier ones are parameter types.
     */
    private static Method resolveMethod(long encodedIndex) {
        int slot = decodeSlot(encodedIndex);
        Object cached = resolvedCache[slot];

        if (cached instanceof String) {
            // Entry layout: owner, name, parameter types and return type, each followed by '\b'
            String entry = decodedStrings[slot];
            int separator = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, separator), 36));
            separator++;
            int nameEnd = entry.indexOf(8, separator);
            String name = entry.substring(separator, nameEnd);

            // Counts the separators after the one ending the name; for an entry laid out as owner,
            // name, p1, p2, r, each followed by a separator, the loop stops with typeCount 3,
            // giving two parameters and a return type.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = entry.indexOf(8, position)) > -1);

            int parameterCount;
            // An entry with no types after the name gives parameterCount -1 and makes this
            // allocation throw NegativeArraySizeException.
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            // Every type is resolved in order; returnType is overwritten each time, so after the
            // loop it holds the last one.
            for (int i = 0; i < typeCount; i++) {
                int end = entry.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(entry.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }

            Class currentClass = owner;

            // First pass walks only the superclass chain's declared methods, so an implementation
            // in a class always wins over one found through an interface.
            while (true) {
                Method method = findDeclaredMethod(currentClass, name, returnType, parameterTypes.length, parameterTypes);

                if (method != null) {
                    resolvedCache[slot] = method;
                    return method;
                }

                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }

                currentClass = currentClass.getSuperclass();

                if (currentClass == null) {
                    currentClass = resolveClass(281121125338112L);
                }
            }

            // Second pass restarts at the owner and searches the interfaces of each class in the
            // chain.
            currentClass = owner;

            while (true) {
                Class[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method interfaceMethod = findMethodInHierarchy(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);

                        if (interfaceMethod != null) {
                            resolvedCache[slot] = interfaceMethod;
                            return interfaceMethod;
                        }
                    }
                }

                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }

                currentClass = currentClass.getSuperclass();

                if (currentClass == null) {
                    currentClass = resolveClass(281121125338112L);
                }
            }

            // Reached only when both passes fail; the message lists owner, return type, name and
            // parameter types.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ")
                    .append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ')
                    .append(name).append('(');

            for (int i = 0; i < parameterTypes.length; i++) {
                stringBuffer.append(parameterTypes[i].getName());
                if (i + 1 < parameterTypes.length) {
                    stringBuffer.append(", ");
                }
            }

            stringBuffer.append(')');

            throw new RuntimeException(stringBuffer.toString());
        }

        return (Method) cached;
    }

    /**
     * The local array is the same object as the static field. Slot 1 is seeded as already decoded
     * and resolved; slots 0 and 2-4 start as String entries and go through decodeSlot when first
     * used.
     */
    private static void initStringTable() {
        Object[] resolvedCache = TextOption.resolvedCache;
        resolvedCache[0] = "`_\t";
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Throws the given Throwable unchanged while the signature declares only an unchecked type, so
     * checked exceptions pass through without a throws clause; callers write throw rethrow(e) so
     * no return value is needed.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this helper's call site. The first caller builds it from the bootstrap handle
     * with a fresh lookup, an empty kind string and the (int, long) String type, and a
     * LinkageError raised during that step is stored so later calls rethrow the same error instead
     * of retrying.
     */
    private static String linkedString0(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long) String, which site has
            // already checked against stringSiteType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches one static method handle of bootstrapType0's type, shared by every
     * linkedStringN helper.
     */
    private static MethodHandle bootstrapHandle0() {
        MethodType bootstrapType = bootstrapType0();
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                Class owner = TextOption.class;
                String name = "";
                MethodHandle handle = MethodHandles.lookup().findStatic(owner, name, bootstrapType);
                linked = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into a LinkageError so the cell and get have only
                // one error type to store and rethrow.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    /**
     * Standard call-site bootstrap shape: Lookup, String and MethodType in, CallSite out.
     */
    private static MethodType bootstrapType0() {
        Class<MethodHandles.Lookup>[] parameters =new Class[]{(Class<MethodHandles.Lookup>) MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The (int, long) String type each string call site must have.
     */
    private static MethodType stringSiteType() {
        Class<Integer>[] parameters =new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkedString0 on cell 2; used for the second property written by toJson.
     */
    private static String linkedString1(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3; used for the enabled property written by toJson.
     */
    private static String linkedString2(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cells 4 to 12 serve the nine helpers used by fromJson, three per property.
     */
    private static String linkedString3(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkedString4(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkedString5(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkedString6(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkedString7(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkedString8(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkedString9(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkedString10(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Last string helper, on cell 12.
     */
    private static String linkedString11(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site((MethodHandle)bootstrapHandle0(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 13 caches one static handle of invokerType's type, which bootstrap adapts as the
     * initial target of each call site.
     */
    private static MethodHandle invokerHandle() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, MethodHandles.lookup().findStatic(TextOption.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(13, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches invokeLinked's parameters; bootstrap binds the first four and collects the site's
     * own arguments into the Object[].
     */
    private static MethodType invokerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * A write-once slot holding either a value or the LinkageError met while producing it.
     */
    private static final class LinkageCell {
        /**
         * Fourteen cells: 0 and 2-12 for the string call sites, 1 for the bootstrap handle and 13
         * for the invoker handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(14);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // Only the first cell stored for an index is kept; when threads race on first use,
            // each gets the winner's cell and the other results are dropped.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is rethrown on every access, so one failed link stays failed.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals arguments[2]. Errors propagate as they are; any other Throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for anything else.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original exception's cause when it has one, otherwise
            // the original exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the string helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
