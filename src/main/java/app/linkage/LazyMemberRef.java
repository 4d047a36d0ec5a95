/*
 * Holds the settings for one member reference, tied to a ReflectiveCallSite and an owner class,
 * and builds a text description from them in describe(); the fixed text pieces come from keyed
 * lookups made through lazily linked call sites. A static lookup layer turns a long key into a
 * slot in two five-entry tables. decodeIndex recovers a slot's text once, and resolveClass,
 * resolveField and resolveMethod turn that text into a Class, Field or Method, storing it back in
 * valueCache so later lookups skip the work. createCallSite and runBootstrap link in two steps:
 * the site first points at a bootstrap step, which on its first call builds the real handle with
 * resolveHandle and retargets the site to it. LinkageCell keeps one result or linkage error per
 * numbered slot, and every later call reuses it.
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

public class LazyMemberRef {

    /**
     * Set only by the constructor and handed back unchanged by getOwner.
     */
    private ReflectiveCallSite owner;
    /**
     * Its name opens the header built by describe(), so it must be non-null before describe() runs
     * or getName() throws NullPointerException.
     */
    private Class ownerClass;
    /**
     * Starts true and is only read through isEnabled; describe() produces its text whatever this
     * flag holds.
     */
    private boolean enabled = true;
    private String memberName;
    /**
     * Non-null by default so describe() can call replace on it; passing null to setTemplate makes
     * the next describe() throw NullPointerException.
     */
    private String template = "";
    private Class enclosingClass;
    /**
     * Optional: describe() appends it, with its placeholder swapped for the label, only when it is
     * non-null.
     */
    private String signature;

    /**
     * Shared by every instance and bumped once per describe() call, so each description gets a
     * label number one higher than the last one made by any instance.
     */
    static int sequence;
    /**
     * Per-slot cache: a slot holds a String while its text is still unresolved, and the resolved
     * Class, Field or Method after the first lookup, so the instanceof checks below decide whether
     * work is left.
     */
    private final static Object[] valueCache = new Object[5];
    /**
     * Decoded text for each valueCache slot; a non-null entry tells decodeIndex that the slot is
     * already decoded.
     */
    private final static String[] stringTable = new String[5];

    static {
        // This block comes after both array declarations, so the arrays already exist when
        // initTables writes into them; moving the block above them would fail with
        // NullPointerException.
        initTables();
        sequence = 0;
    }

    /**
     * Only the owner and owner class are fixed here; the other settings come from the setters, and
     * describe() reads whatever values they hold when it is called.
     */
    public LazyMemberRef(ReflectiveCallSite owner, Class ownerClass) {
        this.owner = owner;
        this.ownerClass = ownerClass;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setEnclosingClass(Class enclosingClass) {
        this.enclosingClass = enclosingClass;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Each call builds new text, increments the shared sequence, and calls up to fifteen
     * decodeString helpers, linking each helper's call site on its first use.
     */
    public String describe() {
        // Pre-increment, so the first description made after class load gets label number 1, and
        // two calls never share a label.
        String label = decodeString0(409, 322440435994598L) + (++sequence);

        // The header uses the owner class name twice and the member name once; a null memberName
        // is joined in as the text null rather than failing.
        String header = ownerClass.getName() + decodeString1(410, 322440435994598L) + label + decodeString2(411, 322440435994598L) + ownerClass.getName()
                + decodeString3(412, 322440435994598L) + memberName + decodeString4(413, 322440435994598L);

        // Every occurrence of the template's placeholder becomes the label, so a template can
        // refer to this description's own label.
        String body = header  + decodeString5(414, 322440435994598L) + label + decodeString6(415, 322440435994598L)
                + template.replace(decodeString7(416, 322440435994598L), label) + decodeString8(417, 322440435994598L);

        // A null signature is skipped entirely, so the body then ends right after the template
        // part.
        if (signature != null) {
            body += signature.replace(decodeString9(418, 322440435994598L), label);
        }
        // When an enclosing class is set, the whole body so far is wrapped in extra text that
        // names that class.
        if (enclosingClass != null) {
            body = decodeString10(419, 322440435994598L) + enclosingClass.getName() + decodeString11(420, 322440435994598L) + body + decodeString12(421, 322440435994598L);
        }
        // The outermost wrapping is applied last, so it surrounds the enclosing-class wrap when
        // there is one.
        return decodeString13(422, 322440435994598L) + body + decodeString14(423, 322440435994598L);
    }

    public ReflectiveCallSite getOwner() {
        return owner;
    }

    public Class getOwnerClass() {
        return ownerClass;
    }

    // The top bits of the key select the table slot; the remaining bits yield the XOR mask
    // used to decode the slot's string once, which is then kept in stringTable.
    private static int decodeIndex(long encoded) {
        // The key's top 18 bits give the slot; with five-entry tables, any key whose slot is 5 or
        // more throws ArrayIndexOutOfBoundsException here.
        int index = (int) (encoded >>> 46);
        // Decoding runs at most once per slot: once the text is stored, later keys for the slot
        // return at once, whatever their mask bits.
        if (stringTable[index] != null) {
            return index;
        }
        Object entry = valueCache[index];
        // Slots already replaced by a resolved Class, Field or Method have nothing to decode, so
        // the index is returned unchanged.
        if (!(entry instanceof String)) {
            return index;
        }
        int marker;
        // Bits 42 to 47 give a 6-bit selector, and the switch maps each of its 64 values to a
        // different amount that is subtracted from every mask below.
        switch ((int)(encoded >>> 42 & 63)) {
            case 0:
                marker = 10;
                break;
            case 1:
                marker = 0;
                break;
            case 2:
                marker = 34;
                break;
            case 3:
                marker = 38;
                break;
            case 4:
                marker = 14;
                break;
            case 5:
                marker = 29;
                break;
            case 6:
                marker = 59;
                break;
            case 7:
                marker = 18;
                break;
            case 8:
                marker = 8;
                break;
            case 9:
                marker = 13;
                break;
            case 10:
                marker = 19;
                break;
            case 11:
                marker = 40;
                break;
            case 12:
                marker = 4;
                break;
            case 13:
                marker = 42;
                break;
            case 14:
                marker = 58;
                break;
            case 15:
                marker = 21;
                break;
            case 16:
                marker = 54;
                break;
            case 17:
                marker = 30;
                break;
            case 18:
                marker = 41;
                break;
            case 19:
                marker = 6;
                break;
            case 20:
                marker = 32;
                break;
            case 21:
                marker = 27;
                break;
            case 22:
                marker = 3;
                break;
            case 23:
                marker = 61;
                break;
            case 24:
                marker = 37;
                break;
            case 25:
                marker = 35;
                break;
            case 26:
                marker = 44;
                break;
            case 27:
                marker = 7;
                break;
            case 28:
                marker = 24;
                break;
            case 29:
                marker = 17;
                break;
            case 30:
                marker = 23;
                break;
            case 31:
                marker = 46;
                break;
            case 32:
                marker = 63;
                break;
            case 33:
                marker = 39;
                break;
            case 34:
                marker = 43;
                break;
            case 35:
                marker = 60;
                break;
            case 36:
                marker = 22;
                break;
            case 37:
                marker = 49;
                break;
            case 38:
                marker = 50;
                break;
            case 39:
                marker = 20;
                break;
            case 40:
                marker = 9;
                break;
            case 41:
                marker = 56;
                break;
            case 42:
                marker = 36;
                break;
            case 43:
                marker = 53;
                break;
            case 44:
                marker = 55;
                break;
            case 45:
                marker = 15;
                break;
            case 46:
                marker = 2;
                break;
            case 47:
                marker = 52;
                break;
            case 48:
                marker = 25;
                break;
            case 49:
                marker = 5;
                break;
            case 50:
                marker = 16;
                break;
            case 51:
                marker = 26;
                break;
            case 52:
                marker = 45;
                break;
            case 53:
                marker = 31;
                break;
            case 54:
                marker = 1;
                break;
            case 55:
                marker = 48;
                break;
            case 56:
                marker = 12;
                break;
            case 57:
                marker = 28;
                break;
            case 58:
                marker = 33;
                break;
            case 59:
                marker = 57;
                break;
            case 60:
                marker = 11;
                break;
            case 61:
                marker = 51;
                break;
            case 62:
                marker = 62;
                break;
            default:
                marker = 47;
        }

        // The low 42 bits hold six 7-bit groups, read from most significant to least; each loses
        // maskShift modulo 128, so a group of 5 with maskShift 10 gives 5 - 10 + 128 = 123.
        int maskShift = marker;
        int[] shifts = new int[6];
        for (int j = 0; j < 6; j++) {
            int shift = (int) (encoded >>> 7 * (5 - j) & 127) - maskShift;
            // Adding 128 keeps every mask in 0..127, so the XOR only touches the low seven bits of
            // a char.
            if (shift < 0) {
                shift += 128;
            }
            shifts[j] = shift;
        }

        char[] chars = ((String) entry).toCharArray();
        // The six masks repeat over the text: char 0 uses mask 0, char 6 uses mask 0 again, char 7
        // uses mask 1.
        for (int k = 0; k < chars.length; k++) {
            int mask = shifts[k % shifts.length];
            // A mask of zero ends decoding at that char, so every char from there on stays as
            // stored.
            if (mask == 0) {
                break;
            }
            chars[k] ^= mask;
        }

        // Storing the result in stringTable is what makes the early return above take effect on
        // every later call.
        stringTable[index] = new String(chars);
        return index;
    }

    private static Class resolveClass(long encoded) {
        // Decoding comes first, so stringTable holds the class name by the time Class.forName
        // needs it.
        int index = decodeIndex(encoded);
        Object entry = valueCache[index];
        try {
            // Only unresolved slots are loaded; after the first success the slot holds the Class
            // itself and is returned directly.
            if (entry instanceof String) {
                entry = Class.forName(stringTable[index]);
                valueCache[index] = entry;
            }
        } catch (Exception e) {
            // Any failure, such as an unknown class name, becomes an unchecked exception whose
            // message is only the original exception's text.
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    // Field definitions are "owner\bname\btype" with owner and type as base-36 keys.
    private static Field resolveField(long encoded) {
        // The definition is split on backspace characters; each type key is parsed in radix 36 and
        // resolved through resolveClass, which can decode and load further slots.
        int index = decodeIndex(encoded);
        Object entry = valueCache[index];
        if (entry instanceof String) {
            String definition = stringTable[index];
            int cursor = 0;
            int separator = definition.indexOf('\b', cursor);
            // The owner key runs from the start of the text to the first separator.
            Class container = resolveClass(Long.parseLong(definition.substring(cursor, separator), 36));
            cursor = separator + 1;
            separator = definition.indexOf('\b', cursor);
            String fieldName = definition.substring(cursor, separator);
            cursor = separator + 1;
            // The field type key runs to the end of the text, so a definition with a trailing
            // separator would fail parseLong here.
            Class fieldType = resolveClass(Long.parseLong(definition.substring(cursor), 36));
            Class scan = container;
            // At each level of the class chain the search checks declared fields, then all
            // interfaces that level implements, depth first, before moving to the superclass.
            for (;;) {
                // Matches need the same name and the exact same type object; a field of a subtype
                // or supertype with that name is not accepted.
                Field field = findDeclaredField(scan, fieldName, fieldType);
                if (field != null) {
                    valueCache[index] = field;
                    return field;
                }
                Class[] interfaces = scan.getInterfaces();
                if (interfaces != null) {
                    for (int p = 0; p < interfaces.length; p ++) {
                        field = findFieldRecursive(interfaces[p], fieldName, fieldType);
                        if (field != null) {
                            valueCache[index] = field;
                            return field;
                        }
                    }
                }
                // Reaching java.lang.Object with no match stops the search with an exception
                // naming the starting class, type and field name.
                if (scan.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(container.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buf.toString());
                }
                scan = scan.getSuperclass();
                // getSuperclass gives null for interfaces and primitives, so the walk goes on from
                // the class that this fixed key resolves to instead of failing.
                if (scan == null) {
                    scan = resolveClass(216356100240669L);
                }
            }
        }
        return (Field) entry;
    }

    // Method definitions are "owner\bname\b" followed by parameter types and the return type,
    // each a base-36 key terminated by '\b'.
    private static Method resolveMethod(long encoded) {
        // The definition is owner, name, then one key per parameter and a final key for the return
        // type, each ended by a separator.
        int index = decodeIndex(encoded);
        Object entry = valueCache[index];
        if (entry instanceof String) {
            String definition = stringTable[index];
            int cursor = 0;
            int separator = definition.indexOf('\b', cursor);
            Class container = resolveClass(Long.parseLong(definition.substring(cursor, separator), 36));
            cursor = separator + 1;
            separator = definition.indexOf('\b', cursor);
            String methodName = definition.substring(cursor, separator);
            // This loop counts the separators after the name, so params ends up as parameters plus
            // one; for "A\bm\bB\bC\bD\b" the three keys B, C and D give params = 3.
            int params = -1;
            int next = separator;
            do {
                params += 1;
                next += 1;
            } while ((next = definition.indexOf('\b', next)) > -1);
            // One less than params, because the last key is the return type; in the example above
            // that gives two parameter slots.
            Class[] parameterTypes = new Class[params - 1];
            Class resultType = null;
            cursor = separator + 1;
            // Every key is resolved into resultType, but only the first params - 1 are also kept
            // as parameters, so the last value left in resultType is the return type.
            for (int m = 0; m < params; m++) {
                separator = definition.indexOf('\b', cursor);
                resultType = resolveClass(Long.parseLong(definition.substring(cursor, separator), 36));
                if (m < parameterTypes.length) {
                    parameterTypes[m] = resultType;
                }
                cursor = separator + 1;
            }
            Class ownerClass = container;
            // The first pass looks only at methods declared on each class in the superclass chain,
            // so an inherited class method is found before any interface method.
            for (;;) {
                Method method = findDeclaredMethod(ownerClass, methodName, resultType, params - 1, parameterTypes);
                if (method != null) {
                    valueCache[index] = method;
                    return method;
                }
                // The same stop rule and null-superclass fallback as in resolveField keep this
                // walk from going past java.lang.Object.
                if (ownerClass.getName().equals("java.lang.Object")) {
                    break;
                }
                ownerClass = ownerClass.getSuperclass();
                if (ownerClass == null) {
                    ownerClass = resolveClass(216356100240669L);
                }
            }
            // The second pass walks the chain again, this time searching each level's interfaces
            // depth first for a default or abstract match.
            Class containerClass = container;
            for (;;) {
                Class[] interfaces = containerClass.getInterfaces();
                if (interfaces != null) {
                    for (int p = 0; p < interfaces.length; p ++) {
                        Method method = findMethodRecursive(interfaces[p], methodName, resultType, params - 1, parameterTypes);
                        if (method != null) {
                            valueCache[index] = method;
                            return method;
                        }
                    }
                }
                if (containerClass.getName().equals("java.lang.Object")) {
                    break;
                }
                containerClass = containerClass.getSuperclass();
                if (containerClass == null) {
                    containerClass = resolveClass(216356100240669L);
                }
            }

            // The message lists the owner, return type, name and parameter types in order,
            // separated by commas.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(container.getName()).append(' ').append(resultType.getName()).append(' ').append(methodName).append('(');
            for (int b = 0; b < params - 1; b ++) {
                buf.append(parameterTypes[b].getName());
                if (b + 1 < params - 1) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) entry;
    }

    /**
     * Looks only at fields declared directly on cls, never inherited ones; the caller does the
     * walk up the hierarchy.
     */
    private static Field findDeclaredField(Class cls, String name, Class ftype) {
        Field[] fields = cls.getDeclaredFields();
        Field found = null;
        int f;
        for (f = 0; f < fields.length; f ++) {
            found = fields[f];
            // Type identity is compared with ==, which works because Class objects are unique per
            // loader and name.
            if (found.getName().equals(name) && found.getType() == ftype) {
                return found;
            }
        }
        return null;
    }

    /**
     * Checks cls first, then each superinterface depth first, in the order getInterfaces returns
     * them; the first hit wins.
     */
    private static Field findFieldRecursive(Class cls, String name, Class ftype) {
        Field field = findDeclaredField(cls, name, ftype);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int p = 0; p < interfaces.length; p ++) {
                field = findFieldRecursive(interfaces[p], name, ftype);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Like findDeclaredField, but a match also needs the same return type and the same parameter
     * types, in order.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class resultType, int pcount, Class[] parameterTypes) {
        Method[] methods = cls.getDeclaredMethods();
        Method found = null;
        int f;
        for (f = 0; f < methods.length; f ++) {
            found = methods[f];
            if (found.getName().equals(name) && found.getReturnType() == resultType) {
                Class[] ptypes = found.getParameterTypes();
                // The count is checked before the loop, so parameterTypes is never read past
                // pcount.
                if (ptypes.length == pcount) {
                    boolean match = true;
                    for (int p = 0; p < pcount; p ++) {
                        if (ptypes[p] != parameterTypes[p]) {
                            match =false;
                            break;
                        }
                    }
                    if (match) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * This mirrors findFieldRecursive for methods, searching cls and then its superinterfaces
     * depth first.
     */
    private static Method findMethodRecursive(Class cls, String name, Class resultType, int pcount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(cls, name, resultType, pcount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int p = 0; p < interfaces.length; p ++) {
                method = findMethodRecursive(interfaces[p], name, resultType, pcount, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Slot 1 starts resolved, with both its text and the int class set, so decodeIndex and
     * resolveClass return it without decoding or loading anything.
     */
    private static void initTables() {
        // The other slots start as String entries, which decodeIndex treats as text still waiting
        // to be decoded.
        valueCache[0] = "";
        valueCache[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        valueCache[2] = "";
        valueCache[3] = "";
        valueCache[4] = "";
    }

    /**
     * Generics let any Throwable, checked ones included, leave a method that declares none; the
     * erased cast does nothing at run time.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Links cell 0 on first use and then calls its target; the index argument is passed through to
     * the target along with the key.
     */
    private static String decodeString0(int index, long key) {
        // A non-null cell means an earlier call, possibly on another thread, already linked this
        // site or failed to, so that result is reused.
        LinkageCell linker = LinkageCell.cells.get(0);
        if (linker == null) {
            try {
                // The bootstrap is called with a lookup on this class, a name and the
                // (int,long)String type, and must return a CallSite of exactly that type.
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(0, site, null);
            } catch (LinkageError le) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of trying to link again.
                linker = LinkageCell.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the call shape to match the target exactly, so the cast to String
            // and the int and long arguments must stay as written.
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            // Whatever the target throws is passed on unchanged, checked exceptions included.
            throw LinkageCell.pass(t);
        }
    }

    /**
     * The handle lives in cell 1 and is shared by all fifteen decodeString helpers, so it is
     * looked up only once.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                // The lookup is made against this class for a static method of type
                // (Lookup,String,MethodType)CallSite.
                MethodHandle boot = MethodHandles.lookup().findStatic(LazyMemberRef.class,
                        "",
                        bootstrapType0());
                linked = LinkageCell.keep(1, boot, null);
            } catch (ReflectiveOperationException roe) {
                // Reflective failures are turned into the matching LinkageError first, because a
                // cell can only hold a LinkageError.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(roe));
            } catch (LinkageError le) {
                linked = LinkageCell.keep(1, null, le);
            }
        }
        // If a failure was stored, get() throws it here, so the caller's own LinkageError handler
        // records it in that caller's cell.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] params = new Class<?>[] {
            MethodHandles.Lookup.class, String.class,
            MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * This is the exact type each decodeString site must have, which LinkageCell.site checks
     * against the linked target.
     */
    private static MethodType decodeType() {
        Class<?>[] params = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    /**
     * This works the same way as decodeString0 but uses cell 2; cells 2 through 15 belong to
     * decodeString1 through decodeString14, one each.
     */
    private static String decodeString1(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(2);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(2, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString2(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(3);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(3, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(3, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString3(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(4);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(4, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(4, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString4(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(5);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(5, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(5, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString5(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(6);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(6, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(6, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString6(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(7);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(7, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(7, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString7(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(8);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(8, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(8, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString8(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(9);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(9, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(9, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Cell 10 holds this site, which supplies the text whose occurrences in the signature
     * describe() swaps for the label.
     */
    private static String decodeString9(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(10);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(10, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(10, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString10(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(11);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(11, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(11, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString11(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(12);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(12, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(12, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString12(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(13);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(13, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(13, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString13(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(14);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(14, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(14, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Cell 15 is the last string cell; cell 16 is kept for bootstrapHandle1.
     */
    private static String decodeString14(int index, long key) {
        LinkageCell linker = LinkageCell.cells.get(15);
        if (linker == null) {
            try {
                Object site = LinkageCell.site(
                        bootstrapHandle0(), MethodHandles.lookup(), "",
                        decodeType());
                linker = LinkageCell.keep(15, site, null);
            } catch (LinkageError le) {
                linker = LinkageCell.keep(15, null, le);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    // Resolves the real target on first call, relinks the call site to it and invokes it.
    private static Object runBootstrap(MethodHandles.Lookup caller,
            MutableCallSite site,
            String method,
            MethodType type, Object[] args) {
        // The last element of args must be the boxed long key; any other type there throws
        // ClassCastException, which is rethrown as is.
        try {
            MethodHandle handle = resolveHandle(caller, site, method, type,
                    (Long) args[args.length - 1]);
            // Retargeting comes before the call, so later calls through this site go straight to
            // the resolved handle and skip this bootstrap step.
            site.setTarget(
                    MethodHandles.explicitCastArguments(handle, type));
            // The first call itself still has to produce a result, so the handle is spread over
            // the collected args, key included, which the handle drops.
            return handle.asSpreader(Object[].class, args.length)
                    .invoke(args);
        } catch (Throwable t) {
            // rethrow passes on whatever the resolved target threw, unchanged.
            throw rethrow(t);
        }
    }

    /**
     * Returns a site whose first target collects every call argument into an Object[] and hands
     * it, together with the bound caller, site, name and type, to the handle from
     * bootstrapHandle1.
     */
    private static CallSite createCallSite(MethodHandles.Lookup caller,
            String method,
            MethodType type) {
        String marker = "";
        MutableCallSite site = new MutableCallSite(type);
        try {
            // The first four bootstrap parameters are bound here, so only the collected argument
            // array varies from call to call.
            MethodHandle target = MethodHandles.insertArguments(
                    bootstrapHandle1().asCollector(Object[].class,
                            type.parameterCount()),
                    0, caller, site, method, type);
            // explicitCastArguments changes the Object return and the collector's shape to the
            // site's declared type, which setTarget requires.
            site.setTarget(
                    MethodHandles.explicitCastArguments(target, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(marker + " : " + method + " : " + type.toString(), e);
        }
    }

    /**
     * Cached in cell 16; the looked-up method has runBootstrap's parameter list and return type,
     * given by bootstrapType1.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                MethodHandle boot = MethodHandles.lookup().findStatic(LazyMemberRef.class,
                        "",
                        bootstrapType1());
                linked = LinkageCell.keep(16, boot, null);
            } catch (ReflectiveOperationException roe) {
                linked = LinkageCell.keep(16, null, LinkageCell.failure(roe));
            } catch (LinkageError le) {
                linked = LinkageCell.keep(16, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] params = new Class<?>[] {
            MethodHandles.Lookup.class, MutableCallSite.class,
            String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, params);
    }

    // The first character of the operation picks the access kind: S/P/ø/ì are field
    // getter/setter/static getter/static setter, R/I are virtual/static calls, anything else a special call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
            MutableCallSite mcs,
            String operation,
            MethodType type, long handleRef) {
        Method method = null;
        Field field = null;
        MethodHandle retVal;
        // Only the first character of the operation is used; an empty operation throws
        // StringIndexOutOfBoundsException before the try.
        char opType = operation.charAt(0);
        try {
            switch (opType) {
                // These four characters resolve the key as a field definition, and every other
                // character resolves it as a method definition.
                case 'S': case 'P': case '\u00f8': case '\u00ec': {
                    field = resolveField(handleRef);
                    Class owner = field.getDeclaringClass();
                    String name = field.getName();
                    Class fieldType = field.getType();
                    // Instance getters and setters take the receiver as their first argument; the
                    // static forms take none.
                    switch (opType) {
                        case 'S':
                            retVal = lookup.findGetter(owner, name, fieldType);
                            break;
                        case 'P':
                            retVal = lookup.findSetter(owner, name, fieldType);
                            break;
                        case '\u00f8':
                            retVal = lookup.findStaticGetter(owner, name, fieldType);
                            break;
                        default:
                            retVal = lookup.findStaticSetter(owner, name, fieldType);
                    }
                    break;
                }
                default: {
                    // Name, return type and parameter types come from the resolved Method, so the
                    // lookup finds that exact method on its declaring class.
                    method = resolveMethod(handleRef);
                    Class owner = method.getDeclaringClass();
                    String name = method.getName();
                    Class rtype = method.getReturnType();
                    Class[] ptypes = method.getParameterTypes();
                    // The receiver is not part of this type; findVirtual and findSpecial add it as
                    // the first parameter themselves.
                    MethodType mt = MethodType.methodType(rtype, ptypes);
                    switch (opType) {
                        case 'R':
                            retVal = lookup.findVirtual(owner, name, mt);
                            break;
                        case 'I':
                            retVal = lookup.findStatic(owner, name, mt);
                            break;
                        default:
                            // findSpecial binds to that exact implementation with no virtual
                            // dispatch, and needs the lookup class to be allowed that access.
                            retVal = lookup.findSpecial(owner, name, mt, lookup.lookupClass());
                    }
                }
            }
            // The trailing long argument is the lookup key and is not passed to the target.
            retVal = MethodHandles.dropArguments(retVal, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Both resolution failures and lookup failures end here, in a message naming the field
            // or method if one was resolved, or " null " otherwise.
            StringBuilder buf = new StringBuilder();
            buf.append(e.getClass().getName()).append(" : ").append(field!=null ? (field.toString()) : (method!=null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(buf.toString());
        }
        return retVal;
    }

    // Caches a linked value or the linkage error per slot, first writer wins.
    private static final class LinkageCell {

        /**
         * Seventeen slots: 0 and 2 to 15 for the string sites, 1 for the first bootstrap handle,
         * 16 for the second.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(17);
        /**
         * Holds the linked object, a CallSite or MethodHandle, or null when error is set.
         */
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill the slot; returning the stored cell
         * instead of the new one makes every thread that loses the race use the winner's result.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so callers never see a null value from a
         * failed link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * A cause that is already a LinkageError is reused as is; otherwise the exception kind
         * picks the error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
         * IncompatibleClassChangeError for all else.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                error = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(roe.getMessage());
            }
            // The cause is set to the exception's own cause if it has one, or else to the
            // exception itself.
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        /**
         * This is the same generic-cast throw as rethrow, giving callers a throw expression that
         * ends the catch block.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }

        /**
         * args must be lookup, name and expected type in that order, because index 2 is compared
         * with the target type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object csi = bootstrap.invokeWithArguments(args);
                if (!(csi instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target whose type is not exactly the expected type is refused with
                // WrongMethodTypeException, which is then wrapped as BootstrapMethodError.
                if (!((CallSite) csi).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return csi;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through unchanged, while every other failure, including the two
                // thrown above, is wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Calls the bootstrap with args and converts its result to the class at index 2 through an
         * identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters and a Lookup first; anything
                // else is refused before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }

}
