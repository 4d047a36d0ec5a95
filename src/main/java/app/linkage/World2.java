/*
 * Shows one Category as a view holding a Container of module editors and a toggle Button whose
 * label counts the modules that have no view. updateLayout builds an EditorView per module, sizes
 * them and records baseWidth, which setActive later widens from. The button's text comes from
 * linkString and linkSuffixString, which lazily link call sites through bootstrap; the first call
 * runs linkAndInvoke, and findHandle turns a packed long key into a field or method handle via
 * decodeSlot, resolveClass, resolveField and resolveMethod. Each linked handle, or its
 * LinkageError, is stored once in a CallSiteLinkage cell.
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
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class World2 extends BaseView {

    /**
     * baseWidth stays 0 until updateLayout runs, and the controller has already been built by its
     * field initializer before this body starts.
     */
    public World2(Category category) {
        super(category.getName(),
                false);
        this.category = category;

        container = new Container(false);
        container.setHeight(250.0);
        getContent().add(container);

        controller.setHeight(5.0);
        controller.getLabel().setFontSize(0.5);
        controller.setClickHandler(new ToggleListener2(this));
        getContent().add(controller);
        getContent().setBorder(new Border(0.0, 0.0, 5000, 1, new Insets(0, 0, 0, 0)));

        setWidth(82.0);
        setHeight(20.0);

        setTooltip(category.getDescription());

    }

    @Override
    public void setActive(boolean on) {
        // Width comes from baseWidth, which is 0 before updateLayout has run, plus 5 when the
        // container is enabled.
        super.setActive(on);

        if (container.isEnabled()) {
            setWidth(baseWidth + 5.0);
        } else {
            setWidth(baseWidth);
        }

        // Counts modules without a view and closes any that are open; for example three modules
        // with one having a view give count 2 and a label of 2 followed by the suffix text, while
        // a count of zero disables the button.
        int count = 0;
        for (Module module : modules) {
            if (module.hasView())
                continue;
            ++count;
            if (module.isOpen()) {
                module.setOpen(false);
            }
        }

        if (count == 0) {
            controller.setEnabled(false);
        } else {
            controller.setEnabled(true);
            controller.getLabel().setText(count + linkSuffixString(2717, 281692286174939L));
        }

        // Runs after setWidth above so the button follows this view's new width, 3 less.
        controller.setWidth(getWidth() - 3);
    }

    public Category getCategory() {
        return category;
    }

    public void addChild(Module child) {
        modules.add(child);
    }

    /**
     * Calls linkString during instance construction, which works because class initialization,
     * including the static block that fills linkCache, finishes before any instance is built.
     */
    private final Button controller = new Button(linkString(2716, 281692286174939L), true);
    private final Category   category;
    private final Container  container;

    /**
     * addChild appends without checking for duplicates; updateLayout and setActive walk the list
     * in insertion order.
     */
    private final List<Module> modules = new ArrayList<Module>();
    private double             baseWidth;

    /**
     * Each of the five slots holds either a String not yet decoded or the Class, Field or Method
     * it resolved to; linkNames holds the decoded text for a slot. Slot 1 starts out as int.class
     * with its name already set, so decodeSlot skips it and resolveClass returns it directly,
     * since Class.forName cannot load a primitive type.
     */
    private static final Object[] linkCache = new Object[5];
    private static final String[] linkNames = new String[5];

    private static void initCaches() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        linkNames[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    static {
        // Runs before any use of linkString, so every slot is filled when decodeSlot first reads
        // it.
        initCaches();
    }

    private static String linkString(final int idx, final long key) {
        // Cell 0 holds this method's call site; the first caller links it, and if threads race,
        // store keeps only the first holder so all use one call site. A LinkageError from linking
        // is stored too, so later calls rethrow it instead of relinking. invokeExact needs the
        // target type to be exactly (int, long)String, which link has checked against
        // linkStringType.
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(0);
        if (callSite == null) {
            try {
                callSite =
                        CallSiteLinkage.store(0, CallSiteLinkage.link(World2.bootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError err) {
                callSite = CallSiteLinkage.store(0, null, err);
            }
        }
        try {
            return (String) (((CallSite) callSite.get()).getTarget().invokeExact(idx, key));
        } catch (Throwable t) {
            // rethrowAsIs passes any Throwable, checked or not, through without wrapping.
            throw CallSiteLinkage.rethrowAsIs(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method; a ReflectiveOperationException is
        // turned into the matching LinkageError by failure before it is stored.
        CallSiteLinkage mhLink = CallSiteLinkage.cells.get(1);
        if (mhLink == null) {
            try {
                final MethodHandle mh =
                        MethodHandles.lookup().findStatic(World2.class, "", bootstrapType());
                mhLink = CallSiteLinkage.store(1, mh, null);
            } catch (ReflectiveOperationException reflectErr) {
                mhLink = CallSiteLinkage.store(1, null, CallSiteLinkage.failure(reflectErr));
            } catch (LinkageError err) {
                mhLink = CallSiteLinkage.store(1, null, err);
            }
        }
        return (MethodHandle) mhLink.get();
    }

    // Resolves the member on first call, rebinds the call site to it and invokes it.
    private static Object linkAndInvoke(
            final MethodHandles.Lookup caller, final MutableCallSite ins, final String id, final MethodType type, final Object[] args) {
        // The call's last argument is taken as the long key, which findHandle uses to pick the
        // member and then drops from the handle. Rebinding ins before invoking means later calls
        // go straight to the member, with explicitCastArguments adapting types, while this first
        // call is completed by spreading args over dm. Any failure, checked or not, escapes
        // through rethrow.
        try {
            final MethodHandle dm = findHandle(caller, ins, id, type, (long) args[args.length - 1]);
            ins.setTarget(MethodHandles.explicitCastArguments(dm, type));
            final Object invokeResult = dm.asSpreader(Object[].class, args.length).invoke(args);
            return invokeResult;
        } catch (Throwable t) {
            throw World2.rethrow(t);
        }
    }

    private static MethodType bootstrapType() {
        // Standard bootstrap signature; link passes the lookup, a name and the MethodType in this
        // order and reads the MethodType back as arguments[2].
        final Class<?>[] p = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, p);
    }

    /**
     * T is inferred as an unchecked type at the call site, so the cast lets checked exceptions
     * escape undeclared; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    // Creates a call site whose first invocation goes through linkAndInvoke.
    private static CallSite bootstrap(
            final MethodHandles.Lookup caller, final String id, final MethodType type) {
        // asCollector gathers all type.parameterCount() call arguments into one Object[], and
        // insertArguments fixes the first four parameters of the linkHandle target to caller, ins,
        // id and type. For type (int, long)String this yields a handle taking int and long that
        // packs them as {idx, key} on the first call. Failures are reported with id and type in
        // the message.
        final MutableCallSite ins = new MutableCallSite(type);
        try {
            final MethodHandle binder = MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, ins, id, type);
            ins.setTarget(MethodHandles.explicitCastArguments(binder, type));
            return ins;
        } catch (java.lang.Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(id)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    // The first character of id selects the kind of access: field getter/setter, static or not,
    // or a virtual, static or special method call.
    private static MethodHandle findHandle(
            final MethodHandles.Lookup caller, final MutableCallSite ins, final String id, final MethodType type, final long key) {
        // h, À, g and D go through resolveField and choose instance getter, instance setter,
        // static getter or static setter; V and A choose virtual and static methods, and every
        // other character falls to findSpecial with the caller's own class. The trailing long key
        // is then dropped: a virtual handle (Owner, int)void used at type (Owner, int, long)void
        // gets a long dropped at index 2.
        final char mode = id.charAt(0);
        java.lang.reflect.Method m = null;
        java.lang.reflect.Field field = null;
        MethodHandle methodHandle = null;
        try {
            if (mode == 'h' || mode == 'À' || mode == 'g' || mode == 'D') {
                field = resolveField(key);
                final Class<?> owner = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> ftype = field.getType();
                if (mode == 'h') {
                    methodHandle = caller.findGetter(owner, name, ftype);
                } else if (mode == 'À') {
                    methodHandle = caller.findSetter(owner, name, ftype);
                } else if (mode == 'g') {
                    methodHandle = caller.findStaticGetter(owner, name, ftype);
                } else {
                    methodHandle = caller.findStaticSetter(owner, name, ftype);
                }
            } else {
                m = resolveMethod(key);
                final Class<?> owner = m.getDeclaringClass();
                final String name = m.getName();
                final MethodType funcType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (mode == 'V') {
                    methodHandle = caller.findVirtual(owner, name, funcType);
                } else if (mode == 'A') {
                    methodHandle = caller.findStatic(owner, name, funcType);
                } else {
                    methodHandle = caller.findSpecial(owner, name, funcType, caller.lookupClass());
                }
            }
            final MethodHandle binder2 = MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
            return binder2;
        } catch (java.lang.Exception e) {
            final StringBuilder sb = new StringBuilder();
            // The message names whichever of field or method was resolved before the failure, or
            // null if neither was.
            sb.append(e.getClass().getName()).append(" : ").append(((field != null) ? field.toString() : (m != null) ? m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Searches only fields declared directly on owner, requiring an identical type; the first
     * match wins and null means none.
     */
    private static Field findDeclaredField(final Class<?> owner, final String name, final Class<?> ftype) {
        final Field[] fields = owner.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == ftype) {
                return f;
            }
        }

        return null;
    }

    /**
     * Matches name, identical return type, parameter count and each parameter type in order; the
     * labelled continue moves to the next candidate on the first mismatching parameter.
     */
    private static Method findDeclaredMethod(
            final Class<?> owner, final String name, final Class<?> rtype, final int plen, final Class<?>[] ptypes) {
        java.lang.reflect.Method[] methods = owner.getDeclaredMethods();
        search:
        for (java.lang.reflect.Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == rtype) {
                final Class<?>[] types = m.getParameterTypes();
                if (types.length == plen) {
                    for (int i = 0; i < plen; ++i) {
                        if (types[i] != ptypes[i]) {
                            continue search;
                        }
                    }
                    return m;
                }
            }
        }

        return null;
    }

    private static MethodType linkStringType() {
        // Matches the (idx, key) signature of linkString and linkSuffixString and is the type link
        // checks the new call site against.
        final Class<?>[] p = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, p);
    }

    private static MethodHandle linkHandle() {
        // Cell 2 caches the handle that bootstrap binds as each call site's first target, looked
        // up as a static World2 method with linkHandleType's signature.
        CallSiteLinkage mhLink = CallSiteLinkage.cells.get(2);
        if (mhLink == null) {
            try {
                final MethodHandle mh =
                        MethodHandles.lookup().findStatic(World2.class, "", linkHandleType());
                mhLink = CallSiteLinkage.store(2, mh, null);
            } catch (ReflectiveOperationException reflectErr) {
                mhLink = CallSiteLinkage.store(2, null, CallSiteLinkage.failure(reflectErr));
            } catch (LinkageError err) {
                mhLink = CallSiteLinkage.store(2, null, err);
            }
        }
        return (MethodHandle) mhLink.get();
    }

    private static MethodType linkHandleType() {
        final Class<?>[] p =
                new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, p);
    }

    private static String linkSuffixString(final int idx, final long key) {
        // Same as linkString but with its own cell 3, so each of the two methods links and keeps a
        // separate call site; cells has exactly four entries, 0 to 3.
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite =
                        CallSiteLinkage.store(3, CallSiteLinkage.link(World2.bootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError err) {
                callSite = CallSiteLinkage.store(3, null, err);
            }
        }
        try {
            return (String) (((CallSite) callSite.get()).getTarget().invokeExact(idx, key));
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowAsIs(t);
        }
    }

    // Decodes the string of the slot selected by the top bits of key, once, into linkNames.
    private static int decodeSlot(final long key) {
        // Bits 46 and up give the slot, which must be 0 to 4 for the arrays; bits 42 to 47 pick a
        // shift from the table below, and bits 0 to 41 hold six 7-bit groups. A slot already
        // decoded, or already resolved to a non-String, returns at once.
        int slot = (int) (key >>> 46);
        if (linkNames[slot] != null) {
            return slot;
        }
        final Object cached = linkCache[slot];
        if (!(cached instanceof String)) {
            return slot;
        }
        int shift = 0;
        switch ((int) (key >>> 42 & 63)) {
        case 0:
            shift = 63;
            break;
        case 1:
            shift = 45;
            break;
        case 2:
            shift = 1;
            break;
        case 3:
            shift = 60;
            break;
        case 4:
            shift = 22;
            break;
        case 5:
            shift = 10;
            break;
        case 6:
            shift = 0;
            break;
        case 7:
            shift = 46;
            break;
        case 8:
            shift = 35;
            break;
        case 9:
            shift = 28;
            break;
        case 10:
            shift = 27;
            break;
        case 11:
            shift = 30;
            break;
        case 12:
            shift = 13;
            break;
        case 13:
            shift = 33;
            break;
        case 14:
            shift = 3;
            break;
        case 15:
            shift = 8;
            break;
        case 16:
            shift = 31;
            break;
        case 17:
            shift = 11;
            break;
        case 18:
            shift = 58;
            break;
        case 19:
            shift = 55;
            break;
        case 20:
            shift = 48;
            break;
        case 21:
            shift = 57;
            break;
        case 22:
            shift = 18;
            break;
        case 23:
            shift = 2;
            break;
        case 24:
            shift = 42;
            break;
        case 25:
            shift = 29;
            break;
        case 26:
            shift = 41;
            break;
        case 27:
            shift = 32;
            break;
        case 28:
            shift = 12;
            break;
        case 29:
            shift = 54;
            break;
        case 30:
            shift = 21;
            break;
        case 31:
            shift = 59;
            break;
        case 32:
            shift = 49;
            break;
        case 33:
            shift = 62;
            break;
        case 34:
            shift = 53;
            break;
        case 35:
            shift = 23;
            break;
        case 36:
            shift = 50;
            break;
        case 37:
            shift = 56;
            break;
        case 38:
            shift = 51;
            break;
        case 39:
            shift = 36;
            break;
        case 40:
            shift = 20;
            break;
        case 41:
            shift = 39;
            break;
        case 42:
            shift = 24;
            break;
        case 43:
            shift = 61;
            break;
        case 44:
            shift = 34;
            break;
        case 45:
            shift = 9;
            break;
        case 46:
            shift = 4;
            break;
        case 47:
            shift = 40;
            break;
        case 48:
            shift = 5;
            break;
        case 49:
            shift = 47;
            break;
        case 50:
            shift = 6;
            break;
        case 51:
            shift = 44;
            break;
        case 52:
            shift = 19;
            break;
        case 53:
            shift = 26;
            break;
        case 54:
            shift = 15;
            break;
        case 55:
            shift = 38;
            break;
        case 56:
            shift = 16;
            break;
        case 57:
            shift = 14;
            break;
        case 58:
            shift = 25;
            break;
        case 59:
            shift = 37;
            break;
        case 60:
            shift = 7;
            break;
        case 61:
            shift = 52;
            break;
        case 62:
            shift = 43;
            break;
        default:
            shift = 17;
            break;
        }
        // Each group, highest first, has the shift subtracted modulo 128; shifts are 0 to 63, so
        // one addition of 128 is enough. For example a group of 5 with shift 10 gives -5, then
        // 123.
        int lshift = shift;
        final int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int part = (int) (key >>> 7 * (5 - i) & 127L);
            part -= lshift;
            if (part < 0) {
                part += 128;
            }
            keys[i] = part;
        }
        // Characters are XORed with the six masks in turn, the seventh reusing the first; a mask
        // of 0 ends decoding there, leaving the remaining characters as stored.
        final char[] ch = ((String) cached).toCharArray();
        for (int i = 0; i < ch.length; ++i) {
            final int mask = keys[i % keys.length];
            if (mask == 0) {
                break;
            }
            ch[i] ^= mask;
        }
        linkNames[slot] = new String(ch);
        return slot;
    }

    // The decoded entry holds owner class key, field name and field type key, separated by '\b'.
    private static Field resolveField(final long key) {
        // Both class parts are base-36 keys passed to resolveClass. The search checks fields
        // declared on each class, then its interfaces recursively through findField, then moves up
        // to the superclass until java.lang.Object; when getSuperclass gives null, as for an
        // interface owner, it continues from the class of a fixed key. The found Field replaces
        // the string in linkCache, so later calls return it at once.
        int slot = decodeSlot(key);
        final Object entry = linkCache[slot];
        if (entry instanceof String) {
            final String all = linkNames[slot];
            int sp1 = all.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(all.substring(0, sp1), 36));
            sp1++;
            int sp2 = all.indexOf(8, sp1);
            final String name = all.substring(sp1, sp2);
            sp2++;
            final Class<?> ft = resolveClass(Long.parseLong(all.substring(sp2), 36));
            Class<?> scan = owner;
            Field fl = null;

            do {
                fl = findDeclaredField(scan, name, ft);
                if (fl != null) {
                    linkCache[slot] = fl;
                    return fl;
                }

                final Class<?>[] ccs = scan.getInterfaces();
                if (ccs != null) {
                    for (int i = 0; i < ccs.length; ++i) {
                        fl = findField(ccs[i], name, ft);
                        if (fl != null) {
                            linkCache[slot] = fl;
                            return fl;
                        }
                    }
                }

                if (scan.getName().equals("java.lang.Object")) {
                    break;
                }
                scan = scan.getSuperclass();
                if (scan == null) {
                    scan = resolveClass(215033801595835L);
                }
            } while (true);
            final StringBuffer cb = new StringBuffer();
            cb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ft.getName()).append(' ').append(name);
            // Reached only after java.lang.Object has been searched without a match.
            throw new RuntimeException(cb.toString());
        }
        return (Field) entry;
    }

    // The decoded entry holds owner class key, method name, parameter type keys and return type key,
    // separated by '\b'.
    private static Method resolveMethod(final long key) {
        // Every type key, the return type included, is followed by a separator, and the return
        // type key comes last. The counting loop counts separators after the name: for owner,
        // name, one parameter and return type it finds two, giving count 2 and plen 1. The parsing
        // loop leaves rtype holding the last key.
        int slot = decodeSlot(key);
        final Object entry = linkCache[slot];
        if (entry instanceof String) {
            final String all = linkNames[slot];
            int sp1 = all.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(all.substring(0, sp1), 36));
            sp1++;
            int sp2 = all.indexOf(8, sp1);
            final String name = all.substring(sp1, sp2);
            int count = -1;
            int scanPos = sp2;

            do {
                ++count;
                ++scanPos;
            } while ((scanPos = all.indexOf(8, scanPos)) > -1);
            final int plen = count - 1;
            final Class<?>[] ptypes = new Class<?>[plen];
            Class<?> rtype = null;
            sp1 = sp2 + 1;
            for (int i = 0; i < count; ++i) {
                sp2 = all.indexOf(8, sp1);
                rtype = resolveClass(Long.parseLong(all.substring(sp1, sp2), 36));
                if (i < plen) {
                    ptypes[i] = rtype;
                }
                sp1 = sp2 + 1;
            }

            // Declared methods are searched up the whole superclass chain first and interfaces
            // only after that, so a class method wins over an interface method with the same
            // signature. A found Method is cached in place of the string.
            Class<?> scan = owner;
            Class<?>[] ccs = null;
            Method mt = null;

            while (true) {
                mt = findDeclaredMethod(scan, name, rtype, plen, ptypes);
                if (mt != null) {
                    linkCache[slot] = mt;
                    return mt;
                }
                if (scan.getName().equals("java.lang.Object")) {
                    break;
                }
                scan = scan.getSuperclass();
                if (scan == null) {
                    scan = resolveClass(215033801595835L);
                }
            }

            scan = owner;
            do {
                ccs = scan.getInterfaces();
                if (ccs != null) {
                    for (int i = 0; i < ccs.length; ++i) {
                        mt = findMethod(ccs[i], name, rtype, plen, ptypes);
                        if (mt != null) {
                            linkCache[slot] = mt;
                            return mt;
                        }
                    }
                }
                if (scan.getName().equals("java.lang.Object")) {
                    break;
                }

                scan = scan.getSuperclass();
                if (scan == null) {
                    scan = resolveClass(215033801595835L);
                }
            } while (true);

            final StringBuffer cb = new StringBuffer();
            // Lists owner, return type, name and parameter types when neither search found a
            // match.
            cb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < plen; ++i) {
                cb.append(ptypes[i].getName());
                if (i + 1 < plen) {
                    cb.append(", ");
                }
            }
            cb.append(')');
            throw new RuntimeException(cb.toString());
        }
        return (Method) entry;
    }

    private static Class<?> resolveClass(final long key) {
        Class<?> ret = null;
        // A String entry is loaded by Class.forName from its decoded name and cached; any
        // exception there becomes a RuntimeException with only the message. Otherwise the entry is
        // returned as already resolved, as for the preset int.class in slot 1.
        int slot = decodeSlot(key);
        final Object entry = linkCache[slot];
        try {
            if (entry instanceof String) {
                ret = Class.forName(linkNames[slot]);
                linkCache[slot] = ret;
                return ret;
            }
        } catch (java.lang.Exception e) {
            throw new RuntimeException(e.toString());
        }
        ret = (Class<?>) entry;
        return ret;
    }

    private static Method findMethod(
            final Class<?> owner, final String name, final Class<?> rtype, final int plen, final Class<?>[] ptypes) {
        Method ret = null;
        ret = findDeclaredMethod(owner, name, rtype, plen, ptypes);
        if (ret != null) {
            return ret;
        }

        Class<?>[] ccs = owner.getInterfaces();
        if (ccs != null) {
            for (int i = 0; i < ccs.length; ++i) {
                ret = findMethod(ccs[i], name, rtype, plen, ptypes);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    private static Field findField(final Class<?> owner, final String name, final Class<?> ftype) {
        // Same depth-first search as findMethod, over fields declared on owner and then its
        // interfaces.
        Field ret = findDeclaredField(owner, name, ftype);
        if (ret != null) {
            return ret;
        }

        Class<?>[] ccs = owner.getInterfaces();
        if (ccs != null) {
            for (int i = 0; i < ccs.length; ++i) {
                Field found = findField(ccs[i], name, ftype);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void updateLayout() {
        // Creates and attaches a new EditorView for every module on each call and adds it to the
        // container. The shared width is the larger of the current width and the widest editor,
        // plus 2; for example width 82 and a widest editor of 100 give 102, editors of 98 and
        // baseWidth 102, which setActive later widens from.
        double maxFieldSize = getWidth();
        double maxWidth = 0;
        for (Module module : modules) {
            EditorView view = new EditorView(module);
            module.attach(view);
            view.setPosition(module.getPosition());
            view.setVisible(true);
            view.setFontSize(14.0);
            double editorWidth = view.getWidth();
            if (editorWidth > maxWidth) {
                maxWidth = editorWidth;
            }

            for (Value value : module.getValues()) {
                // Values without an owner add no target.
                if (value.getOwner() == null)
                    continue;
                view.addTarget(value.getOwner());
            }

            container.add(view);
        }

        if (maxWidth > maxFieldSize) {
            maxFieldSize = maxWidth;
        }

        final int INTERCOLUMN_SKIP = 2;

        double width = maxFieldSize + INTERCOLUMN_SKIP;
        for (Module module : modules) {
            module.getView().setWidth(width - 4);
        }
        setWidth(width);

        baseWidth = getWidth();
    }

    private static final class CallSiteLinkage {
        /**
         * One immutable holder per linked item: 0 and 3 for the two string call sites, 1 for the
         * bootstrap handle and 2 for the first-call handle. A holder carries either a value or the
         * LinkageError met while producing it.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int cell, Object value, LinkageError error) {
            // compareAndSet installs a holder only into an empty cell, and the return reads the
            // cell again, so a caller whose holder lost a race gets the one stored first.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... arguments) {
            // The arguments are the lookup, name and MethodType given to bootstrap; the result
            // must be a CallSite whose target type equals that MethodType. Errors propagate as
            // they are, and any other throwable is wrapped in BootstrapMethodError.
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters, Lookup first, and passes its
                // result through identity of the class in arguments[2], which casts it to that
                // class.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the later checks replace the
            // default IncompatibleClassChangeError with IllegalAccessError, NoSuchMethodError or
            // NoSuchFieldError, and the cause, or the exception itself when it has none, is
            // attached.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowAsIs(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
