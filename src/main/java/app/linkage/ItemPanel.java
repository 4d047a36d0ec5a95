/*
 * Keeps an editable list of ModuleSetting entries and shows each entry as a row in a container
 * supplied through setContainer. create builds the Frame2, ItemPanel and ControlPanel and seeds
 * the list; after that, addItem and removeItem change the list and the rows together, and the JSON
 * methods save the list or rebuild it. A static linking layer runs beside this: bootstrap installs
 * call sites that, on their first call, decode a table entry with decodeEntry. They then resolve
 * the class, field or method it names and cache the result in cache, names or LinkCell.cells.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Insets;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The list returned by computeValue is the items field itself, so every item method edits that
 * live list rather than a copy.
 */
public class ItemPanel extends ListProperty<ModuleSetting> {
    public static final Color GREEN = new Color(0, 170, 0);
    public static final Color GRAY = new Color(170, 170, 170);
    public static final Color RED = new Color(170, 0, 0);
    private final Color color;
    /**
     * Rows for the items are added to and taken from this container, so it must be set before
     * addItem or removeItem runs.
     */
    protected Container container;
    private List<ModuleSetting> items = new ArrayList<>();
    /**
     * A value of -1 marks the list as unlimited; create passes -1 when no maximum is given.
     */
    private int limit;

    /**
     * Private, so instances come only from the create methods, which also wire the frame and
     * control panel.
     */
    private ItemPanel(Object module, String name, Color color, int limit, Frame2 frame) {
        super(module, name, frame);
        this.color = color;
        this.limit = limit;
    }

    /**
     * Only enabled items count, and names match ignoring case. It returns true on the first
     * enabled match and false if enabled items exist but none match. If no item is enabled,
     * including an empty list, it returns true; for example, two disabled items give true for any
     * name.
     */
    public boolean containsName(String name) {
        boolean all = true;
        for (ModuleSetting e : items) {
            if (e.isEnabled()) {
                if (e.getName().toLowerCase().equals(name.toLowerCase())) {
                    return true;
                }
                all = false;
            }
        }
        return all;
    }

    public void removeItem(ModuleSetting item) {
        try {
            // Any exception from the list's remove is ignored, so the matching row is still taken
            // out of the view below.
            computeValue().remove(item);
        } catch (Exception e) {
        }

        GuiElement found = null;
        // Only Row children of the container content are scanned, and inside them only Binding2
        // elements carry a setting to compare.
        for (GuiElement g : container.getContent().getItems()) {
            if (!(g instanceof Row)) {
                continue;
            }
            for (GuiElement b : g.getItems()) {
                if (!(b instanceof Binding2)) {
                    continue;
                }
                Binding2 binding = (Binding2) b;
                // A row matches if its setting equals the item or has the same name ignoring case,
                // so a different object with an equal name also removes a row.
                if (binding.getSetting().equals(item) ||
                        binding.getSetting().getName().equalsIgnoreCase(item.getName())) {
                    found = g;
                    // This break leaves only the inner loop, so later rows keep being checked and
                    // the last matching row is the one removed; at most one row goes per call.
                    break;
                }
            }
        }


        if (found != null) {
            container.getContent().remove(found);
        }
    }

    /**
     * Entry 1 is stored already resolved as a Class, with its names slot filled, so decodeEntry
     * returns at once for it and resolveClass hands back the cached class without a lookup.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Runs on the first call through a call site built by bootstrap. Its parameters match
     * bootstrapType, and args holds the call's real arguments followed by a long that encodes the
     * table entry.
     */
    private static Object linkCall(MethodHandles.Lookup caller, MutableCallSite site, String opname,
                                   MethodType MT, Object[] args) {
        try {
            // the last argument carries the encoded call info
            MethodHandle mh = resolveHandle(caller, site, opname, MT,
                    ((Long) args[args.length - 1]).longValue());
            // Retargeting the site makes later calls go straight to the resolved handle, so this
            // resolution runs once per site.
            site.setTarget(MethodHandles.explicitCastArguments(mh, MT));
            // The first call is served here by spreading the collected array back into separate
            // arguments for the new handle.
            return mh
                    .asSpreader(Object[].class, args.length)
                    .invoke(args);
        } catch (Throwable perr) {
            throw rethrow(perr);
        }
    }

