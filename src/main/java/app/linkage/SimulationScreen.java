/*
 * A view holds a list of entity elements and sizes itself and them to the widest module. It shows
 * a control button whose label counts the entities that are not yet complete. The button's text
 * comes from a lazily linked call site: the first call to stringSiteA or stringSiteB builds a
 * CallSite through bootstrapHandle, caches it in CallSiteLinkage.cells, and invokes its target
 * with (id, key). A companion layer turns encoded long keys into Class, Field and Method objects
 * by decoding a name table and searching class hierarchies. That layer caches each resolved object
 * in the same slot the encoded name came from.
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SimulationScreen
extends BaseView
{
    /**
     * Holder that recalibrate fills with every EntityModule from the entity list.
     */
    private final Container spawner;
    /**
     * Every element passed to addEntity, in insertion order; both layout methods read it.
     */
    private final List<GuiElement> entities;
    private final Button controls;
    /**
     * Preferred width; starts equal to the initial view width and only grows in recalibrate.
     */
    private double baseWidth;
    
    public SimulationScreen()
    {
        // The title comes from string table entry 150; the second superclass argument is false.
        super(Strings.get(150), false);
        this.entities=new ArrayList<GuiElement> ();
        // The button label is fetched through the linked string call site on first use, so
        // construction triggers that linking.
        this.controls=new Button(stringSiteA(151, 319646880834024L), true);
        this.spawner= new Container(false);
        spawner.setHeight(250.0);
        add(spawner);
        this.controls.setHeight(5.0);
        this.controls.getLabel().setFontSize(0.5);
        // Clicking the control button goes to a Callback bound to this view.
        this.controls.setClickHandler(new Callback(this));
        add(this.controls);
        getContent().setBorder(new Border(0.0, 0.0, 5000, 1, new Insets(0, 0, 0,0)));
        // Kept equal to the width set just below, so setActive starts from the same figure before
        // any recalibrate.
        this.baseWidth = 88;
        setWidth(88.0);
        setHeight(20.0);
    }
    /**
     * Only records the entity; no layout happens until recalibrate or setActive runs.
     */
    public void addEntity(GuiElement entity)
    {
        entities.add(entity);
    }
    
    /**
     * Reapplies the width and refreshes the control button each time activation changes, on top of
     * the superclass behaviour.
     */
    @Override
    public void setActive(boolean active)
    {
        super.setActive(active);
        final double limit = getWidth();
        double maxWidth=0;
        for(Iterator iterator=entities.iterator();iterator.hasNext();)
        {
            GuiElement entity= (GuiElement) iterator.next();
            if(entity instanceof EntityModule)
            {
                final EntityModule entry= (EntityModule) entity;
                final double width=entry.getWidth();
                if(width>maxWidth) maxWidth=width;
            }
        }
        if(maxWidth>limit)
        {
            double widest = maxWidth;
        }
        // A disabled spawner narrows the view by 5: with baseWidth 88 the view becomes 83.
        if(spawner.isEnabled())
            setWidth(baseWidth);
        else
            setWidth(baseWidth-5);
        // Counts entities whose isComplete is false; any element type counts, not just
        // EntityModule.
        int unplacedCount=0;
        for(Iterator iterator=entities.iterator();iterator.hasNext();)
        {
            GuiElement entity=(GuiElement) iterator.next();
            if(!entity.isComplete())
                unplacedCount++;
        }
        // With nothing left incomplete the button is hidden; otherwise the label shows the count
        // followed by a fetched suffix string.
        if(unplacedCount==0)
        {
            controls.setVisible(false);
        } else
        {
            controls.setVisible(true);
            controls.getLabel().setText(unplacedCount+stringSiteB(152, 319646880834024L));
        }
        // The button is kept 3 narrower than the final view width, so this must run after the
        // setWidth calls above.
        controls.setWidth(getWidth()-3);
    }
    /**
     * Widens baseWidth to the widest EntityModule, gives every module a width of baseWidth+1, and
     * sets the view to baseWidth. For example, with baseWidth 88 and a widest module of 120,
     * baseWidth becomes 120, each module 121, and the view 120.
     */
    public void recalibrate()
    {
        double max=0;
        for(Iterator iterator=entities.iterator();iterator.hasNext();)
        {
            GuiElement entity=(GuiElement) iterator.next();
            if(entity instanceof EntityModule)
            {
                final EntityModule entry=(EntityModule) entity;
                final double width=entry.getWidth();
                if(width>max) max=width;
                // Modules are added to the spawner in the same pass that measures them; other
                // element types are left out of it.
                spawner.add(entity);
            }
        }
        // baseWidth never shrinks, so removing a wide module does not narrow the view.
        if(max>baseWidth) baseWidth=max;
        // A second pass is needed because the final width is known only after all modules have
        // been measured.
        for(Iterator iterator=entities.iterator();iterator.hasNext();)
        {
            GuiElement entity=(GuiElement) iterator.next();
            if(entity instanceof EntityModule)
            {
                final EntityModule entry=(EntityModule) entity;
                entry.setWidth(baseWidth+1);
            }
        }
        setWidth(baseWidth);
    }
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    /**
     * One slot per encoded entry: an entry starts as a String and is replaced by its resolved
     * Class, Field or Method after first use.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for each slot, filled once by decodeIndex and then reused.
     */
    private static final String[] decodedNames = new String[5];

    static {
        // The tables must be filled before any resolve call reads them, so they are set up when
        // the class initialises.
        initStrings();
    }

    /**
     * Runs on the first call through a call site made by bootstrapCallSite. The last argument is
     * the long key that identifies the member. The method resolves that member to a handle,
     * relinks the site so that later calls go straight to it, and then performs this first call
     * itself.
     */
    private static Object bootstrapAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final MethodType type, final Object[] args) {
        try {
            // The trailing argument must be a boxed long, or the cast fails.
            final MethodHandle handle = resolveHandle(lookup, mutableCallSite, name, type, (long) args[args.length - 1]);
            // explicitCastArguments adapts the handle to the site's exact type, which setTarget
            // requires.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The handle is spread over the collected Object[] so that this first call receives
            // the same arguments as later direct calls.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Errors, including checked exceptions, propagate unchanged instead of being wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Builds a MutableCallSite whose first target is invokeHandle, with lookup, the site, name and
     * type already bound and all call arguments gathered into one Object[]. The first invocation
     * therefore lands in the relinking path, and later calls use whatever target that path
     * installs.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // asCollector packs the site's parameterCount arguments into an array matching the
            // handle's final Object[] parameter.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name, type), type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return mutableCallSite;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType type, long encoded) {
        MethodHandle handle;
        char type2 = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if (type2 == 'w' || type2 == 'u' || type2 == '$' || type2 == '\u00e2') {
                field = resolveField(encoded);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldClass = field.getType();
                if (type2 == 'w') {
                    handle = lookup.findGetter(owner, fieldName, fieldClass);
                } else if (type2 == 'u') {
                    handle = lookup.findSetter(owner, fieldName, fieldClass);
                } else if (type2 == '$') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldClass);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldClass);
                }
            } else {
                method = resolveMethod(encoded);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                Class<?>[] parameterTypes = method.getParameterTypes();
                Class<?> returnType = method.getReturnType();
                MethodType methodType = MethodType.methodType(returnType, parameterTypes);
                if (type2 == 'd') {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (type2 == 'U') {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    // Special lookup uses this lookup's own class as the caller, which findSpecial
                    // requires.
                    handle = lookup.findSpecial(owner, methodName, methodType, lookup.lookupClass());
                }
            }
            // The call site type ends with the long key, which the member does not take, so a long
            // parameter that is ignored is inserted at that last position.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the field or method if one was resolved before the failure, and "
            // null " if not.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append((field != null ? field.toString() : (method != null ? method.toString() : " null ")))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // XOR-decodes the table entry whose index sits in the top bits of the key and caches the result
    private static int decodeIndex(final long encoded) {
        // The slot index sits in bits 46 and up: a key whose high bits hold 3 selects slot 3.
        int index = (int) (encoded >>> 46) & 0xFFFFFFFF;
        // Already decoded, so the work below runs at most once per slot.
        if (decodedNames[index] != null) return index;
        Object raw = resolvedCache[index];
        // A slot already holding a resolved object, such as the Class in slot 1, needs no
        // decoding.
        if (!(raw instanceof String)) return index;
        char c0 = 0, bits, k = 42, k2;
        // The six bits starting at bit 42 select an offset from a fixed table; the offset is then
        // subtracted from each key group below.
        switch ((int) (encoded >>> k & 0x3F)) {
            case 0: c0 = (char) (1); break;
            case 1: c0 = (char) (27); break;
            case 2: c0 = (char) (34); break;
            case 3: c0 = (char) (63); break;
            case 4: c0 = (char) (53); break;
            case 5: c0 = (char) (7); break;
            case 6: c0 = (char) (43); break;
            case 7: c0 = (char) (31); break;
            case 8: c0 = (char) (30); break;
            case 9: c0 = (char) (35); break;
            case 10: c0 = (char) (49); break;
            case 11: c0 = (char) (9); break;
            case 12: c0 = (char) (8); break;
            case 13: c0 = (char) (12); break;
            case 14: c0 = (char) (33); break;
            case 15: c0 = (char) (13); break;
            case 16: c0 = (char) (5); break;
            case 17: c0 = (char) (40); break;
            case 18: c0 = (char) (52); break;
            case 19: c0 = (char) (11); break;
            case 20: c0 = (char) (16); break;
            case 21: c0 = (char) (61); break;
            case 22: c0 = (char) (26); break;
            case 23: c0 = (char) (4); break;
            case 24: c0 = (char) (47); break;
            case 25: c0 = (char) (20); break;
            case 26: c0 = (char) (38); break;
            case 27: c0 = (char) (57); break;
            case 28: c0 = (char) (18); break;
            case 29: c0 = (char) (59); break;
            case 30: c0 = (char) (46); break;
            case 31: c0 = (char) (45); break;
            case 32: c0 = (char) (22); break;
            case 33: c0 = (char) (60); break;
            case 34: c0 = (char) (24); break;
            case 35: c0 = (char) (29); break;
            case 36: c0 = (char) (55); break;
            case 37: c0 = (char) (3); break;
            case 38: c0 = (char) (19); break;
            case 39: c0 = (char) (56); break;
            case 40: c0 = (char) (2); break;
            case 41: c0 = (char) (23); break;
            case 42: c0 = (char) (36); break;
            case 43: c0 = (char) (25); break;
            case 44: c0 = (char) (32); break;
            case 45: c0 = (char) (50); break;
            case 46: c0 = (char) (41); break;
            case 47: c0 = (char) (37); break;
            case 48: c0 = (char) (14); break;
            case 49: c0 = (char) (42); break;
            case 50: c0 = (char) (17); break;
            case 51: c0 = (char) (54); break;
            case 52: c0 = (char) (39); break;
            case 53: c0 = (char) (21); break;
            case 54: c0 = (char) (15); break;
            case 55: c0 = (char) (58); break;
            case 56: c0 = (char) (44); break;
            case 57: c0 = (char) (51); break;
            case 58: c0 = (char) (48); break;
            case 59: c0 = (char) (0); break;
            case 60: c0 = (char) (62); break;
            case 61: c0 = (char) (6); break;
            case 62: c0 = (char) (28); break;
            default: c0 = (char) (10); break;
        }
        int k3 = c0;
        int[] keyArray = new int[6];
        // Reads six 7-bit groups at shifts 35, 28, 21, 14, 7 and 0, one per pass.
        for (k2 = 0; k2 < keyArray.length; ++k2) {
            k = (char) (42 - (((k2 + 1) * 7)));
            bits = (char) (encoded >>> k & 0x7F);
            int i = bits;
            int key = i - k3;
            // The subtraction wraps modulo 128: a group of 10 with an offset of 30 gives -20,
            // stored as 108.
            if (key < 0) key += 128;
            keyArray[k2] = key;
        }
        char[] values = ((String) raw).toCharArray();
        for (int i = 0; i < values.length; ++i) {
            int key = keyArray[i % keyArray.length];
            // A zero key ends decoding early, so the characters after that point stay as stored.
            if (key == 0) break;
            values[i] ^= key;
        }
        decodedNames[index] = new String(values);
        return index;
    }

    /**
     * Slot 1 is stored already resolved to int with its name filled in, so no call decodes it.
     * Slots 0, 2, 3 and 4 start as String entries and are decoded on first use.
     */
    private static void initStrings() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    
    /**
     * Throws any Throwable unchanged, checked or not, by casting to the inferred type parameter.
     * The RuntimeException return type exists only so callers can write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * On the first call, links a call site of type (int, long)String and stores it in cell 0, or
     * stores the LinkageError if linking failed. Every later call reuses that cell, so a failed
     * link throws the same error again.
     */
    private static String stringSiteA(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String;
            // CallSiteLinkage.site checks this when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrap signature and caches it in cell 1.
     * Reflective failures are turned into the matching LinkageError and cached as well.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SimulationScreen.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap signature: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type of both string call sites; the long is the key that resolveHandle later drops.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Caches in cell 2 a static method of this class with invokeType, the shape of
     * bootstrapAndInvoke, used as the first target in bootstrapCallSite.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(SimulationScreen.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same as stringSiteA but caches its own site in cell 3, so the two string sites are linked
     * independently.
     */
    private static String stringSiteB(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }


    /**
     * Returns the first declared field with this name whose type is exactly fieldClass, or null;
     * inherited fields are not searched here.
     */
    private static Field findDeclaredField(final Class<?> owner, final String name, final Class<?> fieldClass) {
        final Field[] fields;
        for (Field field : fields = owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldClass) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the class itself, then each of its interfaces depth-first. Superclasses are not
     * visited; resolveField walks those.
     */
    private static Field findInheritedField(final Class<?> current, final String name, final Class<?> type) {
        Field field = findDeclaredField(current, name, type);
        if (field != null) return field;

        Class<?>[] interfaces = current.getInterfaces();
        if (interfaces != null) {
            for (Class<?> iface : interfaces) {
                if ((field = findInheritedField(iface, name, type)) != null) {
                    return field;
                }

            }
        }

        return null;
    }

    /**
     * The decoded entry has the form owner, separator, name, separator, type, where the separator
     * is char 8 and owner and type are base-36 keys for resolveClass. The search checks each class
     * in the superclass chain, then the interfaces of that class. It stops with an exception after
     * java.lang.Object. A found field replaces the String in its slot, so the next call returns it
     * directly.
     */
    private static Field resolveField(final long encoded) {
        Class<?> ownerClass;
        final int index = decodeIndex(encoded);
        final Object raw = resolvedCache[index];
        if (raw instanceof String) {
            String string = decodedNames[index];
            int fieldName;
            fieldName = string.indexOf(8);
            ownerClass = resolveClass(Long.parseLong(string.substring(0, fieldName), 36));

            int fieldClass;
            fieldName = string.indexOf(8, fieldClass = fieldName + 1);
            final String name = string.substring(fieldClass, fieldName);
            // The type runs to the end of the string, with no closing separator.
            final Class<?> type = resolveClass(Long.parseLong(string.substring(fieldName + 1), 36));
            Class<?> current = ownerClass;
            while (true) {
                final Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }

                Field field2;
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null){
                    for (int i = 0; i < interfaces.length; ++i) {
                        field2 = findInheritedField(interfaces[i], name, type);
                        if (field2 != null) {
                            resolvedCache[index] = field2;
                            return field2;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming owner, type and field name.
                if (!current.getName().equals("java.lang.Object")) {
                    current = current.getSuperclass();
                    // When getSuperclass gives null, as it does for an interface, the walk
                    // continues from a class resolved from a fixed key.
                    if (current == null)
                        current = resolveClass(228691675649739L);
                }
                else {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
            }
        }
        return (Field) raw;
    }



    /**
     * The name, the return type, the parameter count and each parameter type must all match
     * exactly by identity, not by assignability. The first match in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(final Class<?> owner, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        Method[] methods;
        for (Method method : methods = owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == paramCount) {
                    boolean matches = true;
                    for (int i =0; i < paramCount; ++i) {
                        if (params[i] != paramTypes[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;

    }

    /**
     * Checks the class, then its interfaces recursively; the first match found wins.
     */
    private static Method findInheritedMethod(final Class<?> current, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
        if (method != null) return method;

        Class<?>[] interfaces = current.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((method = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * The decoded entry has the form owner, name, then one or more types, each ended by char 8;
     * the last type is the return type. For "O\bn\bA\bB\bR\b", paramCount becomes 3, the
     * parameters are A and B, and the return type is R. The found Method is cached in its slot.
     */
    private static Method resolveMethod(final long encoded) {
        Class<?> ownerClass;
        final int index = decodeIndex(encoded);
        final Object raw = resolvedCache[index];
        if (raw instanceof String) {
            String string = decodedNames[index];
            int methodName = string.indexOf(8);
            ownerClass = resolveClass(Long.parseLong(string.substring(0, methodName), 36));

            int methodNameEnd;
            methodNameEnd = string.indexOf(8, methodName + 1);

            String name = string.substring(methodName + 1, methodNameEnd);
            int paramCount =-1;
            int paramStart = methodNameEnd;
            // Counts the separators after the name; each marks the end of one listed type.
            do {
                ++paramCount; ++paramStart;
            } while ((paramStart = string.indexOf(8, paramStart)) > -1);

            // At least one type (the return type) must be listed, or the array size becomes
            // negative.
            Class<?>[] paramTypes = new Class[paramCount-1];
            Class<?> returnType = null;
            int typeStart = methodNameEnd+1;

            // the last listed type is the return type, the ones before it the parameters
            for (int i = 0; i < paramCount; ++i) {
                int end = string.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(string.substring(typeStart, end), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = returnType;
                }
                typeStart = end+1;
            }
            Class<?> current = ownerClass;

            while (true) {
                // The first pass checks only the declared methods of each superclass, up to and
                // including Object.
                final Method method = findDeclaredMethod(current, name, returnType, paramCount-1, paramTypes);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(228691675649739L);
                }
            }

            // The second pass starts over from the owner and checks the interfaces of each class
            // in the chain. Any superclass-chain match therefore takes priority over an interface
            // match.
            current = ownerClass;
            while (true) {
                final Class<?>[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method method = findInheritedMethod(interfaces[i], name, returnType, paramCount-1, paramTypes);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }

                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null)
                    current = resolveClass(228691675649739L);

            }
            // If neither pass finds the method, the exception message spells out the full
            // signature that was sought.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramTypes.length) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramTypes.length) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');

            throw new RuntimeException(buffer.toString());
        }
        return (Method) raw;
    }

    /**
     * Turns a slot's decoded name into a Class with Class.forName and caches the Class in place of
     * the String. A slot that already holds a resolved object is returned as it is.
     */
    private static Class<?> resolveClass(long encoded) {
        Object cached;
        int index = decodeIndex(encoded);
        Class<?> result = null;
        try {
            if ((cached = resolvedCache[index]) instanceof String) {
                result = Class.forName(decodedNames[index]);
                resolvedCache[index] = result;
                return result;
            }
        } catch (Exception e) {
            // Only the exception's text survives; the original cause is not attached.
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) cached;
    }

    /**
     * A single cached result of lazy linking: either a value or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteLinkage {
        /**
         * Cells 0 to 3 hold the stringSiteA site, the bootstrap handle, the invoke handle and the
         * stringSiteB site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first result be stored when threads race; each caller
            // gets back whatever is stored, so all of them see one outcome.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals bootArgs[2]. Errors pass through, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... bootArgs) {
            try {
                Object result = bootstrap.invokeWithArguments(bootArgs);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(bootArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        @SuppressWarnings("unused")
        static Object constant(MethodHandle bootstrap, Object... bootArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootArgs[2]).invoke(bootstrap.invokeWithArguments(bootArgs));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as it is; otherwise the checks below pick IllegalAccessError, NoSuchMethodError
         * or NoSuchFieldError, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause becomes the exception's own cause when it has one, and the exception
            // itself otherwise.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Rethrows any Throwable without wrapping, using the same unchecked-cast method as
         * rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            //noinspection unchecked
            throw (T) t;
        }
    }
    /**
     * This view reports that it cannot be scaled.
     */
    @Override
    public boolean isScalable()
    {
        return false;
    }
}
