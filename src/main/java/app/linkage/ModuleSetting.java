/*
 * Holds a named setting with an int value, an enabled flag and an optional index split off the
 * name, decides whether the setting applies to a wrapped input, and copies those fields to and
 * from a Gson JsonObject. Text constants are produced at run time by the decodeStringN methods,
 * each of which links its own call site once, stores it in the shared cells array and then invokes
 * it with an int id and a long. The other static helpers resolve classes, fields and methods from
 * the shared slots and decodedSlots tables and cache each result back into slots. The static
 * initializer runs initTable before building the default instance, so the tables are filled before
 * any decode or resolve path reads them.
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

/**
 * A named setting with an int value and an enabled flag, read from and written to JSON.
 */
public class ModuleSetting {

    /**
     * Lazily filled cache of linkage results: cells 0 to 12 hold the call sites of decodeString0
     * to decodeString12, cell 13 the handle from createCallSiteHandle and cell 14 the handle from
     * invokeBootstrapHandle; the atomic array lets the first writer win when threads race.
     */
    private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(15);
    /**
     * Per-slot entries for resolveClass, resolveField and resolveMethod; a String means the slot
     * is not yet resolved, and once resolved the slot is overwritten with its Class, Field or
     * Method so later lookups return it directly.
     */
    private static final Object[] slots = new Object[5];
    /**
     * Decoded descriptor text for each slot of slots, filled by decodeSlot; a non-null entry tells
     * decodeSlot the slot needs no further decoding.
     */
    private static final String[] decodedSlots = new String[5];

    /**
     * Holds the setting name with any index suffix already removed by initIndex.
     */
    private String name;
    private int value;
    private boolean enabled = true;
    /**
     * -1 means no index, in which case isActiveFor does not compare the input's metadata.
     */
    private int index = -1;

    /**
     * Shared instance built in the static initializer with value 0; it is public and mutable.
     */
    public static ModuleSetting defaultInstance;


    static {
        // Must come first: decodeSlot and the resolve methods read slots and decodedSlots, and
        // building the default instance goes through the decode path.
        initTable();
        defaultInstance = new ModuleSetting(decodeString0(438, 350809793239632L), 0);
    }

    /**
     * initIndex runs after the fields are set, so a name that carries an index suffix is split
     * here and this.name may end up shorter than the argument.
     */
    public ModuleSetting(String name, int value) {
        this.name = name;
        this.value = value;
        initIndex();
    }

    /**
     * The number becomes the name, not the value; the value comes from the one-argument
     * constructor and is always 1, so new ModuleSetting(5) gets name "5" and value 1.
     */
    public ModuleSetting(int value) {
        this(String.valueOf(value));
    }

    /**
     * Value defaults to 1.
     */
    public ModuleSetting(String name){
        this(name,1);
    }

    /**
     * Splits a name of the form base, separator, number into name and index; the marker tested
     * with contains and the separator passed to split (a regular expression) are separate decoded
     * strings.
     */
    private void initIndex() {
        if (this.name.contains(decodeString1(426, 350809793239632L))){
            String[] indexSplit = this.name.split(decodeString2(427, 350809793239632L));
            // Keeps only the text before the first separator as the name, which may be empty if
            // the name starts with the separator.
            this.name = indexSplit[0];

            try{
                // A missing second part (ArrayIndexOutOfBoundsException) or a non-integer one
                // (NumberFormatException) is swallowed, leaving index at its previous value: -1
                // from a constructor, or whatever was set before readJson.
                this.index = Integer.parseInt(indexSplit[1]);
            } catch (Exception ignored) {
            }

        }
    }

    public String getName() {
        return this.name;
    }

    public int getIndex() {
        return this.index;
    }

