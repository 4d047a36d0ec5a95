/*
 * Resolves classes, methods and fields from packed long keys and links them to method handles
 * through call sites. A key's high bits index the shared constants table. decodeIndex turns a text
 * entry into a name in nameCache, and the resolvers then replace that entry with the Class, Method
 * or Field so later lookups return the cached object. createCallSite builds a MutableCallSite
 * whose first call collects its arguments and hands them to the handle from bootstrapHandleAlt.
 * bootstrapInvoke15 resolves the real handle through resolveHandle41, installs it as the target
 * and runs it. LinkageCell keeps bootstrap handles and call sites, or the LinkageError raised
 * while building them, in four fixed slots.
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

/**
 * Each instance holds one handler built in the constructor; all lookup state is static and shared
 * by every instance.
 */
public class IndyBridge3 extends BaseAccessor {

    private ReflectiveCallSite handler;

    public IndyBridge3() {
        super(Binding.INDY_BRIDGE);
        // Both string arguments come from call sites in LinkageCell slots 0 and 2, each linked on
        // its first use; the int and key pairs go to the site targets unchanged.
        handler = newCallRefByName(siteFirst(2271, 297856511661693L), true, siteSecond(2272, 297856511661693L)); 
    }

    public Object[] dispatch(Object value) {
        return handler.invokeObjectArray(value);
    }

    /**
     * Returns the Class for a key, loading it by name on first use and storing it over the text
     * entry so later calls skip Class.forName; a load failure surfaces as a RuntimeException
     * carrying only the exception's text.
     */
    private static Class resolveClass45(long pr) {
        Class ret = null;
        long name = pr;
        int index = decodeIndex(name);

        Object obj = constants[index]; 
        try { 
            if(obj instanceof String) { 
                ret = Class.forName(nameCache[index]);
                constants[index] = ret;
                return ret;
            }
        } catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
        // An entry that is no longer a String is taken as an already resolved Class.
        ret = (Class)obj;
        return ret;
    }

