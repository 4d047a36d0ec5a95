/*
 * Resolves fields, methods and classes at run time from packed long keys, and routes calls to them
 * through mutable call sites that relink themselves on first use. A key's top bits pick a slot
 * shared by the cache and names tables. decodeSlot unmasks that slot's text once. resolveClass,
 * resolveMethod and resolveField then parse the text and replace the cache entry with the resolved
 * Class, Method or Field. bootstrap builds a call site whose first target resolves a handle
 * through createHandle, installs it and runs it, so later calls skip resolution. LinkageCell keeps
 * each lazily built handle or call site, or the error from building it, in a shared atomic array.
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

public class LinkResolver extends BaseAccessor {

    /**
     * Status read through getState and setState; resolveCode returns 21 while it is zero.
     */
    private static int state;
    /**
     * Per-slot entries holding masked text until resolved, then the Class, Method or Field that
     * text names. The slot index comes from the key's top bits, so valid keys give 0 to 4.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Unmasked text for each slot, filled once by decodeSlot. A non-null entry marks the slot as
     * decoded, so its mask is never applied twice.
     */
    private static final String[] names = new String[5];
    /**
     * Built per instance from the text bindSite0 returns for this index and key, with int.class as
     * return type and no parameter types; measure invokes it.
     */
    private final ReflectiveCallSite intAccessor = newCallRefOf(bindSite0(186,336930058826182L),true,int.class,new Class[0]);
    /**
     * Built like intAccessor from bindSite1's text, with Binding.OBJECT_CLASS as return type and a
     * single int parameter; accessWith invokes it.
     */
    private final ReflectiveCallSite objectAccessor = newCallRefOf(bindSite1(187,336930058826182L),true,Binding.OBJECT_CLASS,int.class);

    static {
        // Must run before any key is resolved, because every resolver reads cache and names.
        initTables();
        if(getState()!=0) {
            setState(100);
        }
    }

    public LinkResolver() {
        // The two accessor fields are initialized after this super call returns, so BaseAccessor's
        // constructor cannot see them yet.
        super(Binding.BASE_CLASS);
    }

    /**
     * Checks only methods declared on owner itself, not inherited ones. Return and parameter types
     * are compared by identity, so a subtype or boxed type never matches. expected needs at least
     * parameterCount entries. The first match in getDeclaredMethods order wins, and null means no
     * match.
     */
    private static Method findDeclaredMethod(Class owner,String name,Class returnType,int parameterCount,Class[] expected) {
        for(Method method:owner.getDeclaredMethods()) {
            if(method.getName().equals(name)&&method.getReturnType()==returnType) {
                Class[] params=method.getParameterTypes();
                if(params.length==parameterCount) {
                    boolean matches=true;
                    for(int index=0;index<parameterCount;index++) {
                        if(params[index]!=expected[index]) {
                            matches=false;
                            break;
                        }
                    }
                    if(matches) return method;
                }
            }
        }
        return null;
    }

    /**
     * Checks only fields declared on owner, with the exact type by identity; returns null when
     * none match.
     */
    private static Field findDeclaredField(Class owner,String fieldName,Class type) {
        for(Field field:owner.getDeclaredFields()) {
            if(field.getName().equals(fieldName)&&field.getType()==type) return field;
        }
        return null;
    }

    // The first character of the descriptor selects the kind of handle; the trailing long key is dropped from it.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup,MutableCallSite callSite,String descriptor,MethodType type,long key) {
        char opcode=descriptor.charAt(0);
        Method method=null;
        Field field=null;
        MethodHandle result=null;
        try {
            // These four opcodes name fields and map, in order, to instance getter, instance
            // setter, static getter and static setter.
            if(opcode=='i'||opcode=='W'||opcode=='\u00ca'||opcode=='\u00fc') {
                field=resolveField(key);
                Class<?> owner=field.getDeclaringClass();
                String fieldName=field.getName();
                Class<?> fieldClass=field.getType();
                if(opcode=='i') result=lookup.findGetter(owner,fieldName,fieldClass);
                else if(opcode=='W') result=lookup.findSetter(owner,fieldName,fieldClass);
                else if(opcode=='\u00ca') result=lookup.findStaticGetter(owner,fieldName,fieldClass);
                else result=lookup.findStaticSetter(owner,fieldName,fieldClass);
                // The call site passes the key as its last argument, so an ignored long is
                // inserted there. Example: a static getter of type ()int at a site of type
                // (long)int gets long at position 0 and becomes (long)int.
                result=MethodHandles.dropArguments(result,type.parameterCount()-1,long.class);
                return result;
            }
            method=resolveMethod(key);
            Class<?> owner=method.getDeclaringClass();
            String funcName=method.getName();
            MethodType funcType=MethodType.methodType(method.getReturnType(),method.getParameterTypes());
            if(opcode=='\u00ec') result=lookup.findVirtual(owner,funcName,funcType);
            else if(opcode=='\u00ed') result=lookup.findStatic(owner,funcName,funcType);
            else result=lookup.findSpecial(owner,funcName,funcType,lookup.lookupClass());
            result=MethodHandles.dropArguments(result,type.parameterCount()-1,long.class);
            return result;
        } catch(Exception e) {
            // The message holds the exception class, the member if one was resolved (otherwise "
            // null "), and the exception text. The original exception is not attached as the
            // cause.
            StringBuilder message=new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field!=null?field.toString():method!=null?method.toString():" null ")
                .append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * The site starts with a target that has the lookup, the site itself, the name and the type
     * bound first, and collects all call arguments into an Object[]. explicitCastArguments adapts
     * that Object-typed handle to the site's exact type. The name becomes the descriptor that
     * createHandle reads.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup,String name,MethodType type) {
        MutableCallSite call=new MutableCallSite(type);
        try {
            MethodHandle invoker=MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class,type.parameterCount()),0,lookup,call,name,type);
            call.setTarget(MethodHandles.explicitCastArguments(invoker,type));
        } catch(Exception e) {
            StringBuilder message=new StringBuilder();
            message.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(message.toString(),e);
        }
        return call;
    }

    /**
     * The last argument must be the Long key; a different type throws ClassCastException, which is
     * rethrown unchanged. The target is replaced before this call runs, so later calls go straight
     * to the resolved handle. Nothing serializes the first calls, so concurrent callers may each
     * resolve and set an equivalent target.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup,MutableCallSite call,String descriptor,MethodType type,Object[] args) {
        try {
            MethodHandle target=createHandle(lookup,call,descriptor,type,((Long)args[args.length-1]).longValue());
            call.setTarget(MethodHandles.explicitCastArguments(target,type));
            return(Object) target.asSpreader(Object[].class,args.length).invoke(args);
        } catch(Throwable thrown) {
            // The generic cast is erased, so the original Throwable, checked or not, leaves
            // unchanged and unwrapped.
            throw rethrow(thrown);
        }
    }

    public static int getState() {
        return state;
    }

    public static void setState(int value) {
        state=value;
    }

    /**
     * Cell 3 stores either the handle or the error from the lookup. Once stored, every later call
     * returns that same handle or rethrows that same error.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell cell=LinkageCell.cells.get(3);
        if(cell==null) {
            try {
                cell=LinkageCell.keep(3,MethodHandles.lookup().findStatic(LinkResolver.class,"",invokeType2()),null);
            } catch(ReflectiveOperationException cause) {
                cell=LinkageCell.keep(3,null,LinkageCell.failure(cause));
            } catch(LinkageError error) {
                cell=LinkageCell.keep(3,null,error);
            }
        }
        return((MethodHandle)cell.get());
    }

    private static MethodType invokeType2() {
        return MethodType.methodType(Object.class,new Class<?>[] {MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class});
    }

    /**
     * Holds exactly one outcome: a value in ok, or a LinkageError in err that get rethrows.
     */
    private static final class LinkageCell {

        final Object ok;
        final LinkageError err;
        /**
         * Slots 0 and 2 hold the call sites of bindSite0 and bindSite1; slots 1 and 3 hold the
         * handles of bootstrapHandle0 and bootstrapHandle1.
         */
        static final AtomicReferenceArray<LinkageCell> cells=new AtomicReferenceArray<LinkageCell>(4);
        LinkageCell(Object value,LinkageError error) {
            ok=value;
            err=error;
        }

        static LinkageCell keep(int index,Object value,LinkageError error) {
            // compareAndSet installs only into an empty slot. When threads race, the first cell
            // stored wins, and every caller gets that cell back rather than its own.
            cells.compareAndSet(index,null,new LinkageCell(value,error));
            return cells.get(index);
        }

        Object get() {
            if(err!=null) throw err;
            return ok;
        }

        /**
         * args[2] is the expected MethodType, and the produced site's target must have exactly
         * that type. Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot,Object... args) {
            try {
                Object site=boot.invokeWithArguments(args);
                if(!(site instanceof CallSite)) throw new ClassCastException();
                if(!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap handle needs at least two parameters, with Lookup first. Its result is
         * passed through an identity handle for the class in args[2], which checks it against that
         * class.
         */
        static Object constant(MethodHandle boot,Object... args) {
            try {
                if(boot.type().parameterCount()<2||boot.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type picks the error kind. Example: a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) return(LinkageError) thrown.getCause();
            LinkageError res=new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) res=new IllegalAccessError(thrown.getMessage());
            if(thrown instanceof NoSuchMethodException) res=new NoSuchMethodError(thrown.getMessage());
            if(thrown instanceof NoSuchFieldException) res=new NoSuchFieldError(thrown.getMessage());
            if(thrown.getCause()==null) res.initCause(thrown);
            else res.initCause(thrown.getCause());
            return res;
        }

        /**
         * Works like rethrow: the erased cast lets any Throwable escape unchanged.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw(T) thrown;
        }
    }


    /**
     * Static entry that reaches the private measure on the given instance.
     */
    static int countOf(LinkResolver o,Object v) {
        return o.measure(v);
    }

    /**
     * Returns the exception as given, so the catch block rethrows the same object.
     */
    private static ReflectiveException passThrough(ReflectiveException e) {
        return e;
    }

    /**
     * Returns 21 while state is zero, and 0 otherwise.
     */
    public static int resolveCode() {
        int current=getState();
        try {
            if(current==0) return 21;
        } catch(ReflectiveException e) {
            throw passThrough(e);
        }
        return 0;
    }

    private int measure(Object value) {
        return intAccessor.invokeInt(value);
    }

    /**
     * Matches bootstrap's parameter and return types, and is the type bootstrapHandle0 looks up.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class,new Class<?>[] {MethodHandles.Lookup.class,String.class,MethodType.class});
    }

    // Selects the table slot from the key and unmasks its text entry once, with a mask derived from the key.
    private static int decodeSlot(long key) {
        // Bits 46 and up give the slot. Example: a key of 3L<<46 selects slot 3. A slot outside 0
        // to 4 throws ArrayIndexOutOfBoundsException.
        int slot=(int)(key>>>46);
        if(names[slot]!=null) return slot;
        Object encoded=cache[slot];
        // Slots that already hold a resolved Class, Method or Field have nothing to unmask.
        if(!(encoded instanceof String)) return slot;
        int shift=0;
        // Bits 42 to 47 of the key choose one of 64 offsets, each from 0 to 63.
        switch((int)(key>>>42&63L)) {
            case 0:
                shift=47;
                break;
            case 1:
                shift=61;
                break;
            case 2:
                shift=25;
                break;
            case 3:
                shift=43;
                break;
            case 4:
                shift=3;
                break;
            case 5:
                shift=62;
                break;
            case 6:
                shift=19;
                break;
            case 7:
                shift=7;
                break;
            case 8:
                shift=18;
                break;
            case 9:
                shift=53;
                break;
            case 10:
                shift=59;
                break;
            case 11:
                shift=24;
                break;
            case 12:
                shift=20;
                break;
            case 13:
                shift=16;
                break;
            case 14:
                shift=26;
                break;
            case 15:
                shift=55;
                break;
            case 16:
                shift=11;
                break;
            case 17:
                shift=38;
                break;
            case 18:
                shift=17;
                break;
            case 19:
                shift=57;
                break;
            case 20:
                shift=21;
                break;
            case 21:
                shift=0;
                break;
            case 22:
                shift=12;
                break;
            case 23:
                shift=42;
                break;
            case 24:
                shift=40;
                break;
            case 25:
                shift=4;
                break;
            case 26:
                shift=27;
                break;
            case 27:
                shift=49;
                break;
            case 28:
                shift=5;
                break;
            case 29:
                shift=13;
                break;
            case 30:
                shift=9;
                break;
            case 31:
                shift=60;
                break;
            case 32:
                shift=58;
                break;
            case 33:
                shift=1;
                break;
            case 34:
                shift=28;
                break;
            case 35:
                shift=52;
                break;
            case 36:
                shift=32;
                break;
            case 37:
                shift=30;
                break;
            case 38:
                shift=46;
                break;
            case 39:
                shift=14;
                break;
            case 40:
                shift=29;
                break;
            case 41:
                shift=44;
                break;
            case 42:
                shift=36;
                break;
            case 43:
                shift=33;
                break;
            case 44:
                shift=50;
                break;
            case 45:
                shift=56;
                break;
            case 46:
                shift=54;
                break;
            case 47:
                shift=15;
                break;
            case 48:
                shift=34;
                break;
            case 49:
                shift=35;
                break;
            case 50:
                shift=48;
                break;
            case 51:
                shift=22;
                break;
            case 52:
                shift=31;
                break;
            case 53:
                shift=63;
                break;
            case 54:
                shift=41;
                break;
            case 55:
                shift=23;
                break;
            case 56:
                shift=51;
                break;
            case 57:
                shift=8;
                break;
            case 58:
                shift=45;
                break;
            case 59:
                shift=37;
                break;
            case 60:
                shift=6;
                break;
            case 61:
                shift=39;
                break;
            case 62:
                shift=10;
                break;
            case 63:
            default:
                shift=2;
        }
        int offset=shift;
        int[] mask=new int[6];
        // Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts the
        // offset modulo 128. Example: a group of 10 with offset 47 gives -37, wrapped to 91.
        for(int index=0;index<6;index++) {
            int part=(int)(key>>>7*(5-index)&127L)-offset;
            if(part<0) part+=128;
            mask[index]=part;
        }
        char[] chars=((String)encoded).toCharArray();
        // Characters are XORed with the mask values in turn, so character 7 uses mask[1]. A zero
        // mask value stops the loop and leaves the rest of the text as it was.
        for(int index=0;index<chars.length;index++) {
            int maskValue=mask[index%mask.length];
            if (maskValue==0) break;
            chars[index]^=maskValue;
        }
        // cache keeps the masked String, so resolvers still see a String entry and parse the text
        // from names until they store the resolved object.
        names[slot]=new String(chars);
        return slot;
    }

    /**
     * Static entry that reaches the private accessWith on the given instance.
     */
    static Object applyAccessor(LinkResolver o,Object v,int s) {
        return o.accessWith(v,s);
    }

    private Object accessWith(Object v,int s) {
        return objectAccessor.invokeReference(v,s);
    }

    /**
     * Searches owner's declared methods, then its superinterfaces depth first, in declaration
     * order. Superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(Class owner,String name,Class returnType,int parameterCount,Class[] expected) {
        Method method=findDeclaredMethod(owner,name,returnType,parameterCount,expected);
        if(method!=null) return method;
        Class[] interfaces=owner.getInterfaces();
        if(interfaces!=null) for(int index=0;index<interfaces.length;index++) {
            method=findMethodInHierarchy(interfaces[index],name,returnType,parameterCount,expected);
            if(method!=null) return method;
        }
        return null;
    }

    /**
     * Same order as findMethodInHierarchy, but for fields: declared first, then superinterfaces
     * depth first.
     */
    private static Field findFieldInHierarchy(Class owner,String fieldName,Class type) {
        Field field=findDeclaredField(owner,fieldName,type);
        if(field!=null) return field;
        Class[] interfaces=owner.getInterfaces();
        if(interfaces!=null) for(int index=0;index<interfaces.length;index++) {
            field=findFieldInHierarchy(interfaces[index],fieldName,type);
            if(field!=null) return field;
        }
        return null;
    }

    // A method entry holds a base-36 owner key, the method name and base-36 type keys separated by '\b';
    // the last type key is the return type.
    private static Method resolveMethod(long key) {
        int slot=decodeSlot(key);
        Object entry=cache[slot];
        if(entry instanceof String) {
            String details=names[slot];
            int start=details.indexOf('\b');
            // The owner key is resolved through its own slot, which may unmask and load that class
            // first.
            long ownerKey=Long.parseLong(details.substring(0,start),36);
            Class<?> owner=resolveClass(ownerKey);
            start++;
            int nameEnd=details.indexOf('\b',start);
            String name=details.substring(start,nameEnd);
            // Counts the '\b' characters after the name. Every type key, including the last, must
            // end with '\b'. Example: "k\bf\bA\bB\bR\b" gives typeCount 3, parameterCount 2,
            // expected {A, B} and return type R.
            int typeCount=-1;
            int scan=nameEnd;
            do {
                scan++;
                typeCount++;
            } while((scan=details.indexOf('\b',scan))>-1);
            int parameterCount=typeCount-1;
            Class<?>[] expected=new Class[parameterCount];
            int position=nameEnd+1;
            Class<?> returnType=null;
            int end;
            for(int index=0;index<typeCount;index++) {
                // Each key is resolved in turn, so once the loop ends returnType holds the last
                // one, the return type.
                returnType=resolveClass(Long.parseLong(details.substring(position,end=details.indexOf('\b',position)),36));
                if(index<parameterCount) {
                    expected[index]=returnType;
                }
                position=end+1;
            }
            Class<?> current=owner;
            Method method;
            // First pass: declared methods up the superclass chain until java.lang.Object. When a
            // class has no superclass, the walk continues from the class resolved by a fixed key.
            while(true) {
                method=findDeclaredMethod(current,name,returnType,parameterCount,expected);
                if(method!=null) {
                    // Storing the Method replaces the text, so later calls with this key return it
                    // directly.
                    cache[slot]=method;
                    return method;
                }
                if(current.getName().equals("java.lang.Object")) break;
                if((current=current.getSuperclass())==null) {
                    current = resolveClass(223247719108886L);
                }
            }
            // Second pass: the interfaces of each class in the same chain, searched only after no
            // class declared a match.
            current=owner;
            Class[] interfaces;
            while(true) {
                interfaces=current.getInterfaces();
                if(interfaces!=null) for(int index=0;index<interfaces.length;index++) {
                    method=findMethodInHierarchy(interfaces[index],name,returnType,parameterCount,expected);
                    if(method!=null) {
                        cache[slot]=method;
                        return method;
                    }
                }
                if(current.getName().equals("java.lang.Object")) {
                    break;
                }
                if((current=current.getSuperclass())==null) current=resolveClass(223247719108886L);
            }
            // Produces a message such as "NoSuchMethodException in a.B int f(long, int)" and
            // throws it as a RuntimeException.
            StringBuffer message=new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for(int index=0;index<parameterCount;) {
                message.append(expected[index].getName());
                if(++index<parameterCount) message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return(Method) entry;
    }

    // A field entry holds a base-36 owner key, the field name and a base-36 type key separated by '\b'.
    private static Field resolveField(long key) {
        int slot=decodeSlot(key);
        Object entry=cache[slot];
        if(entry instanceof String) {
            String details=names[slot];
            int start=details.indexOf('\b');
            Class<?> owner=resolveClass(Long.parseLong(details.substring(0,start),36));
            start++;
            int nameEnd=details.indexOf('\b',start);
            String name=details.substring(start,nameEnd);
            nameEnd++;
            // Unlike method entries, the type key runs to the end of the text, with no trailing
            // '\b'.
            Class<?> type=resolveClass(Long.parseLong(details.substring(nameEnd),36));
            Class<?> current=owner;
            Field field;
            // At each level, the declared fields are checked before that class's interfaces, in a
            // single pass up the superclass chain.
            while(true) {
                field=findDeclaredField(current,name,type);
                if(field!=null) {
                    cache[slot]=field;
                    return field;
                }
                Class[] interfaces=current.getInterfaces();
                if(interfaces!=null) for(int index=0;index<interfaces.length;index++) {
                    field=findFieldInHierarchy(interfaces[index],name,type);
                    if(field!=null) {
                        cache[slot]=field;
                        return field;
                    }
                }
                if(current.getName().equals("java.lang.Object")) {
                    break;
                }
                if((current=current.getSuperclass())==null) current=resolveClass(223247719108886L);
            }
            // Reached only after java.lang.Object has been checked without a match.
            StringBuffer message=new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
        }
        return(Field) entry;
    }

    private static void initTables() {
        Object[] slots=cache;
        slots[0]="";
        // Slot 1 starts resolved as the primitive int type. Its names entry is set as well, so
        // decodeSlot returns at once and resolveClass returns the Class directly.
        slots[1]=java.lang.Integer.TYPE;
        names[1]="java/lang/Integer";
        slots[2]="";
        slots[3]="";
        slots[4]="";
    }

    /**
     * The key must point at a class slot. A slot already holding a Method or Field fails the cast,
     * and a failed Class.forName is rethrown with its text only.
     */
    private static Class resolveClass(long key) {
        Class<?> type=null;
        int slot=decodeSlot(key);
        Object entry=cache[slot];
        try {
            if (entry instanceof String) {
                // The decoded text goes to Class.forName, and the loaded class replaces the text
                // in cache.
                type = Class.forName(names[slot]);
                cache[slot] = type;
                return type;
            }
        } catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class<?>) entry;
        return type;
    }

    private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable thrown) throws T {
        throw(T) thrown;
    }

    /**
     * Cell 0 lazily holds a call site of type (int,long)String from bootstrapHandle0. Its target
     * turns index and key into the text used to build intAccessor.
     */
    private static String bindSite0(int index,long key) {
        LinkageCell cell=LinkageCell.cells.get(0);
        if(cell==null) {
            try {
                // keep returns the stored cell, possibly made by another thread. A failure from
                // site is a LinkageError, so it is stored too and rethrown on every later call.
                Object site=LinkageCell.keep(0,LinkageCell.site(bootstrapHandle0(),MethodHandles.lookup(),"",resolveType1()),null);
                cell=(LinkageCell) site;
            } catch(LinkageError error) {
                cell=LinkageCell.keep(0,null,error);
            }
        }
        try {
            // invokeExact requires the exact (int,long)String signature, which resolveType1 gives
            // the site.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index,key);
        } catch(Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 1 stores the bootstrap handle of type bootstrapType0, or the error from finding it.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell cell=LinkageCell.cells.get(1);
        if(cell==null) {
            try {
                cell=LinkageCell.keep(1,MethodHandles.lookup().findStatic(LinkResolver.class,"",bootstrapType0()),null);
            } catch(ReflectiveOperationException cause) {
                cell=LinkageCell.keep(1,null,LinkageCell.failure(cause));
            } catch(LinkageError error) {
                cell=LinkageCell.keep(1,null,error);
            }
        }
        return((MethodHandle)cell.get());
    }

    /**
     * The type shared by the call sites of both bindSite0 and bindSite1.
     */
    private static MethodType resolveType1() {
        return MethodType.methodType(String.class,new Class<?>[] {java.lang.Integer.TYPE,Long.TYPE});
    }

    /**
     * Same steps as bindSite0, but with its own call site in cell 2; supplies the text for
     * objectAccessor.
     */
    private static String bindSite1(int index,long key) {
        LinkageCell cell=LinkageCell.cells.get(2);
        if(cell==null) {
            try {
                Object site=LinkageCell.keep(2,LinkageCell.site(bootstrapHandle0(),MethodHandles.lookup(),"",resolveType1()),null);
                cell=(LinkageCell) site;
            } catch(LinkageError error) {
                cell=LinkageCell.keep(2,null,error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index,key);
        } catch(Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

}