    /**
     * Erasure of T lets a checked Throwable leave without a throws clause; the declared
     * RuntimeException return lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Encoded entries; each one is replaced by the resolved class, method or field once looked up.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Decoded entry strings, null until the entry has been decoded.
     */
    private static final String[] names = new String[5];

    static {
        // This block comes after the cache and names initializers in the source, so both arrays
        // exist when initTables writes into them.
        initTables();
    }


    /**
     * Turns the entry index in callinfo into a decoded string in names and returns that index.
     * Once names holds the string, or cache holds a resolved object, later calls do no work.
     */
    private static int decodeEntry(long callinfo) {

        // The top 18 bits of callinfo give the table index.
        int siteIx = (int) (callinfo >>> 46);
        if (names[siteIx] != null) {
            return siteIx;
        }
        Object info = cache[siteIx];
        if (!(info instanceof String)) {
            return siteIx; // already resolved
        }
        String s = (String) info;
        // Bits 42 to 47 give a six-bit selector from 0 to 63. The switch maps it to a base value,
        // and selector 63 falls to the default branch.
        int offsetIx = (int) (callinfo >>> 42 & 0x3f);
        int base = 0;
        switch (offsetIx) {
            case 0:
                base = 46;
                break;
            case 1:
                base = 33;
                break;
            case 2:
                base = 10;
                break;
            case 3:
                base = 11;
                break;
            case 4:
                base = 38;
                break;
            case 5:
                base = 4;
                break;
            case 6:
                base = 50;
                break;
            case 7:
                base = 9;
                break;
            case 8:
                base = 41;
                break;
            case 9:
                base = 14;
                break;
            case 10:
                base = 0;
                break;
            case 11:
                base = 13;
                break;
            case 12:
                base = 17;
                break;
            case 13:
                base = 12;
                break;
            case 14:
                base = 6;
                break;
            case 15:
                base = 21;
                break;
            case 16:
                base = 23;
                break;
            case 17:
                base = 27;
                break;
            case 18:
                base = 32;
                break;
            case 19:
                base = 22;
                break;
            case 20:
                base = 2;
                break;
            case 21:
                base = 30;
                break;
            case 22:
                base = 60;
                break;
            case 23:
                base = 15;
                break;
            case 24:
                base = 5;
                break;
            case 25:
                base = 40;
                break;
            case 26:
                base = 24;
                break;
            case 27:
                base = 44;
                break;
            case 28:
                base = 52;
                break;
            case 29:
                base = 1;
                break;
            case 30:
                base = 45;
                break;
            case 31:
                base = 29;
                break;
            case 32:
                base = 34;
                break;
            case 33:
                base = 36;
                break;
            case 34:
                base = 62;
                break;
            case 35:
                base = 31;
                break;
            case 36:
                base = 3;
                break;
            case 37:
                base = 47;
                break;
            case 38:
                base = 19;
                break;
            case 39:
                base = 8;
                break;
            case 40:
                base = 61;
                break;
            case 41:
                base = 37;
                break;
            case 42:
                base = 42;
                break;
            case 43:
                base = 55;
                break;
            case 44:
                base = 7;
                break;
            case 45:
                base = 57;
                break;
            case 46:
                base = 56;
                break;
            case 47:
                base = 59;
                break;
            case 48:
                base = 26;
                break;
            case 49:
                base = 53;
                break;
            case 50:
                base = 18;
                break;
            case 51:
                base = 51;
                break;
            case 52:
                base = 25;
                break;
            case 53:
                base = 16;
                break;
            case 54:
                base = 20;
                break;
            case 55:
                base = 58;
                break;
            case 56:
                base = 48;
                break;
            case 57:
                base = 39;
                break;
            case 58:
                base = 49;
                break;
            case 59:
                base = 28;
                break;
            case 60:
                base = 63;
                break;
            case 61:
                base = 35;
                break;
            case 62:
                base = 43;
                break;
            default:
                base = 54;
                break;
        }

        // Six 7-bit fields sit below the selector, at shifts 35, 28, 21, 14, 7 and 0. Each has
        // base subtracted modulo 128. For example, a field of 5 with base 46 gives 5 - 46 = -41,
        // and adding 128 gives 87.
        int[] ia = new int[6];
        for (int ix = 0; ix < 6; ix++) {
            int xx = ((int) (callinfo >>> (42 - 7 * (ix + 1))) & 127) - base;
            if (xx < 0) {
                xx += 128;
            }
            ia[ix] = xx;
        }

        // Decoding the string
        char[] ca = s.toCharArray();
        // The key repeats as often as needed to cover the string.
        for (int ix = 0; ix < ca.length; ix++) {
            // Key i % 6 is used, so the six keys repeat across the string.
            int key = ia[ix % ia.length];
            if (key == 0) {
                // A zero key ends decoding at that position, and the remaining characters are left
                // as they stand.
                break;
            }
            ca[ix] ^= key;
        }
        // Storing the result in names makes the early return above apply to every later lookup of
        // this entry.
        names[siteIx] = new String(ca);
        return siteIx;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Without a maximum the limit is -1, so ControlPanel gets false for its maxed flag.
     */
    public static ItemPanel create(Object module, String name,
                                   String label, Color color, ModuleSetting... items) {
        return create(module, name, label, color, -1, Arrays.asList(items));
    }

    public static ItemPanel create(Object module, String name,
                                   String label, Color color, List<ModuleSetting> items) {
        return create(module, name, label, color, -1, items);
    }

    public static ItemPanel create(Object module, String name, String label, Color nameColor,
                                   int max, List<ModuleSetting> items) {

        // The label titles the frame, and the frame is created before the panel because the
        // ItemPanel constructor takes it.
        Frame2 frame2 = new Frame2(label);
        frame2.setSpacing(10.0);

        ItemPanel itemPanel =
                new ItemPanel(module, name, nameColor, max, frame2);

        // setDefaults gets the given list before the panel's own list is filled, and the panel's
        // list stays a separate ArrayList, so later edits do not touch the caller's list.
        itemPanel.setDefaults(items);

        frame2.setProperty(itemPanel);

        // Any max other than -1 sets the maxed flag, so a max of 0 still counts as limited.
        attach(frame2, itemPanel, max != -1);

        // The items are copied into the list directly, so no rows are created for them here.
        itemPanel.items.addAll(items);

        return itemPanel;
    }

    private static void attach(Frame2 panel, ItemPanel itemPanel, boolean maxed) {
        panel.addControl(new ControlPanel(itemPanel, itemPanel.getLimit(), maxed));
    }

    /**
     * The item goes into the list before its row is built. With an unlimited panel (limit -1), the
     * item's value is also set to -1 first.
     */
    public ModuleSetting addItem(ModuleSetting item) {
        computeValue().add(item);
        if (limit == -1) {
            item.setValue(-1);
        }
        // Each row is 95 wide with a 1 by 1 border and a 5-pixel left inset; the Binding2 receives
        // the row, item and panel, and no reference to it is kept here.
        Row row = new Row(false);
        row.setWidth(95.0);
        row.setBorder(new Border(1.0, 1.0, 2, 2, new Insets(0, 5, 0, 0)));
        new Binding2(row, item, this);
        container.add(row);
        return item;
    }

    public boolean matches(ReflectiveWrapper stack) {
        return matches(stack, false);
    }

    /**
     * With ignoreNothing set, an empty items list gives false at once. Otherwise the result is
     * true as soon as any item in the list reports isActiveFor the given stack.
     */
    public boolean matches(ReflectiveWrapper stack, boolean ignoreNothing) {
        if (ignoreNothing && items.isEmpty()) {
            return false;
        }

        for (ModuleSetting e : computeValue()) {
            if (e.isActiveFor(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves a field from the decoded entry and caches the Field in place of the string. The
     * entry holds the owner class id, the field name and the type id, separated by char 8.
     */
    private static Field resolveField(long callinfo) {
        int siteIx = decodeEntry(callinfo);

        Object info = cache[siteIx];

        if (info instanceof String) {
            // first time: resolve from the decoded entry names[siteIx]
            String s = names[siteIx];
            int p1 = s.indexOf(8);
            // The id is read in base 36 (for example "1z" is 1*36+35 = 71) and is itself passed to
            // resolveClass as an encoded entry.
            Class owner = resolveClass(Long.parseLong(s.substring(0, p1), 36));
            int p2 = s.indexOf(8, ++p1);
            String name = s.substring(p1, p2);
            Class type = resolveClass(Long.parseLong(s.substring(++p2), 36));
            Field field = null;
            // The walk starts at the owner and checks its declared fields, then all interfaces
            // reachable from it, before moving up to the superclass.
            for (Class nextOwner = owner; ; ) {
                // Seek field :
                field = findDeclaredField(nextOwner, name, type);
                if (field != null) {
                    cache[siteIx] = field;
                    return field;
                }
                // PHASE 2: Now interfaces :
                Class[] interfaces = nextOwner.getInterfaces();
                if (interfaces != null) {
                    for (int a = 0; a < interfaces.length; a++) {
                        field = findFieldInHierarchy(interfaces[a], name, type);
                        if (field != null) {
                            cache[siteIx] = field;
                            return field;
                        }
                    }
                }
                // The walk stops after java.lang.Object has been checked, so a field that is not
                // found ends in the exception below rather than looping.
                if (nextOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                // When getSuperclass returns null, as it does for an interface, a fixed encoded
                // class is resolved so the walk can go on.
                if ((nextOwner = nextOwner.getSuperclass()) == null) {
                    nextOwner = resolveClass(253469710148462L);
                }
            }

            // The message names the owner, type and field name, so it identifies which entry
            // failed.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ");
            sb.append(owner.getName());
            sb.append(' ');
            sb.append(type.getName());
            sb.append(' ');
            sb.append(name);
            throw new RuntimeException(sb.toString());
        } else { // taken from cache
            return (Field) info;
        }
    }

    /**
     * Checks the class, then recurses into each interface depth-first in declaration order, and
     * returns the first hit or null.
     */
    private static Field findFieldInHierarchy(Class clazz, String name, Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int a = 0; a < interfaces.length; a++) {
                field = findFieldInHierarchy(interfaces[a], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Matches the name and the exact type by identity, so a field whose type is a subclass or
     * superclass of type does not match.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                if (field.getType() == type) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a method from the decoded entry and caches the Method in its slot. The entry holds
     * the owner id, the method name, then one id per parameter and a final id for the return type,
     * each ending in char 8.
     */
    private static Method resolveMethod(long callinfo) {
        int siteIx = decodeEntry(callinfo);

        Object info = cache[siteIx];

        if (info instanceof String) { // first time: resolve from the decoded entry names[siteIx]
            String s = names[siteIx];
            int p1 = s.indexOf(8);
            Class owner = resolveClass(Long.parseLong(s.substring(0, p1), 36));
            p1++;
            int p2 = s.indexOf(8, p1);
            String methodName = s.substring(p1, p2);
            Class returnType = null;
            int count = -1;
            int scan = p2;
            // Counts the separators after the name. With "A␈B␈R␈" after it, the loop stops with
            // count 3: two parameter types plus the return type.
            do {
                count++;
                ++scan;
            } while ((scan = s.indexOf(8, scan)) > -1);
            // The parameter array has one slot fewer than count because the last id is the return
            // type.
            Class[] args = new Class[count - 1];
            p1 = p2 + 1;
            Method method = null;
            for (int c = 0; c < count; c++) { // the last entry is the return type
                p2 = s.indexOf(8, p1);
                // Every id passes through returnType, and only the first count - 1 are kept as
                // parameters, so after the loop returnType holds the last id's class.
                returnType = resolveClass(Long.parseLong(s.substring(p1, p2), 36));
                if (c < args.length) {
                    args[c] = returnType;
                }
                p1 = p2 + 1;
            }

            // PHASE 1: declared methods along the superclass chain
            Class nextOwner = owner;
            while (true) {
                method = findDeclaredMethod(nextOwner, methodName, returnType, count - 1, args);
                if (method != null) {
                    cache[siteIx] = method;
                    return method;
                }
                if (nextOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((nextOwner = nextOwner.getSuperclass()) == null) {
                    nextOwner = resolveClass(253469710148462L);
                }
            }

            // PHASE 2: Now interfaces :
            nextOwner = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = nextOwner.getInterfaces()) != null) {
                    for (int a = 0; a < interfaces.length; a++) {
                        method = findMethodInHierarchy(interfaces[a],
                                methodName, returnType, count - 1, args);
                        if (method != null) {
                            cache[siteIx] = method;
                            return method;
                        }
                    }
                }
                if (nextOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((nextOwner = nextOwner.getSuperclass()) == null) {
                    nextOwner = resolveClass(253469710148462L);
                }
            }

            // The message spells out the expected signature, for example "Owner R name(A, B)",
            // comma-separated.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(owner.getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(methodName);
            sb.append('(');
            int p = 0;
            while (p < args.length) {
                sb.append(args[p].getName());
                if (++p < args.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else { // taken from cache
            return (Method) info;
        }
    }

    /**
     * Same depth-first search as findFieldInHierarchy, but for methods, using the signature rules
     * of findDeclaredMethod.
     */
    private static Method findMethodInHierarchy(Class clazz, String name, Class returnType, int count, Class[] args) {
        Method method = findDeclaredMethod(clazz, name, returnType, count, args);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int a = 0; a < interfaces.length; a++) {
                method = findMethodInHierarchy(interfaces[a],
                        name, returnType, count, args);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A method matches only with the same name, the exact return type and exactly count parameters
     * that are identical in order; the labeled continue skips to the next method at the first
     * differing parameter.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] args) {
        Methods:
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                if (method.getReturnType() == returnType) {
                    Class[] methodArgs = method.getParameterTypes();
                    if (methodArgs.length == count) {
                        for (int c = 0; c < count; c++) {
                            if (methodArgs[c] != args[c]) {
                                continue Methods;
                            }
                        }
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Loads the class named by the decoded entry through Class.forName and caches it. Any failure
     * becomes a RuntimeException carrying only the original exception's text.
     */
    private static Class resolveClass(long callinfo) {
        Object info = null;
        int siteIx = decodeEntry(callinfo);

        info = cache[siteIx];
        try {
            if (info instanceof String) {
                Class clazz = Class.forName(names[siteIx]);
                cache[siteIx] = clazz;
                return clazz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) info;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Finds the static handle with bootstrapType once and keeps it in cell 0. Lookup failures are
     * kept as LinkageErrors, so every later call throws the same error instead of looking up
     * again.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, MethodHandles.lookup().findStatic(ItemPanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkCell.keep(0, null, LinkCell.failure(error));
            } catch (LinkageError failed) {
                cell = LinkCell.keep(0, null, failed);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Object (Lookup, MutableCallSite, String, MethodType, Object[]), the same shape as linkCall.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Same caching pattern in cell 2, for a handle that produces a CallSite from a lookup, name
     * and type.
     */
    private static MethodHandle siteBootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(ItemPanel.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkCell.keep(2, null, LinkCell.failure(error));
            } catch (LinkageError failed) {
                cell = LinkCell.keep(2, null, failed);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the parameter list of an invokedynamic
     * bootstrap method.
     */
    private static MethodType siteBootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Builds a call site of type (int, long) to String through the cell 2 handle, keeps it in cell
     * 1, and calls its current target with index and info.
     */
    private static String decodeText0(int index, long info) {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failed) {
                cell = LinkCell.keep(1, null, failed);
            }
        }
        try {
            // invokeExact needs the call's types to match exactly, so the (String) cast and the
            // int and long arguments are required, and a different type fails with
            // WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, info);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    private static MethodType stringType() {
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same as decodeText0 but with its own call site in cell 3.
     */
    private static String decodeText1(int index, long info) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failed) {
                cell = LinkCell.keep(3, null, failed);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, info);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Same as decodeText0 but with its own call site in cell 4.
     */
    private static String decodeText2(int index, long info) {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failed) {
                cell = LinkCell.keep(4, null, failed);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, info);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Same as decodeText0 but with its own call site in cell 5.
     */
    private static String decodeText3(int index, long info) {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkCell.keep(5, LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failed) {
                cell = LinkCell.keep(5, null, failed);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, info);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /*
     * Looks up the field or method handle for the opcode in opname.
     */

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callsite,
                                              String opname, MethodType MT, long callinfo) {
        // The first character of opname picks the kind of access: four values use the resolved
        // field for instance or static getters and setters, and every other value uses the
        // resolved method with findVirtual, findStatic or findSpecial.
        MethodHandle mh;
        Field field = null;
        Method method = null;
        try {
            switch (opname.charAt(0)) {
                case 122:
                case 244:
                case 227:
                case 234:

                    field = resolveField(callinfo);
                    Class fc = field.getDeclaringClass();
                    String name = field.getName();
                    Class type = field.getType();
                    switch (opname.charAt(0)) {
                        case 122:
                            mh = caller.findGetter(fc, name, type);
                            break;
                        case 244:
                            mh = caller.findSetter(fc, name, type);
                            break;
                        case 227:
                            mh = caller.findStaticGetter(fc, name, type);
                            break;
                        default:
                            mh = caller.findStaticSetter(fc, name, type);
                            break;
                    }
                    break;

                default:
                    method = resolveMethod(callinfo);
                    Class clazz = method.getDeclaringClass();
                    String mth = method.getName();
                    MethodType MTRef = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                    switch (opname.charAt(0)) {
                        case 193:
                            mh = caller.findVirtual(clazz, mth, MTRef);
                            break;
                        case 196:
                            mh = caller.findStatic(clazz, mth, MTRef);
                            break;
                        default:
                            // findSpecial uses the caller's own class as the special caller, so
                            // the handle calls the resolved method without virtual dispatch.
                            mh = caller.findSpecial(clazz, mth, MTRef, caller.lookupClass());
                            break;
                    }
            }
            // The trailing long that carries callinfo is dropped, so the resolved handle takes the
            // site's full argument list and ignores that last value.
            return MethodHandles.dropArguments(mh, MT.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // Any lookup failure is rethrown with the field or method that was resolved, or " null
            // " if resolution itself failed.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Returns a site whose first target collects all call arguments into an array and passes them,
     * after caller, the site, opname and MT, to the cached bootstrap handle; that target later
     * replaces itself.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String opname, MethodType MT) {
        MutableCallSite callsite = new MutableCallSite(MT); // the call-site
        try {
            MethodHandle bootstrap = MethodHandles.insertArguments(bootstrapHandle().
                    asCollector(Object[].class, MT.parameterCount()),
                    0, caller, callsite, opname, MT);
            // explicitCastArguments adapts the collector's Object-typed signature to MT so the
            // site accepts the call's real types.
            callsite.setTarget(MethodHandles.explicitCastArguments(bootstrap, MT));
            return callsite;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + opname + " : " + MT.toString(), ex);
        }
    }

    /**
     * Creates the setting from name and code and adds it through addItem, so it also gets a row.
     */
    @Override
    public ModuleSetting createItem(String name, int code) {
        return addItem(new ModuleSetting(name, code));
    }

    /**
     * Returns the first item whose name matches ignoring case, or null if none does.
     */
    public ModuleSetting findItem(String name) {
        for (ModuleSetting value : items) {
            if (value.getName().toLowerCase().equals(name.toLowerCase())) {
                return value;
            }
        }
        return null;
    }

    /**
     * Text input is ignored; the list changes only through the item methods.
     */
    @Override
    public void applyText(String text) {
    }

    @Override
    public void setContainer(Container container) {
        this.container = container;
    }

    /**
     * Adds to the parent's JSON an array holding each item's own JSON, in list order.
     */
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        JsonArray array = new JsonArray();
        for (ModuleSetting item : computeValue()) {
            array.add(item.toJson());
        }
        json.add(decodeText3(294, 305604146592488L), array);
        return json;
    }

    @Override
    public boolean loadFromJson(JsonObject json) {
        // Only an object whose name entry equals this panel's name, ignoring case, is loaded here;
        // any other is passed to the parent.
        if (json.get(decodeText0(291, 305604146592488L)).getAsString().equalsIgnoreCase(getName())) {
            JsonElement entriesElement = json.get(decodeText1(292, 305604146592488L));
            if (entriesElement.isJsonArray()) {
                JsonArray entries = json.get(decodeText2(293, 305604146592488L)).getAsJsonArray();
                // The list is copied before the loop because removeItem changes the live list, and
                // changing it while looping over it directly would throw
                // ConcurrentModificationException.
                ArrayList<ModuleSetting> clone = new ArrayList<>(computeValue());
                for (ModuleSetting item : clone) {
                    removeItem(item);
                }

                for (JsonElement entry : entries) {
                    try {
                        // Each entry starts as an empty setting with code -1 and is filled by
                        // readJson. An entry that fails is skipped and the rest still load.
                        ModuleSetting item = new ModuleSetting("", -1);
                        item.readJson(entry.getAsJsonObject());
                        addItem(item);
                    } catch (Exception e) {

                    }
                }
            }
            // True is returned once the name matches, even if the entry is not an array and the
            // old items were kept.
            return true;
        }
        return super.loadFromJson(json);
    }

    /**
     * Returns the live items list; callers that change it also change this panel's value.
     */
    @Override
    public List<ModuleSetting> computeValue() {
        return items;
    }

    /**
     * Replaces the list reference without copying and without touching the rows already in the
     * container.
     */
    @Override
    public void setItems(List<ModuleSetting> items) {
        this.items = items;
    }

    /**
     * Holds the result of one linking step, either a value or the LinkageError it failed with, so
     * each step runs at most once.
     */
    private static final class LinkCell {

        /**
         * Six slots: 0 and 2 hold bootstrap handles, and 1, 3, 4 and 5 hold the call sites of the
         * decodeText methods.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(6);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored in a slot. If two threads race, both get
         * back the same winner, and the loser's result is dropped.
         */
        static LinkCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is thrown again on every call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2], the requested type; other Errors pass through, and other Throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then runs it
         * and passes the result through an identity handle for the class in args[2], which casts
         * it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by the matching error for access, missing-method or missing-field
         * failures.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError failed = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failed = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failed = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failed = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original cause if there is one, else the exception itself, so the
            // reflective detail stays in the chain.
            failed.initCause(error.getCause() == null ? error : error.getCause());
            return failed;
        }

        /**
         * Same erasure technique as rethrow, letting decodeText callers throw any Throwable from
         * the call site unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