    private static Method resolveMethod46(long pr) {
        Method ret = null;
        long name = pr;
        int index = decodeIndex(name);

        Object obj = constants[index];
        
        if(obj instanceof String) {
            String str = nameCache[index];
            StringBuffer buf = null;
            Class ownrCls = null;
            String mthNm = null;
            Class retType = null;

            Class method_arg_types[] = null;
            // The text splits on char 8: the owner key in base 36, then the method name, then type
            // keys that each end with their own char 8.
            int x = str.indexOf((char)8);
            ownrCls = resolveClass45(Long.parseLong(str.substring(0, x), 36));
            int y = str.indexOf((char)8, x+1);
            mthNm = str.substring(x+1, y);
            // count the type entries that follow the method name
            int idx = -1;
            int pos = y;
            do {
                idx++;
                pos++;
            } while((pos = str.indexOf((char)8, pos)) > -1);
            // Worked example: one argument type plus a return type gives two terminated entries,
            // so idx ends at 2 and the array gets length 1; a method with no arguments gives idx 1
            // and an empty array.
            method_arg_types = new Class[idx-1];
            // argument types come first, the last entry is the return type
            int start = y + 1;
            for(int z = 0; z < idx; z++) {
                x = str.indexOf((char)8, start);
                // retType is overwritten on each pass, so after the loop it holds the last entry.
                retType = resolveClass45(Long.parseLong(str.substring(start, x), 36));
                if(z < method_arg_types.length) {
                    method_arg_types[z] = retType;
                }
                start = x + 1;
            }

            Class csrch = ownrCls;

            // The first pass checks the declared methods of the owner and each superclass,
            // stopping once java.lang.Object has been searched.
            do {
                ret = findMethod(csrch, mthNm, retType, method_arg_types.length, method_arg_types);
                if(ret != null) {
                    constants[index] = ret;
                    return ret;
                }
                if(csrch.getName().equals("java.lang.Object")) break;
                csrch = csrch.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, and the walk then
                // continues from the class held by the fallback key instead of ending.
                if(csrch == null) {
                    csrch = resolveClass45(276716482088043L);
                }
            } while(true);

            // The second pass checks, for every class in the same chain, its direct interfaces
            // and, recursively, their superinterfaces.
            csrch = ownrCls;
            do {
                Class ifs[] = csrch.getInterfaces();
                if(ifs != null) {
                    for(int z=0; z<ifs.length; z++) {
                        ret = findInterfaceMethod(ifs[z], mthNm, retType, method_arg_types.length, method_arg_types);
                        if(ret != null) {
                            constants[index] = ret;
                            return ret;
                        }
                    }
                }
                if(csrch.getName().equals("java.lang.Object")) {
                    break;
                }
                csrch = csrch.getSuperclass();
                if(csrch == null) {
                    csrch = resolveClass45(276716482088043L);
                }
            } while(true);

            // Reached only when neither pass matched; the message lists owner, return type, name
            // and argument types in declaration order.
            buf = new StringBuffer();
            buf.append("NoSuchMethodException in ")
                .append(ownrCls.getName())
                .append(' ')
                .append(retType.getName())
                .append(' ')
                .append(mthNm)
                .append((char)0x28);
            for(idx = 0; idx < method_arg_types.length; ) {
                buf.append(method_arg_types[idx].getName());
                if(++idx < method_arg_types.length) {
                    buf.append((char)0x2c)
                                .append((char)0x20);
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        } else {
            ret = (Method)obj;
        }
        return ret;
    }

    /**
     * The field text holds owner key, field name and type key separated by char 8; the type key
     * runs to the end with no trailing separator.
     */
    private static Field resolveField46(long pr) {
        Field ret = null;
        long name = pr;
        int index = decodeIndex(name);

        Object obj = constants[index];
        
        if(obj instanceof String) {
            String str = nameCache[index];
            StringBuffer buf = null;
            Class ownrCls = null;
            String fldNm = null;
            Class fldType = null;

            int x = str.indexOf((char)8);
            ownrCls = resolveClass45(Long.parseLong(str.substring(0, x), 36));
            int y = str.indexOf((char)8, x+1);
            fldNm = str.substring(x+1, y);
            fldType = resolveClass45(Long.parseLong(str.substring(y+1), 36));

            Class csrch = ownrCls;

            // Each class is checked for declared fields and then its interfaces before moving to
            // its superclass, so a field in a subclass's interface is found before one declared in
            // a superclass.
            do {
                ret = findField(csrch, fldNm, fldType);
                if(ret != null) {
                    constants[index] = ret;
                    return ret;
                }
                Class ifs[] = csrch.getInterfaces();
                if(ifs != null) {
                    for(int z=0; z<ifs.length; z++) {
                        ret = findInterfaceField(ifs[z], fldNm, fldType);
                        if(ret != null) { 
                            constants[index] = ret;
                            return ret;
                        }
                    }
                }
                // Object has already been searched when this check runs, so no match anywhere in
                // the chain throws.
                if(csrch.getName().equals("java.lang.Object")) {
                    buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ")
                                .append(ownrCls.getName())
                                .append(' ')
                                .append(fldType.getName())
                                .append(' ')
                                .append(fldNm);
                    throw new RuntimeException(buf.toString());
                }
                csrch = csrch.getSuperclass();
                if(csrch == null) {
                    csrch = resolveClass45(276716482088043L);
                }
            } while(true);
        } else {
            ret = (Field)obj;
        }
        return ret;
    }

    /**
     * Matches only the exact name, the identical return Class and identical parameter Classes in
     * order, with no boxing, widening or subtype match; getDeclaredMethods covers only cls itself,
     * so inherited methods are reached by the callers' walks.
     */
    private static Method findMethod(Class cls, String name, Class rvalue, int numArgs, Class [] args) {
        Method[] ms = cls.getDeclaredMethods();

        Search:
        for(int z=0; z< ms.length; z++) {
            if(ms[z].getName().equals(name)) {
                if(ms[z].getReturnType() == rvalue) {
                    Class [] cs = ms[z].getParameterTypes();
                    if(cs.length == numArgs) {
                        for(int x=0; x<numArgs; x++) {
                            // A mismatching parameter skips to the next declared method rather
                            // than ending the search.
                            if(cs[x] != args[x]) continue Search;
                        }
                        return ms[z];
                    }
                }
            }
        }
        return null;
    }


    /**
     * Requires an exact name and the identical field type; the first declared match wins.
     */
    private static Field findField(Class cls, String name, Class rvalue) {
        Field[] fs = cls.getDeclaredFields();

        for(int z=0; z<fs.length; z++) {
            if(fs[z].getName().equals(name)) {
                if(fs[z].getType() == rvalue) {
                    return fs[z];
                }
            }
        }
        return null;
    }

    /**
     * Searches depth-first through superinterfaces and returns the first match.
     */
    private static Method findInterfaceMethod(Class cls, String name, Class rvalue, int numArgs, Class [] args) {
        Method ret = null;

        ret = findMethod(cls, name, rvalue, numArgs, args);

        if(ret != null) return ret;

        Class ifs[] = cls.getInterfaces();
        if(ifs != null) {
            for(int z=0; z<ifs.length; z++) {
                ret = findInterfaceMethod(ifs[z], name, rvalue, numArgs, args);
                if(ret != null) return ret;
            }
        }
        return null;
    } 

    /**
     * Same depth-first order as findInterfaceMethod, for fields.
     */
    private static Field findInterfaceField(Class cls, String name, Class rvalue) {
        Field ret = findField(cls, name, rvalue);
        if(ret != null) return ret;

        Class ifs[] = cls.getInterfaces();
        if(ifs != null) {
            for(int z=0; z<ifs.length; z++) {
                ret = findInterfaceField(ifs[z], name, rvalue);
                if(ret != null) return ret;
            }
        }
        return null;
    }

    /**
     * Each slot starts as text and is replaced in place by its resolved object; the String checks
     * in the resolvers tell the two states apart.
     */
    private static final Object constants[] = new Object[5];

    /**
     * Filled lazily by decodeIndex; a non-null slot means that entry's name is ready.
     */
    private static final String nameCache[] = new String[5];

    static {
        initConstants();
    }

    /**
     * Slot 1 holds a Class and a name from the start, so decodeIndex returns at once and
     * resolveClass45 returns that Class directly.
     */
    private static void initConstants() {
        constants[0] = "";
        nameCache[1] = "java/lang/Integer";
        constants[1] = int.class;
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    // Decodes the entry at the index packed into the key and caches the plain name.
    private static int decodeIndex(long n) {
        
        // The top 18 bits give the index, so any key below 2^46 selects slot 0.
        int idx = (int)(n >>> 46);

        if(nameCache[idx] != null) return idx;

        Object obj = constants[idx];

        // An entry already replaced by its resolved object has no text to process.
        if(!(obj instanceof String)) return idx;

        // Six bits starting at bit 42 pick the offset from the switch; the value 63 has no case
        // and keeps the default of 6.
        int z = (int)(n >>> 42);

        z &= 0x3fl;
        int c0 = 6;

            switch(z) {
                case 0:   c0 = 44; break;
                case 1:   c0 = 45; break;
                case 2:   c0 = 11; break;
                case 3:   c0 = 13; break;
                case 4:   c0 = 61; break;
                case 5:   c0 = 37; break;
                case 6:   c0 = 2; break;
                case 7:   c0 = 38; break;
                case 8:   c0 = 22; break;
                case 9:   c0 = 63; break;
                case 10:   c0 = 56; break;
                case 11:   c0 = 26; break;
                case 12:   c0 = 8; break;
                case 13:   c0 = 58; break;
                case 14:   c0 = 15; break;
                case 15:   c0 = 23; break;
                case 16:   c0 = 20; break;
                case 17:   c0 = 39; break;
                case 18:   c0 = 46; break;
                case 19:   c0 = 42; break;
                case 20:   c0 = 24; break;
                case 21:   c0 = 35; break;
                case 22:   c0 = 52; break;
                case 23:   c0 = 62; break;
                case 24:   c0 = 1; break;
                case 25:   c0 = 54; break;
                case 26:   c0 = 32; break;
                case 27:   c0 = 30; break;
                case 28:   c0 = 40; break;
                case 29:   c0 = 17; break;
                case 30:   c0 = 12; break;
                case 31:   c0 = 19; break;
                case 32:   c0 = 18; break;
                case 33:   c0 = 7; break;
                case 34:   c0 = 5; break;
                case 35:   c0 = 49; break;
                case 36:   c0 = 0; break;
                case 37:   c0 = 60; break;
                case 38:   c0 = 16; break;
                case 39:   c0 = 51; break;
                case 40:   c0 = 48; break;
                case 41:   c0 = 53; break;
                case 42:   c0 = 31; break;
                case 43:   c0 = 27; break;
                case 44:   c0 = 47; break;
                case 45:   c0 = 55; break;
                case 46:   c0 = 59; break;
                case 47:   c0 = 57; break;
                case 48:   c0 = 36; break;
                case 49:   c0 = 43; break;
                case 50:   c0 = 34; break;
                case 51:   c0 = 41; break;
                case 52:   c0 = 3; break;
                case 53:   c0 = 21; break;
                case 54:   c0 = 14; break;
                case 55:   c0 = 4; break;
                case 56:   c0 = 33; break;
                case 57:   c0 = 10; break;
                case 58:   c0 = 29; break;
                case 59:   c0 = 25; break;
                case 60:   c0 = 28; break;
                case 61:   c0 = 9; break;
                case 62:   c0 = 50; break;
            }; 

        // The low 42 bits form six 7-bit fields, the first from bits 35-41 and the last from bits
        // 0-6, each reduced by the offset and wrapped into 0..127: a field of 3 with an offset of
        // 44 gives -41, then 87.
        int [] decodeData = new int[6]; 
        for(int i=0; i<decodeData.length; i++) {
            long l = n >>> 7 * (decodeData.length-(i+1));
            l &= 0x7f;
            int lo = (int)(l);
            lo -= c0;
            if(lo < 0) lo += 128;
            decodeData[i] = lo;
        }
        char[] nameBytes = ((String)obj).toCharArray();

        // Characters are XORed with the fields in turn, cycling every six characters; a zero field
        // stops the loop and leaves that character and all later ones as stored.
        for(int ix=0; ix<nameBytes.length; ix++) {
            int key = decodeData[ix % decodeData.length];
            if(key == 0) {
                break;
            } else {
                nameBytes[ix] ^= key;
            }
        }
        
        // Only nameCache changes here; constants keeps the text until a resolver replaces it.
        nameCache[idx] = new String(nameBytes);

        return idx;
    }


    /**
     * Each slot of cells keeps one linkage result, either a value or the LinkageError raised while
     * computing it, so a failure is rethrown on every later get instead of being retried.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells =
                         new AtomicReferenceArray<LinkageCell>(4);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored; a thread that loses the race gets
            // the winner's cell back, so every caller sees the same value or error.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2]; Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle of type args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(
                           (Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: access to IllegalAccessError, a missing
         * method or field to NoSuchMethodError or NoSuchFieldError, anything else to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
         * stands, and otherwise the new error's cause is the original cause or the exception
         * itself.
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
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        /**
         * Throws any Throwable unwrapped, checked or not, because T is erased at runtime; the
         * return type lets callers write throw before the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 0 on first use through bootstrapHandle with a (int, long) to String site type,
     * then calls its target; invokeExact needs the exact static types, which the String cast and
     * the int and long arguments supply.
     */
    private static String siteFirst(int pr, long n) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0,
                        LinkageCell.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(pr, n);
        } catch (Throwable t) {
            throw LinkageCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Same as siteFirst but linked separately in slot 2.
     */
    private static String siteSecond(int pr, long n) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2,
                        LinkageCell.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(pr, n);
        } catch (Throwable t) {
            throw LinkageCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Caches in slot 3 a handle to a static method of this class of type invokeSiteType, which
     * matches bootstrapInvoke15's parameters; lookup failures are stored as LinkageErrors.
     */
    private static MethodHandle bootstrapHandleAlt() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(IndyBridge3.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException roe) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(roe));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Caches in slot 1 a static handle of type bootstrapType, the same shape as createCallSite;
     * site passes it a fresh Lookup, an empty name and the site type.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IndyBridge3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(roe));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType stringSiteType() {
            return MethodType.methodType(String.class,
                    new Class<?>[]{int.class, long.class});
        }

    /**
     * Same unwrapped throw as LinkageCell.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodType invokeSiteType() {
            return MethodType.methodType(Object.class,
                    new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                            MethodType.class, Object[].class});
    }

    private static Object bootstrapInvoke15(MethodHandles.Lookup lkp,
                           MutableCallSite cs, String name, MethodType typ, Object[] args) {
        try {
            // The last collected argument must be a Long key; it picks the member to link.
            MethodHandle target = resolveHandle41(lkp, cs, name, typ, (Long) args[args.length - 1]);
            // After this, calls through cs go straight to the cast target instead of coming back
            // here.
            cs.setTarget(MethodHandles.explicitCastArguments(target, typ));
            // This first call runs the uncast target over the collected arguments, key included,
            // since the target already ignores that trailing long.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static MethodType bootstrapType() {
            return MethodType.methodType(CallSite.class,
                    new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
        }

    private static CallSite createCallSite(MethodHandles.Lookup lkp, String name, MethodType typ) {
        // The initial target collects all typ.parameterCount() arguments into an Object[] and
        // prepends lkp, cs, name and typ: for a type (Object, long)Object the pair (a, key)
        // becomes a two-element array.
        MutableCallSite cs = new MutableCallSite(typ);
        try {
            // explicitCastArguments adapts the collector's Object parameters and result to typ,
            // which may use primitives or narrower types.
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandleAlt().asCollector(Object[].class, typ.parameterCount()), 0, lkp, cs, name, typ) , typ));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + typ.toString(), e);
        }
        return cs;
    }


    // The first character of the name selects the kind of member handle to look up.
    private static final MethodHandle resolveHandle41(MethodHandles.Lookup lkp,
                                                      MutableCallSite cs, String name, MethodType typ, long data) {
        MethodHandle target = null;
        char kind = name.charAt(0);
        Method lmthd = null;
        Field lfld = null;
        Class ownerCls = null;
        String mthdNm = null;
        Class fldtyp = null;
        try {
            // The kinds 0xd2, 0xc3, 'd' and 'q' select an instance getter, instance setter, static
            // getter and static setter; any other kind resolves a method.
            if(kind != 0xd2 && kind != 0xc3 && kind != 'd' && kind != 'q') {
                lmthd = resolveMethod46(data);
                ownerCls = lmthd.getDeclaringClass();
                mthdNm = lmthd.getName();
                MethodType mthdTyp = MethodType.methodType(lmthd.getReturnType(),   lmthd.getParameterTypes());
                // 0xc1 gives a virtual handle, 0xfe a static one, and any other method kind a
                // special invocation with the lookup's class as caller.
                if(kind == 0xc1) {
                    target = lkp.findVirtual(ownerCls, mthdNm, mthdTyp);
                } else if(kind == 0xfe) {
                    target = lkp.findStatic(ownerCls, mthdNm, mthdTyp);
                } else {
                    target = lkp.findSpecial(ownerCls, mthdNm, mthdTyp, lkp.lookupClass());
                }
            } else {
                lfld = resolveField46(data);
                ownerCls = lfld.getDeclaringClass();
                mthdNm = lfld.getName();
                fldtyp = lfld.getType();
                if(kind == 0xd2) {
                    target = lkp.findGetter(ownerCls, mthdNm, fldtyp); 
                } else if(kind == 0xc3) {
                    target = lkp.findSetter(ownerCls, mthdNm, fldtyp); 
                } else if(kind == 'd') {
                    target = lkp.findStaticGetter(ownerCls, mthdNm, fldtyp); 
                } else {
                    target = lkp.findStaticSetter(ownerCls, mthdNm, fldtyp); 
                }
            }
            // The site type ends with the key as a long, so an ignored long is added at that
            // position: a static getter ()int under a (long)int site has parameterCount 1, so a
            // long goes in at index 0, giving (long)int.
            target = MethodHandles.dropArguments(target, typ.parameterCount()-1, long.class);
            return target;
        } catch(Exception e ) {
           // Any failure, including a RuntimeException from the resolvers, becomes a new
           // RuntimeException naming the exception class, the resolved member if there is one, and
           // the exception's text.
           throw new RuntimeException(new StringBuilder()
                .append(e.getClass().getName())
                .append(" : ")
                .append((lfld != null) ? lfld.toString() : (lmthd != null) ? lmthd.toString() : " null ")
                .append(" : ")
                .append(e.toString()).toString());
        }
    }

}
