/*
 * Resolves reflective targets (classes, methods, fields) on demand from long symbols and links
 * them into method-handle call sites. Each symbol picks a slot in two five-slot caches and carries
 * the key that turns the slot's stored string into its decoded text. In constantCache, a slot
 * starts as a String and is replaced by the resolved Class, Method or Field. createCallSite
 * installs a first target that runs bootstrapInvoke once: it resolves the member, points the
 * MutableCallSite at it, and makes the first call. CallSiteLinker keeps one-time link results (or
 * link errors) in atomic cells, so repeated and concurrent requests reuse the first stored
 * outcome.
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
 * Public entry points are the three invoke methods, which forward to invokers built once per
 * instance in the constructor.
 */
public class LazyBootstrap extends BaseAccessor {

    /**
     * Built in the constructor and never reassigned, so all calls on one instance share the same
     * three invokers.
     */
    private final ReflectiveCallSite quadInvoker;
    private final ReflectiveCallSite indexedInvoker;
    private final ReflectiveCallSite singleInvoker;
    /**
     * Shared by all instances; the static initializer creates a four-element array only when none
     * has been set.
     */
    private static Accessors[] callSites;
    /**
     * Per-slot state: a String means the slot is not yet resolved, and a Class, Method or Field
     * means it has been resolved and can be returned directly.
     */
    private static final Object[] constantCache = new Object[5];
    /**
     * Decoded text for each slot, filled once by decodeName and then reused; a non-null entry
     * makes decodeName skip decoding for that slot.
     */
    private static final String[] nameCache = new String[5];

    static {
        // Must run before any symbol is resolved, because decodeName and the resolve methods read
        // these arrays and expect the preset slot values.
        initStrings();
        // Keeps an array installed earlier through setCallSites instead of replacing it.
        if (getCallSites() == null) {
            setCallSites(new Accessors[4]);
        }
    }


    public LazyBootstrap
            () {
        // The owner type from Binding goes to the superclass before any invoker is built.
        super(Binding.ownerType);
        // The invoker name comes from the first lazily linked string site with site number 2538;
        // the four parameter types come from Binding, and the return type is void.
        quadInvoker = newCallRefOf(decodeSiteFirst(2538,312357998416508l), false, void.class, Binding.firstParamType, Binding.secondParamType, Binding.thirdParamType, Binding.fourthParamType);
        // Uses the second string site with the next site number and the same long key; the invoker
        // takes two int arguments.
        indexedInvoker = newCallRefOf(decodeSiteSecond(2539,312357998416508l), true, void.class, int.class, int.class);
        // Uses the third string site; this invoker is declared with no extra parameter types.
        singleInvoker = newCallRefOf(decodeSiteThird(2540,312357998416508l), true, void.class);
    }

