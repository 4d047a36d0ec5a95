/*
 * Reads float, object and string values from other objects through accessors whose member names
 * come from dynamically linked call sites. The constructor picks one of two accessor sets by
 * Build.getVersion() and gets each name from a siteString helper, which lazily builds a
 * MutableCallSite and invokes it with an int and a long key. bootstrapCallSite gives each new site
 * a first target that gathers the call's arguments, and bootstrapInvoke passes them to
 * createHandle. createHandle resolves the member named by the key, returns a direct handle, and
 * bootstrapInvoke makes that handle the site's target for later calls. resolveClass, resolveField
 * and resolveMethod turn packed entries in constantPool into Class, Field and Method objects and
 * write them back into the pool, so later lookups with the same key skip the decoding and the
 * search. CallSiteLinkage.cells caches each lazily built site or handle, or the LinkageError that
 * building it raised.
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

public class DynamicAccessor4 extends BaseAccessor {
    /**
     * Static table that the shown code touches only through getStringTable and setStringTable; the
     * static block gives it a four-slot array while it is still null.
     */
    private static String[] stringTable;
    /**
     * All three float accessors are set in both constructor branches, so readFloatA, readFloatB
     * and readFloatC work whichever branch ran.
     */
    private Accessor floatAccessorA;
    private Accessor floatAccessorB;
    private Accessor floatAccessorC;

    /**
     * Only one of these two is set: objectAccessor in the version 15 and later branch,
     * stringAccessor in the other. The unset one stays null, so readObject or readString fails
     * unless the matching branch ran.
     */
    private Accessor stringAccessor;
    private Accessor objectAccessor;

    /**
     * Each slot starts as a String entry, except slot 1, which holds a Class. Resolution replaces
     * the entry with the Class, Field or Method it names. A key's top bits must give an index
     * below 5, or the array access throws.
     */
    private static final Object[] constantPool = new Object[5];
    /**
     * Decoded text for each constantPool slot. A non-null slot tells decodeIndex that no more
     * decoding is needed.
     */
    private static final String[] nameTable = new String[5];

    static {
        // Static initializers run in textual order, so both pool arrays exist before initConstants
        // fills them.
        initConstants();
        if (getStringTable() == null) setStringTable(new String[4]);
    }

    public DynamicAccessor4() {
        super(Binding.DEFAULT);
        // The boolean passed to newFieldRef is true in this branch and false in the other. Every
        // name lookup passes the same long key, which bootstrapInvoke later reads as the trailing
        // call argument.
        if (Build.getVersion() >= 15) {
            this.objectAccessor = newFieldRef(siteString0(1752, 292722596631011L), true, Binding.OBJECT_TYPE);
            this.floatAccessorA = newFieldRef(siteString1(1753, 292722596631011L), true, float.class);
            this.floatAccessorB = newFieldRef(siteString2(1754, 292722596631011L), true, float.class);
            this.floatAccessorC = newFieldRef(siteString3(1755, 292722596631011L), true, float.class);
        } else {
            this.stringAccessor = newFieldRef(siteString4(1756, 292722596631011L), false, String.class);
            this.floatAccessorA = newFieldRef(siteString5(1757, 292722596631011L), false, float.class);
            this.floatAccessorB = newFieldRef(siteString6(1758, 292722596631011L), false, float.class);
            this.floatAccessorC = newFieldRef(siteString7(1759, 292722596631011L), false, float.class);
        }
    }

    /**
     * Static entry point for the private reader; the caller supplies the instance explicitly.
     */
    static String invokeReadString(DynamicAccessor4 that, Object obj) {
        return that.readString(obj);
    }


    /**
     * Delegates to floatAccessorC, which both constructor branches set.
     */
    private float readFloatC(Object obj) {
        return this.floatAccessorC.getFloat(obj);
    }

    /**
     * Scans only fields declared directly on clazz, not inherited ones. The type must be the
     * identical Class object, so a boxed or subtype field does not match. Returns the first match
     * in getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type_class) {
        Field field;
        Field[] list = clazz.getDeclaredFields();
        int i = 0;
        while (i < list.length) {
            field = list[i];
            if (!field.getName().equals(name) || field.getType() != type_class) {
                i++;
            } else {
                return field;
            }
        }
        return null;
    }

    /**
     * A method matches when its name, return type (by identity), parameter count pc and each of
     * the first pc entries of pt all agree; pt needs at least pc entries. For example, with pc 2
     * and pt {int, String}, a method taking (int, Object) breaks out at j 1, leaving j below pc,
     * so the scan moves on.
     */
    private static Method findDeclaredMethod(Class clazz, String mn, Class tc, int pc, Class[] pt) {
        Class[] pt_list;
        Method[] list = clazz.getDeclaredMethods();
        int i = 0;
        while (i < list.length) {
            Method method = list[i];
            if (!method.getName().equals(mn) || method.getReturnType() != tc || (pt_list = method.getParameterTypes()).length != pc) {
                i++;
            } else {
                int j = 0;
                while (j < pc) {
                    if (pt_list[j] != pt[j]) {
                        break;
                    }
                    j++;
                }
                if (j >= pc) {
                    return method;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Stores the caller's array reference as it is.
     */
    public static void setStringTable(String[] table) {
        stringTable = table;
    }

    /**
     * The first character of str selects the lookup kind. The member itself comes from the key,
     * through resolveField for field kinds or resolveMethod for the rest. Kind 236 uses
     * findVirtual, kind 86 uses findStatic, and any other non-field kind uses findSpecial with the
     * lookup class as caller.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String str, MethodType invokedType, long key) {
        MethodHandle handle;
        char kind = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            // Field kinds: getter, setter, static getter, static setter
            if (kind == 246 || kind == 229 || kind == 74 || kind == 98) {
                field = resolveField(key);
                Class<?> findClass = field.getDeclaringClass();
                String name = field.getName();
                Class returnType = field.getType();
                if (kind == 246) {
                    handle = lookup.findGetter(findClass, name, returnType);
                } else if (kind == 229) {
                    handle = lookup.findSetter(findClass, name, returnType);
                } else if (kind == 74) {
                    handle = lookup.findStaticGetter(findClass, name, returnType);
                } else {
                    handle = lookup.findStaticSetter(findClass, name, returnType);
                }
            } else {
                method = resolveMethod(key);
                Class<?> findClass2 = method.getDeclaringClass();
                String name2 = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 236) {
                    handle = lookup.findVirtual(findClass2, name2, methodType);
                } else if (kind == 86) {
                    handle = lookup.findStatic(findClass2, name2, methodType);
                } else {
                    handle = lookup.findSpecial(findClass2, name2, methodType, lookup.lookupClass());
                }
            }
            // Adds an ignored long parameter at the last position so the handle fits the call
            // site's shape. For example, an invokedType of (int,long)String has parameterCount 2,
            // so a long is inserted at index 1 after the int argument.
            MethodHandle dropArguments = MethodHandles.dropArguments(handle, invokedType.parameterCount() - 1, Long.TYPE);
            return dropArguments;
        } catch (Exception exc) {
            // Lookup failures become one RuntimeException that names the member found before the
            // failure, if there was one.
            StringBuilder sb = new StringBuilder();
            sb.append(exc.getClass().getName());
            sb.append(" : ");
            sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            sb.append(" : ");
            sb.append(exc.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The site first points at the handle from invokeHandle, whose parameter list (Lookup,
     * MutableCallSite, String, MethodType, Object[]) matches bootstrapInvoke's.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String str, MethodType mt) {
        MutableCallSite cs = new MutableCallSite(mt);
        try {
            // asCollector gathers all mt.parameterCount() call arguments into an Object[].
            // insertArguments binds lookup, the site, str and mt as the leading four arguments.
            // explicitCastArguments then adapts the Object result to mt's return type.
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class, mt.parameterCount()),
                    0, lookup, cs, str, mt), mt));
            return cs;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + str + " : " + mt.toString(), ex);
        }
    }

    private float readFloatB(Object obj) {
        return this.floatAccessorB.getFloat(obj);
    }

    /**
     * Runs on the first call through a site. It builds the real handle, installs it, and answers
     * this same call, so the caller gets a result even before relinking takes effect.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String str, MethodType invokedType, Object[] args) {
        try {
            // The last call argument must be the Long key. Any other type throws
            // ClassCastException, which is rethrown unchecked below.
            MethodHandle target = createHandle(lookup, callSite, str, invokedType, ((Long) args[args.length - 1]).longValue());
            // After this setTarget, later calls go straight to the resolved member and skip
            // bootstrapInvoke.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, invokedType));
            // Spreads this call's collected arguments back out so the first invocation returns the
            // member's result.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    /**
     * Static entry point for readObject, which needs the instance built by the version 15 and
     * later branch.
     */
    static Object invokeReadObject(DynamicAccessor4 that, Object obj) {
        return that.readObject(obj);
    }

    // Decodes the pooled name selected by the key once and caches it in nameTable
    private static int decodeIndex(long key) {
        // The key's top 18 bits select the pool slot.
        int index = (int) (key >>> 46);
        if (nameTable[index] != null) {
            return index;
        }
        // A non-String slot already holds a resolved object, so no text needs decoding.
        if (!(constantPool[index] instanceof String)) {
            return index;
        }
        int seed = 0;
        // Bits 42 to 47 of the key pick one of the 64 seeds below; the default covers value 63.
        switch ((int) ((key >>> 42) & 63)) {
            case 0:
                seed = 25;
                break;
            case 1:
                seed = 0;
                break;
            case 2:
                seed = 26;
                break;
            case 3:
                seed = 57;
                break;
            case 4:
                seed = 43;
                break;
            case 5:
                seed = 50;
                break;
            case 6:
                seed = 14;
                break;
            case 7:
                seed = 59;
                break;
            case 8:
                seed = 2;
                break;
            case 9:
                seed = 11;
                break;
            case 10:
                seed = 33;
                break;
            case 11:
                seed = 22;
                break;
            case 12:
                seed = 27;
                break;
            case 13:
                seed = 15;
                break;
            case 14:
                seed = 13;
                break;
            case 15:
                seed = 23;
                break;
            case 16:
                seed = 47;
                break;
            case 17:
                seed = 46;
                break;
            case 18:
                seed = 6;
                break;
            case 19:
                seed = 34;
                break;
            case 20:
                seed = 35;
                break;
            case 21:
                seed = 24;
                break;
            case 22:
                seed = 19;
                break;
            case 23:
                seed = 32;
                break;
            case 24:
                seed = 4;
                break;
            case 25:
                seed = 31;
                break;
            case 26:
                seed = 5;
                break;
            case 27:
                seed = 52;
                break;
            case 28:
                seed = 44;
                break;
            case 29:
                seed = 12;
                break;
            case 30:
                seed = 41;
                break;
            case 31:
                seed = 63;
                break;
            case 32:
                seed = 28;
                break;
            case 33:
                seed = 20;
                break;
            case 34:
                seed = 40;
                break;
            case 35:
                seed = 54;
                break;
            case 36:
                seed = 16;
                break;
            case 37:
                seed = 17;
                break;
            case 38:
                seed = 10;
                break;
            case 39:
                seed = 39;
                break;
            case 40:
                seed = 56;
                break;
            case 41:
                seed = 29;
                break;
            case 42:
                seed = 8;
                break;
            case 43:
                seed = 55;
                break;
            case 44:
                seed = 1;
                break;
            case 45:
                seed = 42;
                break;
            case 46:
                seed = 48;
                break;
            case 47:
                seed = 51;
                break;
            case 48:
                seed = 3;
                break;
            case 49:
                seed = 21;
                break;
            case 50:
                seed = 53;
                break;
            case 51:
                seed = 49;
                break;
            case 52:
                seed = 30;
                break;
            case 53:
                seed = 7;
                break;
            case 54:
                seed = 37;
                break;
            case 55:
                seed = 58;
                break;
            case 56:
                seed = 62;
                break;
            case 57:
                seed = 60;
                break;
            case 58:
                seed = 61;
                break;
            case 59:
                seed = 36;
                break;
            case 60:
                seed = 9;
                break;
            case 61:
                seed = 45;
                break;
            case 62:
                seed = 38;
                break;
            default:
                seed = 18;
                break;
        }
        // Splits the low 42 bits into six 7-bit groups, highest first, and subtracts the seed
        // modulo 128. For example, group 10 with seed 25 gives -15, which wraps to 113.
        int[] keyWord = new int[6];
        for (int k = 0; k < keyWord.length; k++) {
            int v = (int) ((key >>> (7 * (5 - k))) & 127) - seed;
            if (v < 0) v += 128;
            keyWord[k] = v;
        }
        char[] buf = ((String) constantPool[index]).toCharArray();
        // XORs each character with the key words in a cycle, so character 7 uses keyWord[1]. A
        // zero key word ends the loop and leaves the remaining characters unchanged.
        for (int k = 0; k < buf.length; k++) {
            int v = keyWord[k % keyWord.length];
            if (v == 0) break;
            buf[k] = (char) (buf[k] ^ v);
        }
        nameTable[index] = new String(buf);
        return index;
    }

    /**
     * Fills the pool before any key is resolved.
     */
    private static void initConstants() {
        constantPool[0] = "";
        constantPool[1] = Integer.TYPE;
        // Presetting the name makes decodeIndex return at its cache check. resolveClass then finds
        // a Class in slot 1 and returns Integer.TYPE without calling Class.forName.
        nameTable[1] = "java/lang/Integer";
        constantPool[2] = "";
        constantPool[3] = "";
        constantPool[4] = "";
    }

    /**
     * Requires objectAccessor, which only the version 15 and later branch sets.
     */
    private Object readObject(Object obj) {
        return this.objectAccessor.get(obj);
    }

    /**
     * Static entry points for the private float readers, taking the instance explicitly.
     */
    static float invokeReadFloatA(DynamicAccessor4 that, Object obj) {
        return that.readFloatA(obj);
    }

    static float invokeReadFloatC(DynamicAccessor4 that, Object obj) {
        return that.readFloatC(obj);
    }

    private float readFloatA(Object obj) {
        return this.floatAccessorA.getFloat(obj);
    }

    /**
     * Looks at declared methods first, then searches superinterfaces depth-first in getInterfaces
     * order. Superclasses are not walked here; resolveMethod does that itself.
     */
    private static Method findMethodInHierarchy(Class clazz, String mn, Class tc, int pc, Class[] pt) {
        Method method = findDeclaredMethod(clazz, mn, tc, pc, pt);
        if (method != null) {
            return method;
        }
        Class[] list = clazz.getInterfaces();
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.length; i++) {
            Method method2 = findMethodInHierarchy(list[i], mn, tc, pc, pt);
            if (method2 != null) {
                return method2;
            }
        }
        return null;
    }

    static float invokeReadFloatB(DynamicAccessor4 that, Object obj) {
        return that.readFloatB(obj);
    }

    /**
     * Returns the current static table reference.
     */
    public static String[] getStringTable() {
        return stringTable;
    }

    /**
     * The cast throws ClassCastException if the accessor yields a non-String value.
     */
    private String readString(Object obj) {
        return (String) this.stringAccessor.get(obj);
    }

    /**
     * Same search order as findMethodInHierarchy: declared fields, then superinterfaces
     * depth-first, with no superclass walk.
     */
    private static Field findFieldInHierarchy(Class clazz, String name, Class tc) {
        Field field = findDeclaredField(clazz, name, tc);
        if (field != null) {
            return field;
        }
        Class[] list = clazz.getInterfaces();
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.length; i++) {
            Field field2 = findFieldInHierarchy(list[i], name, tc);
            if (field2 != null) {
                return field2;
            }
        }
        return null;
    }

    // Entry layout: owner class, method name, parameter classes, return class; separated by '\b', classes in base 36
    private static Method resolveMethod(long key) {
        // A slot already holding a Method is returned at once.
        int list_idx = decodeIndex(key);
        if (!(constantPool[list_idx] instanceof String)) {
            return (Method) constantPool[list_idx];
        }
        String target = nameTable[list_idx];
        int marker = target.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(target.substring(0, marker), 36));
        int marker2 = marker + 1;
        int marker3 = target.indexOf('\b', marker2);
        String mn = target.substring(marker2, marker3);
        // Counts the separators after the name; each parameter and the return segment ends with
        // one. For example, owner, name, A, B, R with a separator after each segment gives pc 3:
        // two parameter types and return type R.
        int pc = -1;
        int marker4 = marker3;
        do {
            pc++;
            marker4++;
        } while ((marker4 = target.indexOf('\b', marker4)) > -1);
        // The entry needs at least the return segment after the name, or pc is 0 and the array
        // size goes negative.
        Class[] tmp_ptypes = new Class[(pc - 1)];
        Class rc = null;
        int pt_idx = marker3 + 1;
        // The final segment is left in rc as the return type; earlier segments fill the parameter
        // types.
        for (int pt2_idx = 0; pt2_idx < pc; pt2_idx++) {
            int marker5 = target.indexOf('\b', pt_idx);
            rc = resolveClass(Long.parseLong(target.substring(pt_idx, marker5), 36));
            if (pt2_idx < pc - 1) {
                tmp_ptypes[pt2_idx] = rc;
            }
            pt_idx = marker5 + 1;
        }
        // First pass: declared methods up the superclass chain, stopping after java.lang.Object.
        // When getSuperclass returns null, as for an interface, the walk continues from the class
        // resolved by a fixed key.
        Class clazz = owner;
        while (true) {
            Method m = findDeclaredMethod(clazz, mn, rc, pc - 1, tmp_ptypes);
            if (m != null) {
                constantPool[list_idx] = m;
                return m;
            }
            if (clazz.getName().equals("java.lang.Object")) {
                break;
            }
            clazz = clazz.getSuperclass();
            if (clazz == null) {
                clazz = resolveClass(274867029983972L);
            }
        }
        // Second pass: the superinterfaces of each class on the same chain, searched recursively.
        // It runs only after the first pass finds nothing.
        Class clazz3 = owner;
        while (true) {
            Class[] list = clazz3.getInterfaces();
            if (list != null) {
                for (int k = 0; k < list.length; k++) {
                    Method m2 = findMethodInHierarchy(list[k], mn, rc, pc - 1, tmp_ptypes);
                    if (m2 != null) {
                        constantPool[list_idx] = m2;
                        return m2;
                    }
                }
            }
            if (clazz3.getName().equals("java.lang.Object")) {
                break;
            }
            clazz3 = clazz3.getSuperclass();
            if (clazz3 == null) {
                clazz3 = resolveClass(274867029983972L);
            }
        }
        // The message lists owner, return type, name and parameter types, so a failed resolution
        // can be matched to its entry.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ");
        sb.append(owner.getName());
        sb.append(' ');
        sb.append(rc.getName());
        sb.append(' ');
        sb.append(mn);
        sb.append('(');
        for (int k3 = 0; k3 < pc - 1; k3++) {
            sb.append(tmp_ptypes[k3].getName());
            if (k3 + 1 < pc - 1) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Field entries have three segments: owner class and field name each end in a separator, and
     * the type class runs to the end of the string. A slot already holding a Field is returned at
     * once.
     */
    private static Field resolveField(long key) {
        int list_idx = decodeIndex(key);
        if (!(constantPool[list_idx] instanceof String)) {
            return (Field) constantPool[list_idx];
        }
        String target = nameTable[list_idx];
        int marker = target.indexOf('\b');
        Class clazz = resolveClass(Long.parseLong(target.substring(0, marker), 36));
        int marker2 = marker + 1;
        int marker3 = target.indexOf('\b', marker2);
        String name = target.substring(marker2, marker3);
        int marker4 = marker3 + 1;
        Class type_class = resolveClass(Long.parseLong(target.substring(marker4), 36));
        Class tmp_clazz = clazz;
        // At each level, declared fields are checked first, then superinterfaces, then the walk
        // moves to the superclass. Reaching java.lang.Object without a match throws.
        while (true) {
            Field field = findDeclaredField(tmp_clazz, name, type_class);
            if (field != null) {
                constantPool[list_idx] = field;
                return field;
            }
            Class[] list = tmp_clazz.getInterfaces();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    Field field2 = findFieldInHierarchy(list[i], name, type_class);
                    if (field2 != null) {
                        constantPool[list_idx] = field2;
                        return field2;
                    }
                }
            }
            if (tmp_clazz.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ");
                sb.append(clazz.getName());
                sb.append(' ');
                sb.append(type_class.getName());
                sb.append(' ');
                sb.append(name);
                throw new RuntimeException(sb.toString());
            }
            tmp_clazz = tmp_clazz.getSuperclass();
            if (tmp_clazz == null) {
                tmp_clazz = resolveClass(274867029983972L);
            }
        }
    }

    /**
     * The single-argument Class.forName loads with this class's defining loader and initializes
     * the class. The resolved Class replaces the string entry in the slot.
     */
    private static Class resolveClass(long key) {
        Class clazz = null;
        int list_idx = decodeIndex(key);
        if (constantPool[list_idx] instanceof String) try {  clazz = Class.forName(nameTable[list_idx]);  constantPool[list_idx] = clazz;
            return clazz;
        } catch (Exception ex) {
            // Only the exception's text is kept in the new RuntimeException.
            throw new RuntimeException(ex.toString());
        }
        // The slot must hold a Class at this point, as slot 1 does.
        clazz =   (Class) constantPool[list_idx];
        return clazz;
    }

   
    /**
     * Generic throw that lets checked throwables pass unwrapped. The declared return type allows
     * callers to write throw rethrow(x).
     */
    private static <T extends Throwable>
    RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
    
    /**
     * Builds the call site on first use and stores it in cell 0. A LinkageError during linking is
     * stored instead, so every later call rethrows that same error.
     */
    private static String siteString0(int a0,long a1){CallSiteLinkage q=CallSiteLinkage.cells.get(0);if(q==null){try{q=CallSiteLinkage.keep(0,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
    catch(LinkageError f1){q=CallSiteLinkage.keep(0,null,f1);}}
    // invokeExact requires exactly (int,long)String, the type from stringSiteType. The long
    // becomes the key that bootstrapInvoke reads.
    try{return(String)((CallSite)q.get()).getTarget().invokeExact(a0,a1);}
    catch(Throwable f2){throw CallSiteLinkage.pass(f2);}}
    /**
     * Looks up a static method of this class with bootstrapType, the shape of bootstrapCallSite,
     * and caches it in cell 1. Reflective failures are turned into a LinkageError by failure and
     * cached the same way.
     */
    private static MethodHandle bootstrapHandle(){CallSiteLinkage q=CallSiteLinkage.cells.get(1);if(q==null){try{q=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(DynamicAccessor4.class,"",bootstrapType()),null);}
    catch(ReflectiveOperationException f1){q=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(f1));}
    catch(LinkageError f2){q=CallSiteLinkage.keep(1,null,f2);}}
    return(MethodHandle)q.get();}
    private static MethodType bootstrapType(){Class<?>[]a=new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};return MethodType.methodType(CallSite.class,a);}
    /**
     * Shape shared by all eight siteString helpers and the call sites they invoke.
     */
    private static MethodType stringSiteType(){Class<?>[]a=new Class<?>[]{int.class,long.class};return MethodType.methodType(String.class,a);}
    /**
     * Same pattern as siteString0, using cell 2. siteString2 and siteString3 use cells 3 and 4,
     * and all four feed the version 15 and later branch.
     */
    private static String siteString1(int a0,long a1){CallSiteLinkage q=CallSiteLinkage.cells.get(2);if(q==null){try{q=CallSiteLinkage.keep(2,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
    catch(LinkageError f1){q=CallSiteLinkage.keep(2,null,f1);}}
    try{return(String)((CallSite)q.get()).getTarget().invokeExact(a0,a1);}
    catch(Throwable f2){throw CallSiteLinkage.pass(f2);}}
    private static String siteString2(int a0,long a1){CallSiteLinkage q=CallSiteLinkage.cells.get(3);if(q==null){try{q=CallSiteLinkage.keep(3,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
    catch(LinkageError f1){q=CallSiteLinkage.keep(3,null,f1);}}
    try{return(String)((CallSite)q.get()).getTarget().invokeExact(a0,a1);}
    catch(Throwable f2){throw CallSiteLinkage.pass(f2);}}
    private static String siteString3(int a0,long a1){CallSiteLinkage q=CallSiteLinkage.cells.get(4);if(q==null){try{q=CallSiteLinkage.keep(4,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
    catch(LinkageError f1){q=CallSiteLinkage.keep(4,null,f1);}}
    try{return(String)((CallSite)q.get()).getTarget().invokeExact(a0,a1);}
    catch(Throwable f2){throw CallSiteLinkage.pass(f2);}}
    /**
     * siteString4 through siteString7 feed the other constructor branch through cells 5 to 8. Each
     * site links independently of the others.
     */
    private static String siteString4(int a0,long a1){CallSiteLinkage q=CallSiteLinkage.cells.get(5);if(q==null){try{q=CallSiteLinkage.keep(5,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
    catch(LinkageError f1){q=CallSiteLinkage.keep(5,null,f1);}}
    try{return(String)((CallSite)q.get()).getTarget().invokeExact(a0,a1);}
    catch(Throwable f2){throw CallSiteLinkage.pass(f2);}}
    private static String siteString5(int a0,long a1){CallSiteLinkage q=CallSiteLinkage.cells.get(6);if(q==null){try{q=CallSiteLinkage.keep(6,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
    catch(LinkageError f1){q=CallSiteLinkage.keep(6,null,f1);}}
    try{return(String)((CallSite)q.get()).getTarget().invokeExact(a0,a1);}
    catch(Throwable f2){throw CallSiteLinkage.pass(f2);}}
    private static String siteString6(int a0,long a1){CallSiteLinkage q=CallSiteLinkage.cells.get(7);if(q==null){try{q=CallSiteLinkage.keep(7,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
    catch(LinkageError f1){q=CallSiteLinkage.keep(7,null,f1);}}
    try{return(String)((CallSite)q.get()).getTarget().invokeExact(a0,a1);}
    catch(Throwable f2){throw CallSiteLinkage.pass(f2);}}
    private static String siteString7(int a0,long a1){CallSiteLinkage q=CallSiteLinkage.cells.get(8);if(q==null){try{q=CallSiteLinkage.keep(8,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
    catch(LinkageError f1){q=CallSiteLinkage.keep(8,null,f1);}}
    try{return(String)((CallSite)q.get()).getTarget().invokeExact(a0,a1);}
    catch(Throwable f2){throw CallSiteLinkage.pass(f2);}}
    /**
     * Caches in cell 9 a static method handle whose type, from invokeType, matches
     * bootstrapInvoke's parameter list.
     */
    private static MethodHandle invokeHandle(){CallSiteLinkage q=CallSiteLinkage.cells.get(9);if(q==null){try{q=CallSiteLinkage.keep(9,MethodHandles.lookup().findStatic(DynamicAccessor4.class,"",invokeType()),null);}
    catch(ReflectiveOperationException f1){q=CallSiteLinkage.keep(9,null,CallSiteLinkage.failure(f1));}
    catch(LinkageError f2){q=CallSiteLinkage.keep(9,null,f2);}}
    return(MethodHandle)q.get();}
    private static MethodType invokeType(){Class<?>[]a=new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};return MethodType.methodType(Object.class,a);}

    /**
     * Holds a lazily computed value, or the LinkageError raised while computing it, for one
     * numbered cell.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 and cells 2 to 8 hold the eight call sites, cell 1 the bootstrap handle, and cell
         * 9 the handle behind each site's first target.
         */
        static final AtomicReferenceArray<CallSiteLinkage>cells=new AtomicReferenceArray<CallSiteLinkage>(10);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value,LinkageError error){this.value=value;this.error=error;}
        /**
         * compareAndSet keeps the first stored result when threads race, and every caller gets
         * back whatever the cell holds afterwards.
         */
        static CallSiteLinkage keep(int id,Object value,LinkageError error){cells.compareAndSet(id,null,new CallSiteLinkage(value,error));return cells.get(id);}
        /**
         * A stored error is thrown on every read, so a failed link keeps failing the same way.
         */
        Object get(){if(error!=null)throw error;return value;}
        /**
         * Rejects a bootstrap result that is not a CallSite, or whose target type differs from the
         * requested type in arguments[2]. Errors pass through unchanged; other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap,Object...arguments){try{Object made=bootstrap.invokeWithArguments(arguments);if(!(made instanceof CallSite))throw new ClassCastException();if(!((CallSite)made).getTarget().type().equals(arguments[2]))throw new WrongMethodTypeException();return made;}catch(Error f){throw f;}catch(Throwable f){throw new BootstrapMethodError(f);}}
        static Object constant(MethodHandle bootstrap,Object...arguments){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));}catch(Error f){throw f;}catch(Throwable f){throw new BootstrapMethodError(f);}}
        /**
         * Keeps a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their matching errors, and anything
         * else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException f){if(f.getCause()instanceof LinkageError)return(LinkageError)f.getCause();LinkageError out=new IncompatibleClassChangeError(f.getMessage());if(f instanceof IllegalAccessException)out=new IllegalAccessError(f.getMessage());if(f instanceof NoSuchMethodException)out=new NoSuchMethodError(f.getMessage());if(f instanceof NoSuchFieldException)out=new NoSuchFieldError(f.getMessage());out.initCause(f.getCause()==null?f:f.getCause());return out;}
        /**
         * Rethrows any throwable unwrapped, like rethrow above.
         */
        static<T extends Throwable>RuntimeException pass(Throwable f)throws T{throw(T)f;}
    }
}