    public int getValue() {
        return this.value;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Mutates this object and returns it for chaining; no copy is made.
     */
    public ModuleSetting withIndex(int index) {
        this.index = index;
        return this;
    }
    /**
     * Checks run in a fixed order: a disabled setting is always false, then the held-slot rule,
     * then the settings-wide match, then the item id or name match with an optional metadata
     * check; the first rule that succeeds returns true.
     */
    public boolean isActiveFor(ReflectiveWrapper input) {
        if (!this.isEnabled()) {
            return false;
        }
        // The name is lowercased before the prefix test, so the prefix match ignores case.
        if(this.getName().toLowerCase().startsWith(decodeString3(428, 350809793239632L))) {
            int number = 0;
            try {
                // substring(4) reads from the fifth character, so the number is expected right
                // after a four-character prefix; a missing or non-numeric tail leaves number at 0.
                number = Integer.parseInt(this.getName().substring(4));
            } catch (Exception exception) {
                // no number after the prefix; stays 0
            }

            // The held slot index is zero-based while the number in the name is one-based, so a
            // name ending in 3 matches when getIndex() returns 2; number 0 or below never matches
            // and control falls through to the next checks instead of returning false.
            if(number >= 1 && Player.getPlayerEntity().getHeldSlot().getIndex() + 1 == number) {
                return true;
            }
        }
        // Reached even when the name had the slot prefix but did not match the held slot.
        if(this.matchesTarget(input)){
            return true;
        }
        // isNull is tested before getItem, so getItem is only called on a non-null input, and an
        // empty item makes the whole method return false.
        if(!input.isNull() && !input.getItem().isEmpty()) {
            boolean matches = this.matchesKeyName(input);
            // With index -1 any metadata is accepted; otherwise the input's metadata must equal
            // the index exactly, e.g. index 2 rejects an input whose metadata is 0.
            if(matches && this.index != -1) {
                int inputIndex = input.getMetadata();
                if(this.index != inputIndex) {
                    matches = false;
                }
            }

            return matches;
        }
        return false;
    }

    private boolean matchesTarget(ReflectiveWrapper input) {
        // The lowercased name is handed to the global settings object; the result depends entirely
        // on that object's matches method.
        return ClientCore.instance.getSettings().matches(this.getName().toLowerCase(), input);
    }

    /**
     * Compares the lowercased name first with the item's numeric id in decimal and then with the
     * item's lowercased name for this input, so a setting named "42" matches id 42 and name
     * matching ignores case.
     */
    private boolean matchesKeyName(ReflectiveWrapper input) {
        String lowerName = this.getName().toLowerCase();
        Response type = input.getItem();
        if (lowerName.equals(String.valueOf(type.getId()))) {
            return true;
        } else {
            // Only reached when the id text did not match; getName receives the input, so the name
            // can depend on it.
            String typeName = type.getName(input).toLowerCase();
            return lowerName.equals(typeName);
        }
    }

    public Response getKeyType() {
        // Uses the stored name as it is, without lowercasing.
        return Response.fromName(this.getName());
    }

    /**
     * Writes name, value and enabled under three decoded keys; the index is not written separately
     * and the name already lacks its index suffix, so reading this JSON back does not restore the
     * index.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(decodeString4(429, 350809793239632L), this.name);
        json.addProperty( decodeString5(430, 350809793239632L), this.value);
        json.addProperty(decodeString6(431, 350809793239632L), this.enabled);
        return json;
    }

    /**
     * Each of the three keys is optional: an absent key (get returns null) leaves that field
     * unchanged, so a partial object updates only the fields it carries.
     */
    public void readJson(JsonObject json) {
        if(json.get(decodeString7(432, 350809793239632L)) != null) {
            this.name = json.get(decodeString8(433, 350809793239632L)).getAsString();
            // Re-running initIndex splits an index suffix out of the loaded name, just as the
            // constructor does.
            this.initIndex();
        }

        if(json.get(decodeString9(434, 350809793239632L)) != null) {
            this.value = json.get(decodeString10(435, 350809793239632L)).getAsInt();
        }

        if(json.get(decodeString11(436, 350809793239632L)) != null) {
            this.enabled = json.get(decodeString12(437, 350809793239632L)).getAsBoolean();
        }

    }

    /**
     * Fills the slot table before any lookup: slot 1 already holds the primitive int class and a
     * decoded entry, so resolveClass returns it directly and decodeSlot never decodes it; the
     * other slots start as String entries, marking them unresolved.
     */
    private static void initTable()  {
        slots[0] = "";
        slots[1] = Integer.TYPE;
        decodedSlots[1] = "java/lang/Integer";
        slots[2] = "";
        slots[3] = "";
        slots[4] = "";
    }
    /**
     * decodeSlot takes the slot number from the top bits of the key and fills decodedSlots if
     * needed; a String entry is then replaced by the loaded Class so later calls skip
     * Class.forName, and any failure becomes a RuntimeException carrying only the original
     * exception's text.
     */
    private static Class resolveClass(final long key) {
        final int slot = decodeSlot(key);
        final Object entry = ModuleSetting.slots[slot];
        try {
            if (entry instanceof String) {
                final Class forName = Class.forName(ModuleSetting.decodedSlots[slot]);
                ModuleSetting.slots[slot] = forName;
                return forName;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)entry;
    }
    /**
     * The descriptor has three parts separated by '\b': an owner class key in base 36, the field
     * name and a field type key in base 36; the owner and type are resolved recursively through
     * resolveClass.
     */
    private static Field resolveField(final long key) {
        final int slot = decodeSlot(key);
        final Object entry = ModuleSetting.slots[slot];
        if (entry instanceof String) {
            final String descriptor = ModuleSetting.decodedSlots[slot];
            final int index = descriptor.indexOf('\b');
            // Long.parseLong with radix 36 turns the key text into a long, e.g. "1z" becomes 71;
            // decodeSlot then reads its slot from bit 46 upward.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, index), 36));
            final int nameStart = index + 1;
            final int nameEnd = descriptor.indexOf('\b', nameStart);
            final String fieldName = descriptor.substring(nameStart, nameEnd);
            Object fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            Object current = owner;
            while (true) {
                // Search order per class: its own declared fields, then the fields of its
                // interfaces depth-first, then the superclass; a match needs both the exact name
                // and the identical type object.
                final Field declaredField = findDeclaredField((Class)current, fieldName, (Class)fieldType);
                if (declaredField != null) {
                    ModuleSetting.slots[slot] = declaredField;
                    return declaredField;
                }
                final Class[] interfaces = ((Class)current).getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], fieldName, (Class)fieldType);
                        if (fieldInInterfaces != null) {
                            ModuleSetting.slots[slot] = fieldInInterfaces;
                            return fieldInInterfaces;
                        }
                    }
                }
                // The walk stops after java.lang.Object has been checked, and the error below is
                // thrown.
                if (((Class)current).getName().equals("java.lang.Object")) {
                    break;
                }
                // When getSuperclass returns null the walk continues from the class resolved from
                // a fixed key instead of ending.
                if ((current = ((Class)current).getSuperclass()) == null) {
                    current = resolveClass(271537194093890L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            // The message lists the owner, the field type and the field name in that order.
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(((Class)fieldType).getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)entry;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it; callers write throw rethrow(t),
     * and the RuntimeException return type only makes that statement compile.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    /**
     * Only methods declared directly on this class, of any access, are searched; a method matches
     * when its name, return type, parameter count and every parameter type are identical, and the
     * first match in getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int j = 0;
                    while (true) {
                        // All paramCount positions matched, so this method is the result; a
                        // zero-parameter method returns here on the first pass.
                        if (j >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[j] != paramTypes[j]) {
                            break;
                        }
                        ++j;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Returns the first declared field whose name matches and whose type is the identical Class
     * object, or null.
     */
    private static Field findDeclaredField(final Class clazz, final String name, final Class type) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    /**
     * Depth-first search: the interface itself first, then each of its superinterfaces in
     * declaration order.
     */
    private static Method findMethodInInterfaces(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        final Method declaredMethod = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInInterfaces = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (methodInInterfaces != null) {
                    return methodInInterfaces;
                }
            }
        }
        return null;
    }
    /**
     * Same depth-first order as findMethodInInterfaces, for fields.
     */
    private static Field findFieldInInterfaces(final Class clazz, final String name, final Class type) {
        final Field declaredField = findDeclaredField(clazz, name, type);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], name, type);
                if (fieldInInterfaces != null) {
                    return fieldInInterfaces;
                }
            }
        }
        return null;
    }
    /**
     * The descriptor holds an owner key, the method name and then one or more base-36 type keys,
     * each followed by '\b'; the last key is the return type and the ones before it are parameters
     * in order.
     */
    private static Method resolveMethod(final long key) {
        final int slot = decodeSlot(key);
        final Object entry = ModuleSetting.slots[slot];
        if (entry instanceof String) {
            final String descriptor = ModuleSetting.decodedSlots[slot];
            final int index = descriptor.indexOf('\b');
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, index), 36));
            final int nameStart = index + 1;
            final int nameEnd = descriptor.indexOf('\b', nameStart);
            final String methodName = descriptor.substring(nameStart, nameEnd);
            // count the type entries after the name; the last one is the return type
            int typeCount = -1;
            // Trace for "o\bm\bp\br\b": nameEnd is 3, the loop finds separators at 5 and 7 and
            // stops when none follows, giving typeCount 2 and paramCount 1.
            int position = nameEnd;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf('\b', position)) > -1);
            final int paramCount = typeCount - 1;
            final Class[] paramTypes = new Class[paramCount];
            Object returnType = null;
            // Each type key is read up to the next '\b', so the return type key also needs a
            // trailing separator; returnType holds each resolved type in turn and ends up with the
            // last one.
            int typeStart = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                final int typeEnd = descriptor.indexOf('\b', typeStart);
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (i < paramCount) {
                    paramTypes[i] = (Class)returnType;
                }
                typeStart = typeEnd + 1;
            }
            Object current = owner;
            while (true) {
                // First pass: declared methods of the owner and then of each superclass up to
                // Object.
                final Method declaredMethod = findDeclaredMethod((Class)current, methodName, (Class)returnType, paramCount, paramTypes);
                if (declaredMethod != null) {
                    ModuleSetting.slots[slot] = declaredMethod;
                    return declaredMethod;
                }
                if (((Class)current).getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass ends the class walk; the interface walk below starts again
                // from the owner.
                if ((current = ((Class)current).getSuperclass()) == null) {
                    resolveClass(271537194093890L);
                    break;
                }
            }
            // Second pass: for the owner and each superclass, its interfaces are searched
            // depth-first with findMethodInInterfaces.
            Object searched = owner;
            while (true) {
                final Class[] interfaces = ((Class)searched).getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method methodInInterfaces = findMethodInInterfaces(interfaces[j], methodName, (Class)returnType, paramCount, paramTypes);
                        if (methodInInterfaces != null) {
                            ModuleSetting.slots[slot] = methodInInterfaces;
                            return methodInInterfaces;
                        }
                    }
                }
                if (((Class)searched).getName().equals("java.lang.Object")) {
                    break;
                }
                // As in resolveField, a null superclass is replaced by the class resolved from a
                // fixed key so the interface walk can continue.
                if ((searched = ((Class)searched).getSuperclass()) == null) {
                    searched = resolveClass(271537194093890L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            // The message shows owner, return type, name and the parameter types separated by
            // commas, e.g. "NoSuchMethodException in A int m(int, long)".
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(((Class)returnType).getName()).append(' ').append(methodName).append('(');
            int k = 0;
            while (k < paramCount) {
                sb.append(paramTypes[k].getName());
                if (++k < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)entry;
    }
    /**
     * The slot number is the key shifted right by 46 bits; the slot is decoded only once, and a
     * slot whose entry is no longer a String (already resolved, or preset like slot 1) is returned
     * unchanged.
     */
    private static int decodeSlot(final long key) {
        final int slot = (int)(key >>> 46);
        if (ModuleSetting.decodedSlots[slot] != null) {
            return slot;
        }
        final Object entry = ModuleSetting.slots[slot];
        if (!(entry instanceof String)) {
            return slot;
        }
        int shift = 0;
        // Six bits starting at bit 42 select a shift: selectors 0 to 62 map to the fixed values
        // below and selector 63 falls to the default of 1.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 44;
                break;
            }
            case 1: {
                shift = 24;
                break;
            }
            case 2: {
                shift = 32;
                break;
            }
            case 3: {
                shift = 19;
                break;
            }
            case 4: {
                shift = 2;
                break;
            }
            case 5: {
                shift = 63;
                break;
            }
            case 6: {
                shift = 42;
                break;
            }
            case 7: {
                shift = 6;
                break;
            }
            case 8: {
                shift = 8;
                break;
            }
            case 9: {
                shift = 47;
                break;
            }
            case 10: {
                shift = 48;
                break;
            }
            case 11: {
                shift = 4;
                break;
            }
            case 12: {
                shift = 35;
                break;
            }
            case 13: {
                shift = 5;
                break;
            }
            case 14: {
                shift = 41;
                break;
            }
            case 15: {
                shift = 14;
                break;
            }
            case 16: {
                shift = 29;
                break;
            }
            case 17: {
                shift = 43;
                break;
            }
            case 18: {
                shift = 57;
                break;
            }
            case 19: {
                shift = 33;
                break;
            }
            case 20: {
                shift = 13;
                break;
            }
            case 21: {
                shift = 7;
                break;
            }
            case 22: {
                shift = 58;
                break;
            }
            case 23: {
                shift = 18;
                break;
            }
            case 24: {
                shift = 59;
                break;
            }
            case 25: {
                shift = 39;
                break;
            }
            case 26: {
                shift = 46;
                break;
            }
            case 27: {
                shift = 45;
                break;
            }
            case 28: {
                shift = 25;
                break;
            }
            case 29: {
                shift = 28;
                break;
            }
            case 30: {
                shift = 62;
                break;
            }
            case 31: {
                shift = 26;
                break;
            }
            case 32: {
                shift = 20;
                break;
            }
            case 33: {
                shift = 60;
                break;
            }
            case 34: {
                shift = 27;
                break;
            }
            case 35: {
                shift = 16;
                break;
            }
            case 36: {
                shift = 40;
                break;
            }
            case 37: {
                shift = 17;
                break;
            }
            case 38: {
                shift = 53;
                break;
            }
            case 39: {
                shift = 30;
                break;
            }
            case 40: {
                shift = 10;
                break;
            }
            case 41: {
                shift = 36;
                break;
            }
            case 42: {
                shift = 38;
                break;
            }
            case 43: {
                shift = 22;
                break;
            }
            case 44: {
                shift = 34;
                break;
            }
            case 45: {
                shift = 3;
                break;
            }
            case 46: {
                shift = 61;
                break;
            }
            case 47: {
                shift = 51;
                break;
            }
            case 48: {
                shift = 0;
                break;
            }
            case 49: {
                shift = 56;
                break;
            }
            case 50: {
                shift = 52;
                break;
            }
            case 51: {
                shift = 12;
                break;
            }
            case 52: {
                shift = 11;
                break;
            }
            case 53: {
                shift = 55;
                break;
            }
            case 54: {
                shift = 9;
                break;
            }
            case 55: {
                shift = 23;
                break;
            }
            case 56: {
                shift = 37;
                break;
            }
            case 57: {
                shift = 54;
                break;
            }
            case 58: {
                shift = 15;
                break;
            }
            case 59: {
                shift = 50;
                break;
            }
            case 60: {
                shift = 49;
                break;
            }
            case 61: {
                shift = 21;
                break;
            }
            case 62: {
                shift = 31;
                break;
            }
            default: {
                shift = 1;
                break;
            }
        }
        // six 7-bit masks taken from the key, each offset by the shift
        final int[] masks = new int[6];
        for (int i = 0; i < 6; ++i) {
            // i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6; a negative difference wraps
            // by adding 128, e.g. part 10 with shift 24 gives -14 and then 114, so every mask lies
            // between 0 and 127.
            final int part = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
            masks[i] = ((part < 0) ? (part + 128) : part);
        }
        final char[] chars = ((String)entry).toCharArray();
        for (int j = 0, length = chars.length; j < length; ++j) {
            // The six masks repeat over the string, so character 6 uses mask 0 again.
            final int mask = masks[j % masks.length];
            // A zero mask, which occurs when a part equals the shift, ends decoding at that
            // character and leaves the rest of the string as stored.
            if (mask != 0) {
                chars[j] ^= (char)mask;
            }
            else {
                j = length;
            }
        }
        // The decoded text is kept in decodedSlots while slots keeps the encoded String, which is
        // how the resolve methods know the slot still needs resolving.
        ModuleSetting.decodedSlots[slot] = new String(chars);
        return slot;
    }
    /**
     * Runs on the first call through a call site built by createCallSite; the collected arguments
     * end with the long key, which picks the member to link.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String kind, final MethodType methodType, final Object[] array) {
        try {
            final long key = (long)array[array.length - 1];
            final MethodHandle handle = resolveHandle(lookup, mutableCallSite, kind, methodType, key);
            // Installing the resolved handle as the new target means later calls go straight to
            // the member without passing through here again.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // Serves this first call by spreading the whole argument array, key included, into the
            // handle; the trailing long added in resolveHandle absorbs the key.
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // Any failure, checked or not, propagates unchanged to the caller of the call site.
            throw rethrow(t);
        }
    }
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String kind, final MethodType methodType, final long key) {
        final char kindChar = kind.charAt(0);
        MethodHandle methodHandle = null;
        Field field = null;
        Method method = null;
        try {
            if (kindChar == 'f' || kindChar == '\u00c9' || kindChar == '\u00aa' || kindChar == '\u00a5') {
                field = resolveField(key);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (kindChar == 'f') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kindChar == '\u00c9') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kindChar == '\u00aa') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = resolveMethod(key);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kindChar == '\u00c3') {
                    methodHandle = lookup.findVirtual(declaringClass, name, signature);
                }
                else if (kindChar == 'q') {
                    methodHandle = lookup.findStatic(declaringClass, name, signature);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass, name, signature, lookup.lookupClass());
                }
            }
            // Appends a long parameter that is ignored, so the handle's shape matches call sites
            // that pass the key as their last argument.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The message records the exception class, the field or method involved (or " null "
            // if resolution failed before either was found) and the exception text.
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    /**
     * Builds a MutableCallSite whose first target collects every call argument into an Object[]
     * and passes it, after the fixed lookup, call site, kind and type, to invokeBootstrap, which
     * then relinks the site.
     */
    private static CallSite createCallSite(final MethodHandles.Lookup lookup, final String kind, final MethodType methodType) {
        final MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            final MethodHandle insertArguments = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector((Class)Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, callSite, kind, methodType });
            // explicitCastArguments adapts the Object-typed collector to the site's exact type,
            // which setTarget requires.
            callSite.setTarget(MethodHandles.explicitCastArguments(insertArguments, methodType));
            return callSite;
        }
        catch (Exception cause) {
            final StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(kind).append(" : ").append(methodType.toString());
            throw new RuntimeException(sb.toString(), cause);
        }
    }
    /**
     * Looks up invokeBootstrap once and keeps it in cell 14; a lookup failure is stored as a
     * LinkageError, so every later call throws that same error instead of retrying.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkageCell linkageCell = ModuleSetting.cells.get(14);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(14, MethodHandles.lookup().findStatic(ModuleSetting.class, "", invokeBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkageCell = LinkageCell.keep(14, null, LinkageCell.failure(ex));
            }
            catch (LinkageError error) {
                linkageCell = LinkageCell.keep(14, null, error);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    /**
     * Immutable result of one linkage attempt: either a value or the LinkageError to rethrow.
     */
    private static final class LinkageCell {
        private final Object value;
        private final LinkageError error;

        private LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty cell, and the stored cell is read back
         * afterwards, so threads racing on the same cell all end up using the first result stored.
         */
        static LinkageCell keep(final int cell, final Object value, final LinkageError error) {
            ModuleSetting.cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return ModuleSetting.cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls a bootstrap handle with (lookup, name, type); the result must be a CallSite whose
         * target type equals arguments[2], and non-Error throwables are wrapped in
         * BootstrapMethodError while Errors pass through.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters; the result is passed through an identity handle of class arguments[2], which
         * casts it to that class or fails with a BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the exception is
         * mapped to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError, with the original cause (or the exception itself)
         * attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decodeStringN methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * On first use, links a call site with type (int, long)String through createCallSiteHandle and
     * keeps it, or the LinkageError, in cell 0; later calls reuse that cell.
     */
    private static String decodeString0(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(0);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(0, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long)String, so the String cast and
            // the primitive argument types are required for the call to succeed.
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            // Throwables from the target, checked ones included, propagate unchanged.
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern as decodeString0 with its own call site in cell 1.
     */
    private static String decodeString1(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(1);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(1, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(1, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 2.
     */
    private static String decodeString2(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(2);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(2, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 3.
     */
    private static String decodeString3(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(3);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(3, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 4.
     */
    private static String decodeString4(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(4);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(4, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 5.
     */
    private static String decodeString5(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(5);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(5, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 6.
     */
    private static String decodeString6(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(6);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(6, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 7.
     */
    private static String decodeString7(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(7);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(7, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 8.
     */
    private static String decodeString8(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(8);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(8, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 9.
     */
    private static String decodeString9(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(9);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(9, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 10.
     */
    private static String decodeString10(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(10);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(10, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 11.
     */
    private static String decodeString11(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(11);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(11, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Same pattern with cell 12.
     */
    private static String decodeString12(final int id, final long seed5) {
        LinkageCell callSite = ModuleSetting.cells.get(12);
        if (callSite == null) {
            try {
                callSite = LinkageCell.keep(12, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
            }
            catch (LinkageError error) {
                callSite = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(id, seed5);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Looks up the bootstrap used by every decodeStringN once and keeps it in cell 13; as with
     * cell 14, a lookup failure is stored and rethrown on each later call.
     */
    private static MethodHandle createCallSiteHandle() {
        LinkageCell linkageCell = ModuleSetting.cells.get(13);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(13, MethodHandles.lookup().findStatic(ModuleSetting.class, "", createCallSiteType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkageCell = LinkageCell.keep(13, null, LinkageCell.failure(ex));
            }
            catch (LinkageError error) {
                linkageCell = LinkageCell.keep(13, null, error);
            }
        }
        return (MethodHandle)linkageCell.get();
    }
    /**
     * Matches invokeBootstrap's parameters: lookup, call site, kind, type and the collected
     * argument array.
     */
    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }
    /**
     * Matches createCallSite's parameters, which is also the (lookup, name, type) shape that
     * LinkageCell.site passes to a bootstrap.
     */
    private static MethodType createCallSiteType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
}