    /**
     * Returns the first declared method in getDeclaredMethods order whose name, return type and
     * parameter types all match exactly by identity, so a subtype or boxed type never counts as a
     * match; inherited methods are not searched here. Returns null when nothing matches.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] types) {
        Class paramTypes[];
        for(Method method : owner.getDeclaredMethods()) {
            // Check name, return type, and argument count first
            if (method.getName().equals(name) && (method.getReturnType() == returnType)
                    && ((paramTypes = method.getParameterTypes()).length == count)) {
                // If everything checks out, match the argument types as well
                boolean flag = true;
                // Only the first count entries of types are compared, so types must have at least
                // count elements.
                for(int i=0; i < count; i++) {
                    if (paramTypes[i] != types[i]) {
                        flag = false;
                        break;
                    }
                }
                if (flag)
                    return method;
            }
        }
        return null;
    }

    /**
     * Matches on the field's name and its exact type; inherited fields are not searched, and null
     * means no match.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for(Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && (field.getType() == type))
                return field;
        }
        return null;
    }

    /**
     * The first character of methodName chooses the kind of handle: four characters produce field
     * accessors and any other character produces a method handle. The member itself comes from the
     * symbol, not from methodName. Any failure is rethrown as a RuntimeException whose message
     * names the member if it was resolved.
     */
    private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String methodName, MethodType type, long symbol) {
        char fC = methodName.charAt(0);
        Method fromMethod = null;
        Field fromField = null;
        MethodHandle handle;
        try {
            if ((fC == '\u00e6') || (fC == 'a') || (fC == '\u00fc')|| (fC == '\u00f0')) {
                fromField = resolveField(symbol);
                Class fromClass = fromField.getDeclaringClass();
                String fromName = fromField.getName();
                Class fromType = fromField.getType();
                if (fC == 'a')
                    handle = caller.findSetter(fromClass,fromName,fromType);
                else if (fC == '\u00e6')
                    handle = caller.findGetter(fromClass,fromName,fromType);
                else if (fC == '\u00fc')
                    handle = caller.findStaticGetter(fromClass,fromName,fromType);
                else
                    handle = caller.findStaticSetter(fromClass,fromName,fromType);
            } else {
                fromMethod = resolveMethod(symbol);
                Class fromClass = fromMethod.getDeclaringClass();
                String fromName = fromMethod.getName();
                // Builds the lookup type from the reflected signature, so the handle has exactly
                // the resolved method's declared types.
                MethodType mT = MethodType.methodType(fromMethod.getReturnType(), fromMethod.getParameterTypes());
                if (fC == '\u00da')
                    handle = caller.findVirtual(fromClass,fromName,mT);
                else if (fC == 'J')
                    handle = caller.findStatic(fromClass,fromName,mT);
                else
                    handle = caller.findSpecial(fromClass,fromName,mT,caller.lookupClass());
            }
            // The call site passes the symbol as its last argument, and the member does not take
            // it, so a long parameter is inserted at that position and ignored. For example, a
            // static int f(String) gives (String)int; if the site type is (String,long)int,
            // parameterCount()-1 is 1, and the result is (String,long)int.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Reports the exception class, then the field, method or " null " if resolution failed
            // before either was found, then the exception text. The original exception is not
            // attached as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(fromField != null? fromField.toString() : fromMethod != null ? fromMethod.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Has the (Lookup, String, MethodType) shape of a call-site bootstrap. It returns a site whose
     * first target runs bootstrapInvoke, so no member is resolved until the site is first invoked.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String s, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // Gathers every argument of a call into one Object[] so that bootstrapInvoke can serve
            // call sites of any arity.
            MethodHandle mH = bootstrapInvokeHandle().asCollector(Object[].class, methodType.parameterCount());
            // Binds the first four bootstrapInvoke parameters, leaving a handle that takes only
            // the collected arguments.
            MethodHandle target = MethodHandles.insertArguments(mH, 0, lookup, callSite, s, methodType);
                // Adapts the generic Object-based handle to the site's exact type by boxing
                // primitive arguments and casting or unboxing the Object result; for a void site
                // the result is dropped.
                callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            return callSite;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("")
            .append(" : ").append(s).append(" : ").append(methodType.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Runs on the first call through a site built by createCallSite. It resolves the member,
     * retargets the site, and completes this first call, so later calls go straight to the member.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String methodName, MethodType type, Object[] args) {
        try {
            // The symbol is always the last argument; a non-Long value there fails the cast.
            MethodHandle invokeHandle = createMethodHandle(caller, callSite,methodName,type,((Long) args[args.length -1]));
            // Retargeting before invoking means later calls bypass this method even if this first
            // call throws.
            callSite.setTarget(MethodHandles.explicitCastArguments(invokeHandle, type));
            // Spreads the collected arguments back into positional ones, including the trailing
            // symbol that the dropped parameter absorbs. The result is returned as Object and
            // converted by the cast wrapper from createCallSite.
            return (Object) invokeHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            // Rethrows the original throwable, checked or not, without wrapping, so callers see
            // the member's own exception.
            throw rethrow(ex);
        }
    }

    /**
     * Replaces the shared array for every instance; the static initializer does not overwrite an
     * array set this way.
     */
    public static void setCallSites(Accessors[] callSites) {
        LazyBootstrap.callSites = callSites;
    }

    /**
     * Returns the slot index carried by the symbol and, if needed, decodes that slot's stored
     * string into nameCache first. Decoding happens at most once per slot, and slots already
     * resolved to a non-String are returned without decoding.
     */
    private static int decodeName(long symbol) {
        // The slot index is every bit from 46 up, and it indexes five-element arrays, so a value
        // of 5 or more throws ArrayIndexOutOfBoundsException.
        int decodeId = (int) (symbol >>> 46);
        String s = null;
        // Text that is already decoded, or preset as in initStrings, is reused as is.
        if(nameCache[decodeId] != null) {
            return decodeId;
        } else {
            Object val = constantCache[decodeId];
            // Once the slot holds a Class, Method or Field, there is no string left to decode.
            if(!(val instanceof String)) {
                return decodeId;
            } else {
                s = (String)val;

                int base;
                // Bits 42 to 47 form a selector from 0 to 63, which overlaps the lowest two bits
                // of the slot index.
                int offsetsBase = (int) (symbol >>> 42 & 63L);
                // Maps each selector from 0 to 62 to a fixed base, and selector 63 falls to the
                // default.
                switch(offsetsBase) {
                    case 0:
                        base = 62;
                        break;
                    case 1:
                        base = 61;
                        break;
                    case 2:
                        base = 20;
                        break;
                    case 3:
                        base = 15;
                        break;
                    case 4:
                        base = 28;
                        break;
                    case 5:
                        base = 37;
                        break;
                    case 6:
                        base = 2;
                        break;
                    case 7:
                        base = 41;
                        break;
                    case 8:
                        base = 18;
                        break;
                    case 9:
                        base = 60;
                        break;
                    case 10:
                        base = 58;
                        break;
                    case 11:
                        base = 32;
                        break;
                    case 12:
                        base = 6;
                        break;
                    case 13:
                        base = 55;
                        break;
                    case 14:
                        base = 27;
                        break;
                    case 15:
                        base = 31;
                        break;
                    case 16:
                        base = 29;
                        break;
                    case 17:
                        base = 13;
                        break;
                    case 18:
                        base = 50;
                        break;
                    case 19:
                        base = 45;
                        break;
                    case 20:
                        base = 63;
                        break;
                    case 21:
                        base = 59;
                        break;
                    case 22:
                        base = 8;
                        break;
                    case 23:
                        base = 46;
                        break;
                    case 24:
                        base = 35;
                        break;
                    case 25:
                        base = 22;
                        break;
                    case 26:
                        base = 40;
                        break;
                    case 27:
                        base = 1;
                        break;
                    case 28:
                        base = 44;
                        break;
                    case 29:
                        base = 12;
                        break;
                    case 30:
                        base = 16;
                        break;
                    case 31:
                        base = 39;
                        break;
                    case 32:
                        base = 5;
                        break;
                    case 33:
                        base = 14;
                        break;
                    case 34:
                        base = 11;
                        break;
                    case 35:
                        base = 54;
                        break;
                    case 36:
                        base = 4;
                        break;
                    case 37:
                        base = 42;
                        break;
                    case 38:
                        base = 21;
                        break;
                    case 39:
                        base = 25;
                        break;
                    case 40:
                        base = 17;
                        break;
                    case 41:
                        base = 52;
                        break;
                    case 42:
                        base = 30;
                        break;
                    case 43:
                        base = 10;
                        break;
                    case 44:
                        base = 53;
                        break;
                    case 45:
                        base = 49;
                        break;
                    case 46:
                        base = 23;
                        break;
                    case 47:
                        base = 3;
                        break;
                    case 48:
                        base = 38;
                        break;
                    case 49:
                        base = 0;
                        break;
                    case 50:
                        base = 7;
                        break;
                    case 51:
                        base = 34;
                        break;
                    case 52:
                        base = 57;
                        break;
                    case 53:
                        base = 24;
                        break;
                    case 54:
                        base = 26;
                        break;
                    case 55:
                        base = 19;
                        break;
                    case 56:
                        base = 47;
                        break;
                    case 57:
                        base = 33;
                        break;
                    case 58:
                        base = 36;
                        break;
                    case 59:
                        base = 43;
                        break;
                    case 60:
                        base = 9;
                        break;
                    case 61:
                        base = 51;
                        break;
                    case 62:
                        base = 48;
                        break;
                    default:
                        base = 56;
                }

                // Six offsets are taken from the low 42 bits as six 7-bit groups, most significant
                // group first.
                int offsets[] = new int[6];

                int chs;
                for(int i = 0; i < 6; ++i) {
                    // Group i sits at shift 7*(5-i), so offsets[0] comes from bits 35 to 41 and
                    // offsets[5] from bits 0 to 6. The base is subtracted mod 128: for a group of
                    // 10 and a base of 62, 10-62 is -52, and adding 128 gives 76.
                    chs = (int)(symbol >>> 7 * (5 - i) & 127L);
                    chs -= base;
                    if(chs < 0) {
                        chs += 128;
                    }

                    offsets[i] = chs;
                }

                char[] chars = s.toCharArray();

                // Each character is XORed with the offsets in turn, repeating every six
                // characters, so character 7 uses offsets[1].
                for(chs = 0; chs < chars.length; ++chs) {
                    int offset = offsets[chs % offsets.length];
                    // A zero offset ends decoding, and all later characters are kept unchanged.
                    if(offset == 0) {
                        break;
                    }

                    chars[chs] = (char)(chars[chs] ^ offset);
                }

                // The slot's constantCache entry stays a String, so the resolve methods still
                // treat the slot as unresolved and parse this text.
                nameCache[decodeId] = new String(chars);
                return decodeId;
            }
        }
    }

    /**
     * Slot 1 is preset as resolved, with its name already filled in. The other four slots hold
     * String values, which mark them as still to be decoded and resolved.
     */
    private static void initStrings() {
        constantCache[0] = "";
        // With a Class here, resolveClass returns int.class for slot 1 directly, and decodeName
        // returns at once because nameCache[1] is set.
        constantCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        constantCache[2] = "";
        constantCache[3] = "";
        constantCache[4] = "";
    }

    public void invokeSingle(Object obj) {
        // Forwards to the invoker built with no extra parameter types.
        singleInvoker.invokeVoid(obj);
    }

    public void invokeIndexed(Object obj, int x, int y) {
        // Forwards the two ints to the invoker built with int, int parameters.
        indexedInvoker.invokeVoid(obj, x, y);
    }

    public Object invokeQuad(Object obj, Object destType, Object action, Object sink) {
        // The four values are packed in this order, which is the order of the parameter types
        // passed when quadInvoker was built.
        return quadInvoker.invokeObject(new Object[]{obj, destType, action, sink});
    }

    public static Accessors[] getCallSites() {
        return callSites;
    }

    /**
     * Searches the owner's own declared methods first, then each superinterface depth-first in
     * getInterfaces order, and returns the first match or null. Superclasses are not searched.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int count, Class [] types) {
        Method method = findDeclaredMethod(owner,name,returnType,count,types);
        if (method == null) {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    method = findMethodInHierarchy(interfaces[i], name, returnType, count, types);
                    if (method != null)
                        return method;
                }
            }
            return null;
        } else {
            return method;
        }
    }

    /**
     * Same search order as findMethodInHierarchy, applied to fields: own declarations first, then
     * superinterfaces depth-first; superclasses are not searched.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field == null) {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    field = findFieldInHierarchy(interfaces[i], name, type);
                    if (field != null)
                        return field;
                }
            }
            return null;
        } else {
            return field;
        }
    }

    /**
     * Turns a symbol into a Method and caches it in constantCache so that later calls skip parsing
     * and searching. The search covers the owner's superclass chain first and then the interfaces
     * along that chain. If nothing matches, it throws a RuntimeException describing the signature.
     */
    private static Method resolveMethod(long symbol) {
        Method method;
        int key = decodeName(symbol);
        Object cachedMethod = constantCache[key];
        // A String in the slot means it is still unresolved; anything else is assumed to be the
        // cached Method.
        if(cachedMethod instanceof String) {
            // Owning class
            Class owner;

            // Return and parameter types
            Class returnType;
            Class paramTypes[];
            int count;

            // Method name
            String name;

            // The decoded text is fields separated by '\b': an owner class symbol, the method
            // name, then each parameter type followed by the return type, with every type symbol
            // ending in its own '\b'.
            String data = nameCache[key];
            int pos2, pos3;

            pos2 = data.indexOf('\b');
            // Class symbols are written in base 36 and resolved recursively through resolveClass;
            // for example, "10" parses to 36.
            owner = resolveClass(Long.parseLong(data.substring(0, pos2), 36));
            pos2++;
            pos3 = data.indexOf('\b', pos2);
            name = data.substring(pos2, pos3);

            // Each later separator ends one type: the parameter types, then the return type
            int typeCount = -1;
            // Counts the separators after the name. For owner\bname\bP\bR\b, this finds the
            // separators after P and after R, so typeCount is 2.
            int posSep = pos3;
            do {
                typeCount++;
                posSep++;
            } while ((posSep = data.indexOf('\b', posSep)) > -1);

            // The last type is the return type, so the example above has one parameter.
            count = typeCount - 1;
            paramTypes = new Class[count];
            returnType = null;
            pos3++;
            // Every type is resolved in order; after the loop, returnType holds the last one, and
            // the earlier ones become the parameters.
            for(int i=0; i < typeCount; i++) {
                pos2 = data.indexOf('\b', pos3);
                returnType = resolveClass(Long.parseLong(data.substring(pos3, pos2), 36));
                if (i < count)
                    paramTypes[i] = returnType;
                pos3 = pos2 + 1;
            }

            // First pass: declared methods of the class and its superclasses
            Class type = owner;
            // Checks declared methods on the owner, then on each superclass in turn.
            do {
                method = findDeclaredMethod(type,name,returnType,count,paramTypes);
                if (method != null) {
                    constantCache[key] = method;
                    return method;
                } else {
                    // Stops once the class named java.lang.Object has been checked.
                    if (type.getName().equals("java.lang.Object"))
                        break;
                    type = type.getSuperclass();
                    // When there is no superclass, as for an interface, the search continues from
                    // the class resolved from a fixed symbol.
                    if( type == null) {
                        type = resolveClass(256070074295454l);
                    }
                }
            } while(true);

            // Second pass: interfaces along the superclass chain
            type = owner;
            // Only runs when no class in the chain declares the method; each class's interfaces
            // are searched depth-first through findMethodInHierarchy.
            do {
                Class[] interfaces = type.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        method = findMethodInHierarchy(interfaces[i],name,returnType,count,paramTypes);
                        if (method != null) {
                            constantCache[key] = method;
                            return method;
                        }
                    }
                }

                if (type.getName().equals("java.lang.Object"))
                    break;
                type = type.getSuperclass();
                if( type == null) {
                    type = resolveClass(256070074295454l);
                }
            } while(true);

            // Builds the message as owner, return type, name and the comma-separated parameter
            // types in parentheses.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ")
                    .append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ')
                    .append(name).append('(');
            for(int i=0; i<count; ) {
                buffer.append(paramTypes[i].getName());
                if (++i < count)
                    buffer.append(", ");
            }
            buffer.append(')');

            throw new RuntimeException(buffer.toString());
        } else {
            return (Method) cachedMethod;
        }
    }

    /**
     * Turns a symbol into a Field and caches it in constantCache like resolveMethod does. At each
     * class in the superclass chain it checks declared fields, then that class's interfaces,
     * before moving up.
     */
    private static Field resolveField(long symbol) {
        Field field;
        int key = decodeName(symbol);
        Object cachedField =  constantCache[key];
        if(cachedField instanceof String) {
            // Owning class
            Class owner;

            // Field type
            Class fieldType;

            // Field name
            String fieldName;

            // Layout: owner class symbol, '\b', field name, '\b', type symbol; the type symbol
            // runs to the end of the text, with no trailing separator.
            String data = nameCache[key];
            int pos1, pos2;

            pos2 = data.indexOf('\b');
            owner = resolveClass(Long.parseLong(data.substring(0, pos2), 36));
            pos2++;
            pos1 = data.indexOf('\b', pos2);
            fieldName = data.substring(pos2, pos1);
            pos1++;
            fieldType = resolveClass(Long.parseLong(data.substring(pos1), 36));

            // Walk the class, its interfaces and its superclasses
            Class type = owner;
            // Unlike resolveMethod, this makes one pass and checks interfaces at each level before
            // moving to the superclass.
            do {
                field = findDeclaredField(type, fieldName, fieldType);
                if (field != null) {
                    constantCache[key] = field;
                    return field;
                } else {
                    Class[] interfaces = type.getInterfaces();
                    if (interfaces != null) {
                        for (int i = 0; i < interfaces.length; i++) {
                            field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                            if (field != null) {
                                constantCache[key] = field;
                                return field;
                            }
                        }
                    }

                    if (type.getName().equals("java.lang.Object"))
                        break;
                    type = type.getSuperclass();
                    // Interfaces have no superclass, so the walk continues from the class resolved
                    // from the same fixed symbol resolveMethod uses.
                    if( type == null) {
                        type = resolveClass(256070074295454l);
                    }
                }
            } while(true);

            // Message gives owner, field type and field name.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ")
                    .append(owner.getName()).append(' ')
                    .append(fieldType.getName()).append(' ')
                    .append(fieldName);

            throw new RuntimeException(buffer.toString());
        } else {
            return (Field) cachedField;
        }
    }

    /**
     * Loads the named class on the first request and caches the Class in the slot. A slot that
     * already holds a Class, such as slot 1, is returned without loading.
     */
    private static Class resolveClass(long symbol) {
        Class owner;
        int key = decodeName(symbol);
        Object cachedOwner =  constantCache[key];
        try{
            if(cachedOwner instanceof String) {
                // The decoded name is passed straight to Class.forName, so it must be in the form
                // forName accepts.
                owner = Class.forName(nameCache[key]);
                constantCache[key] = owner;
                return owner;
            }
        } catch (Exception ex) {
            // Only the exception text is kept, so the stack trace of the loading failure is lost.
            // Errors such as linkage errors are not caught here and propagate unchanged.
            throw new RuntimeException(ex.toString());
        }
        // Any cached non-String value must be a Class, or this cast throws ClassCastException.
        owner = (Class) cachedOwner;
        return owner;
    }

    /**
     * Type parameter T is erased, so the cast performs no check at runtime and any Throwable
     * leaves unchanged. The method never returns normally; callers write throw rethrow(ex) only so
     * the code compiles.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Lazily linked call sites that return the decoded strings
    private static String decodeSiteFirst(int site, long key) {
        // Cell 0 holds this site's link result, which is created on the first call.
        CallSiteLinker linkedSite = CallSiteLinker.cells.get(0);
        if (linkedSite == null)
            try {
                // Links through the bootstrap handle with this class's lookup and the
                // (int,long)String type. keep stores the result only if the cell is still empty,
                // so racing threads end up using the same site.
                linkedSite = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                // A link failure is stored as well, so every later call rethrows the same error
                // instead of trying to link again.
                linkedSite = CallSiteLinker.keep(0, null, thrown);
            }

        try {
            // invokeExact needs the call's type to match exactly; the int and long arguments and
            // the String cast give (int,long)String, which equals stringSiteType.
            return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(site, key);
        } catch (Throwable thrown) {
            // Passes on whatever the target throws, without wrapping.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Looks up once and caches, in cell 1, a static method of this class with the
     * callSiteBootstrapType shape. It is used as the bootstrap by all three string sites.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linkedCallSite = CallSiteLinker.cells.get(1);
        if (linkedCallSite == null)
            try {
                linkedCallSite = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LazyBootstrap.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                // A failed lookup is turned into a LinkageError by failure and stored, so callers
                // get that error each time through get.
                linkedCallSite = CallSiteLinker.keep(1, null, CallSiteLinker.failure(thrown));
            } catch (LinkageError thrown) {
                linkedCallSite = CallSiteLinker.keep(1, null, thrown);
            }

        return (MethodHandle) linkedCallSite.get();
    }

    /**
     * (Lookup, String, MethodType) to CallSite, the standard parameter shape of a call-site
     * bootstrap.
     */
    private static MethodType callSiteBootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of the string sites: an int site number and a long key in, a String out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same link-once pattern as decodeSiteFirst, using cell 2.
     */
    private static String decodeSiteSecond(int site, long key) {
        CallSiteLinker linkedSite = CallSiteLinker.cells.get(2);
        if (linkedSite == null)
            try {
                linkedSite = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                linkedSite = CallSiteLinker.keep(2, null, thrown);
            }

        try {
            return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(site, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same link-once pattern, using cell 3.
     */
    private static String decodeSiteThird(int site, long key) {
        CallSiteLinker linkedSite = CallSiteLinker.cells.get(3);
        if (linkedSite == null)
            try {
                linkedSite = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                linkedSite = CallSiteLinker.keep(3, null, thrown);
            }

        try {
            return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(site, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Caches, in cell 4, the handle that createCallSite binds and collects arguments into. Its
     * type has the same shape as bootstrapInvoke's parameters.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        CallSiteLinker linkedCallSite = CallSiteLinker.cells.get(4);
        if (linkedCallSite == null)
            try {
                linkedCallSite = CallSiteLinker.keep(4, MethodHandles.lookup().findStatic(LazyBootstrap.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linkedCallSite = CallSiteLinker.keep(4, null, CallSiteLinker.failure(thrown));
            } catch (LinkageError thrown) {
                linkedCallSite = CallSiteLinker.keep(4, null, thrown);
            }

        return (MethodHandle) linkedCallSite.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) to Object.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a value or the LinkageError from producing it; get returns the value or throws
     * the error.
     */
    private static final class CallSiteLinker {
        /**
         * One cell per link point: 0, 2 and 3 for the string sites, 1 and 4 for the bootstrap
         * handles.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored result wins through compareAndSet; later results are discarded, and
         * each caller gets whatever the cell holds.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError thrown) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, thrown));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type in arguments[2].
         */
        static Object site(MethodHandle constructor, Object... arguments) {
            try {
                Object site = constructor.invokeWithArguments(arguments);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and takes
         * arguments[2] as the expected Class.
         */
        static Object constant(MethodHandle constructor, Object... arguments) {
            try {
                if (constructor.type().parameterCount() < 2)
                    throw new BootstrapMethodError();
                if (constructor.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> type = (Class<?>) arguments[2];
                // Passing the result through identity(type) with invoke converts or casts it to
                // that type, and a mismatch becomes a BootstrapMethodError below.
                return MethodHandles.identity(type).invoke(constructor.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned
         * as is; otherwise it becomes IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
         * and any other type becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError incompatible = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                incompatible = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                incompatible = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                incompatible = new NoSuchFieldError(thrown.getMessage());
            // Sets the cause to the original cause when there is one, otherwise to the reflective
            // exception itself.
            incompatible.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return incompatible;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow; callers write throw pass(t) so the
         * compiler sees a throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
