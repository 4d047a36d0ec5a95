/*
 * Wraps a double as a final Number that orders, hashes and compares values by their bit patterns,
 * with every NaN folded into one pattern, and parses and prints through FloatingDecimal.
 * toHexString builds its output from text pieces returned by the decodeText methods. Each of those
 * methods links a call site once, stores it or its linkage error in a Linkage cell, and then calls
 * the site's target with the id and key. bootstrap, invokeBootstrap and resolveHandle turn a long
 * key into a field or method handle and retarget the site. Keys are resolved through the str_tbl
 * and decodedNames tables that the static initializer fills, and decodeSlot decodes each entry at
 * most once.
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

import jdk.internal.math.FloatingDecimal;

/**
 * Boxed double value with its own parsing, formatting and comparison helpers.
 */
public final class RangeBound extends Number implements Comparable<RangeBound> {
    
    /**
     * The wrapped number; it never changes after construction, so equals and hashCode stay stable.
     */
    private final double value;
    private static final long serialVersionUID = -9172774392245257468L;
    /**
     * Shared across all instances; the static initializer sets it when it is still null after the
     * tables are built.
     */
    private static String tag;
    
    /**
     * Parsing goes through parseDouble, so a malformed string throws NumberFormatException before
     * any instance exists.
     */
    public RangeBound(String s) throws NumberFormatException {
        value = RangeBound.parseDouble(s);
    }

    public RangeBound(double value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares canonical bits rather than using ==, so two NaN instances are equal while 0.0
        // and -0.0 are not, because their bits are 0 and 0x8000000000000000 respectively.
        return (obj instanceof RangeBound)
            &&  (RangeBound.canonicalBits(((RangeBound)obj).value) ==
                   RangeBound.canonicalBits(   value               ));
    }

    @Override
    public String toString() {
        return RangeBound.toJavaString(value);
    }

    @Override
    public int hashCode() {
        // Uses the same canonical bits as equals, so any two equal instances hash alike.
        return RangeBound.hashBits(value);
    }

    @Override
    public byte byteValue() { return (byte)value; }

    @Override
    public short shortValue() { return (short)value; }

    @Override
    public int intValue() { return (int)value; }

    @Override
    public long longValue() { return (long)value; }

    @Override
    public float floatValue() { return (float)value; }

    @Override
    public double doubleValue() { return value; }

    
    /**
     * Orders values totally: the two plain comparisons handle ordinary distinct values, and only
     * equal values, signed zeros and NaN reach the bit comparison below.
     */
    public static int compare(double d1, double d2) {
        if (d1 < d2)
            return -1;           // Neither val is NaN, thisVal is smaller
        if (d1 > d2)
            return 1;            // Neither val is NaN, thisVal is larger

        // Canonical bits compare as signed longs, so -0.0 (negative as a long) sorts below 0.0,
        // and the single NaN pattern 0x7ff8000000000000 is above positive infinity's
        // 0x7ff0000000000000.
        long thisBits  = RangeBound.canonicalBits(d1);
        long anotherBits = RangeBound.canonicalBits(d2);

        // Example: compare(-0.0, 0.0) fails both plain checks, then the bits 0x8000000000000000
        // and 0 give -1.
        return (thisBits == anotherBits ?  0 : // Values are equal
                (thisBits < anotherBits ? -1 : // (-0.0, 0.0) or (!NaN, NaN)
                 1));                          // (0.0, -0.0) or (NaN, !NaN)
    }

    public static void setTag(String s) {
        tag = s;
    }

    /**
     * Folds the 64 canonical bits into 32 by XORing the high half into the low half.
     */
    public static  int hashBits(double value) {
        long bits = RangeBound.canonicalBits(value);
        // Example: 1.0 has bits 0x3FF0000000000000, so the high half 0x3FF00000 XOR the low half 0
        // gives 1072693248.
        return (int)(bits ^ (bits >>> 32));
    }
    
    public boolean isInfinite() {
        return RangeBound.isInfinite(value);
    }

    public boolean isNaN() {
        return RangeBound.isNaN(value);
    }

    public static double sum(double a, double b) {
        return a + b;
    }

    public static  String getTag() {
        return tag;
    }

    public static RangeBound parseValue(String s) throws NumberFormatException {
        return new RangeBound(RangeBound.parseDouble(s));
    }

    /**
     * Only NaN compares unequal to itself, so no bit test is needed.
     */
    public static boolean isNaN(double v) {
        return (v != v);
    }

    /**
     * Math.abs of NaN is NaN and fails the <= test, so both NaN and the infinities count as not
     * finite.
     */
    public static boolean isFinite(double d) {
        return Math.abs(d) <= RangeBound.MAX_VALUE;
    }

    public static double max(double a, double b) {
        return Math.max(a, b);
    }

    @Override
    public int compareTo(RangeBound anotherRangeBound) {
        return RangeBound.compare(value, anotherRangeBound.value);
    }

    public static String toHexString(double d) {
        // NaN and the infinities have no significand to print, so they take the ordinary decimal
        // text instead.
        if (!RangeBound.isFinite(d) )
            return RangeBound.toJavaString(d);
        else {
            StringBuilder answer = new StringBuilder(24);

            // copySign reads the sign bit directly, so -0.0 also gets the leading text piece,
            // which a d < 0 test would miss.
            if (Math.copySign(1.0, d) == -1.0)
                answer.append(RangeBound.decodeText0(2989, 307955401779286L));

            answer.append(RangeBound.decodeText1(2990, 307955401779286L));

            // From here on the sign has been emitted, so only the magnitude is formatted.
            d = Math.abs(d);

            if(d == 0.0) {
                answer.append(RangeBound.decodeText2(2991, 307955401779286L));
            }   else {
                // Values below MIN_NORMAL have no implicit leading one, so they get a different
                // leading piece and a fixed exponent.
                boolean subnormal = (d < RangeBound.MIN_NORMAL);

                /* Isolate significand bits and OR in a high-order bit
                 * so that the string representation has a known
                 * length.
                 */
                long signifBits = (RangeBound.canonicalBits(d) & 0x000fffffffffffffL) |
                    0x1000000000000000L;

                // The 52 masked bits plus the OR with 1L << 60 give exactly 16 hex digits, so
                // substring(3,16) below always takes the 13 significand digits; for 1.0 the digits
                // are "0000000000000".
                answer.append(subnormal ? RangeBound.decodeText3(2992, 307955401779286L) :
                              RangeBound.decodeText4(2993, 307955401779286L));

                // Isolate the low-order 13 digits of the hex
                // representation.
                String signif = Long.toHexString(signifBits).substring(3,16);

                // An all-matching significand appends its own piece; otherwise replaceFirst
                // removes whatever the pattern from decodeText7 matches before appending.
                if (signif.equals(RangeBound.decodeText5(2994, 307955401779286L))) {
                    answer.append(RangeBound.decodeText6(2995, 307955401779286L));
                } else {
                    answer.append(signif.replaceFirst(RangeBound.decodeText7(2996, 307955401779286L), ""));
                }

                // If the value is subnormal, use the minimum exponent;
                // otherwise, report d's exponent.
                answer.append("p")
                    .append(subnormal ?
                            RangeBound.MIN_EXPONENT:
                            Math.getExponent(d) );
            }
            return answer.toString();
        }
    }
    
    /**
     * Dividing by floating zero yields the infinities and NaN at class load time, without calls
     * into Double.
     */
    public static final double POSITIVE_INFINITY = 1.0 / 0.0;
    public static final double NEGATIVE_INFINITY = -1.0 / 0.0;
    public static final double NAN = 0.0 / 0.0;
    public static final double MAX_VALUE = 1.7976931348623157e+308;
    public static final double MIN_NORMAL = 2.2250738585072014E-308;
    public static final double MIN_VALUE = 5e-324;
    public static final int MAX_EXPONENT = 1023;
    public static final int MIN_EXPONENT = -1022;
    public static final int SIZE = 64;
    /**
     * 64 bits divided by Byte.SIZE of 8 gives 8.
     */
    public static final int BYTES = SIZE / Byte.SIZE;

    
    /**
     * Returns the raw bits unchanged except for NaN, so callers can compare doubles as longs.
     */
    public static long canonicalBits(double val) {
        long b = Double.doubleToRawLongBits(val);
        // All eleven exponent bits set together with a nonzero significand marks a NaN, while a
        // zero significand there is an infinity and is kept.
        if (((b & 0x7ff0000000000000L) == 0x7ff0000000000000L) && 
            ((b & 0x000fffffffffffffL) != 0L)) {
            // Every NaN payload collapses to this one pattern, which is what makes equals,
            // hashCode and compare treat all NaNs as one value.
            b = 0x7ff8000000000000L;
        }
        return b;
    }

    public static String toJavaString(double v) {
        return FloatingDecimal.toJavaFormatString(v);
    }

    public static boolean isInfinite(double v) {
        return v == RangeBound.POSITIVE_INFINITY || v == RangeBound.NEGATIVE_INFINITY;
    }

    public static double min(double a, double b) {
        return Math.min(a, b);
    }
    
    public static double parseDouble(String s) throws NumberFormatException {
        return FloatingDecimal.parseDouble(s);
    }

    public static RangeBound valueOf(double d) {
        return new RangeBound(d);
    }
    /**
     * Each slot starts as a String that still has to be decoded, or as a resolved object;
     * resolveClass, resolveField and resolveMethod overwrite the String with the Class, Field or
     * Method they find, so later lookups skip the search.
     */
    private static final Object[] str_tbl = new Object[5];
    /**
     * Holds the decoded text for each str_tbl slot; decodeSlot fills an entry once and returns
     * early when it is already set.
     */
    private static final String[] decodedNames = new String[5];
    static {
        // Must run before any decoding, and both tables are declared above this block, so they
        // already exist when it runs.
        RangeBound.initTables();
        if (RangeBound.getTag() == null) RangeBound.setTag("");
    }
    /**
     * Slot 1 is stored as a resolved Class, so resolveClass returns it directly and decodeSlot
     * skips it because it is not a String.
     */
    private static void  initTables() {
        Object[] table = str_tbl;
        table[0] = "";
        table[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }
    /**
     * Reads cell 1 and links its call site on first use. A LinkageError is stored in the cell, so
     * every later call rethrows the same error instead of retrying.
     */
    private static                 String  decodeText0(int id, long key) {
        Linkage linked = Linkage.cells.get(  1);
        
        if (linked == null) {
            try { linked = Linkage.keep( 1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null); }
            catch (LinkageError ex) { linked = Linkage.keep( 1, null, ex); }
        }
        // The cast to String and the int and long arguments have to match resolveType exactly, or
        // invokeExact throws WrongMethodTypeException; pass rethrows anything the target throws
        // without wrapping it.
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);  }
        catch (Throwable ex) { throw Linkage.pass(ex); }
    }
    
    /**
     * Caches in cell 2 a static handle of this class with the bootstrapType signature. Reflective
     * failures become matching LinkageErrors through failure, so the cell records the same error
     * kind a normal bootstrap would produce.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(  2);
        
        if (linked == null) {
            try { linked = Linkage.keep( 2, MethodHandles.lookup().findStatic(RangeBound.class,"",RangeBound.bootstrapType()), null); }
            catch (ReflectiveOperationException ex) { linked = Linkage.keep( 2, null, Linkage.failure(ex)); }
            catch (LinkageError ex) { linked = Linkage.keep( 2, null, ex); }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * Lookup, name and type in, CallSite out: the argument shape that Linkage.site passes to the
     * bootstrap handle.
     */
    private static MethodType bootstrapType() {
        return  MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    
    /**
     * Same pattern as decodeText0 but uses cell 3, so each text piece has its own call site and
     * its own recorded failure.
     */
    private static String decodeText1(int id, long key) {
        Linkage linked = Linkage.cells.get(  3);
        if (linked == null) {
            try { linked = Linkage.keep( 3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null); }
            catch (LinkageError ex) { linked = Linkage.keep( 3, null, ex); }
        }
     try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); 
        } catch (Throwable ex) { throw Linkage.pass(ex); }
    }
    
    private static String decodeText2(int id, long key) {
        Linkage linked = Linkage.cells.get(  4);
        if (linked == null) {
            try { linked = Linkage.keep( 4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null); }
            catch (LinkageError ex) { linked = Linkage.keep( 4, null, ex); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
         catch (Throwable ex) { throw Linkage.pass(ex); }
    }
    
    private static String decodeText3(int id, long key) {
        Linkage linked = Linkage.cells.get(  5);
        if (linked == null) {
            try { linked = Linkage.keep( 5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null); }
            catch (LinkageError ex) { linked = Linkage.keep( 5, null, ex); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
         catch (Throwable ex) { throw Linkage.pass(ex); }
    }
    private static String decodeText4(int id, long key) {
        Linkage linked = Linkage.cells.get(  6);
        if (linked == null) {
            try { linked = Linkage.keep( 6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null); }
            catch (LinkageError ex) { linked = Linkage.keep( 6, null, ex); }
        }
       try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); 
        } catch (Throwable ex) { throw Linkage.pass(ex); }
    }
    
    private static String decodeText5(int id, long key) {
        Linkage linked = Linkage.cells.get(  7);
        if (linked == null) {
            try { linked = Linkage.keep( 7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null); }
            catch (LinkageError ex) { linked = Linkage.keep( 7, null, ex); }
        }
       try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);  
        } catch (Throwable ex) { throw Linkage.pass(ex); }
    }
    
    private static String decodeText6(int id, long key) {
        Linkage linked = Linkage.cells.get(  8);
        if (linked == null) {
            try { linked = Linkage.keep( 8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null); }
            catch (LinkageError ex) { linked = Linkage.keep( 8, null, ex); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
         catch (Throwable ex) { throw Linkage.pass(ex); }
    }
    
    private static String decodeText7(int id, long key) {
        Linkage linked = Linkage.cells.get(  9);
        if (linked == null) {
            try { linked = Linkage.keep( 9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null); }
            catch (LinkageError ex) { linked = Linkage.keep( 9, null, ex); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
         catch (Throwable ex) { throw Linkage.pass(ex); }
    }
    
    /**
     * Every decodeText call site has this type, so the int id and the trailing long key reach the
     * target unchanged.
     */
    private static MethodType resolveType() {
        return  MethodType.methodType(String.class, new Class<?>[]{int.class,long.class});
    }

    /**
     * Caches in cell 0 a static handle with invokeBootstrapType's shape; bootstrap uses it as the
     * first target of every MutableCallSite it builds.
     */
    private static MethodHandle invokeBootstrapHandle() {
        Linkage linked = Linkage.cells.get(  0);
        
        if (linked == null) {
            try { linked = Linkage.keep( 0, MethodHandles.lookup().findStatic(RangeBound.class,"",RangeBound.invokeBootstrapType()), null); }
            catch (ReflectiveOperationException ex) { linked = Linkage.keep( 0, null, Linkage.failure(ex)); }
            catch (LinkageError ex) { linked = Linkage.keep( 0, null, ex); }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeBootstrapType() {
        return  MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * One cached link result per slot: either a value (a handle or call site) or the LinkageError
     * raised while making it.
     */
    private static final class Linkage {
        /**
         * Ten slots: 0 and 2 hold bootstrap handles and 1 and 3 to 9 hold the decodeText call
         * sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first thread store a result; losers read back the stored
         * Linkage, so every caller of a slot uses the same site or error.
         */
        static Linkage keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and requires the result to be a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first, then passes its
         * result through identity of the class in arguments[2], which casts the value to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Reuses a LinkageError cause when one exists; otherwise maps the reflective exception to
         * the matching error, defaulting to IncompatibleClassChangeError for kinds not listed.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            // Attaches the underlying cause when there is one, or else the reflective exception
            // itself, so the stack trace keeps the original failure.
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * The unchecked cast to T is erased, so any throwable, checked or not, is thrown as is;
         * the RuntimeException return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
}
        
    /**
     * Builds a MutableCallSite whose first target sends every call into invokeBootstrap.
     * Exceptions become a RuntimeException whose message carries the name and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup,String callIdent,MethodType mt ) {
        final MutableCallSite cs = new MutableCallSite(mt);
        try {
            // asCollector packs the call's own arguments into one Object[], and insertArguments
            // binds lookup, the site, the name and the type in front of them; for a type
            // (int,long)String the array holds the two boxed call arguments.
            MethodHandle mh = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, mt.parameterCount()),
                0, lookup, cs, callIdent, mt);
            // The collected handle returns Object; explicitCastArguments adapts it to mt exactly,
            // which Linkage.site checks.
            mh = MethodHandles.explicitCastArguments(mh, mt);
            cs.setTarget(mh);
            return cs;
        } catch( Exception e ) {
            String msg = "";
            msg += " : " + callIdent + " : " + mt.toString();
            throw new RuntimeException(msg,e);
        }
    }

    /**
     * Runs on the first call through a site: it resolves the real target, installs it, and
     * completes this call with it.
     */
    private static        Object  invokeBootstrap(MethodHandles.Lookup lookup,MutableCallSite cs,String callIdent,MethodType type,Object[] args) {
        try
        { 
            // the last argument is the key of the target member
            long  val;
             // The key must be boxed as a Long in the last slot, or the cast throws
             // ClassCastException, which rethrow passes on.
             val  = Long.class.cast(args[(args.length - 1)]);
            
             MethodHandle mh = resolveHandle(lookup, cs, callIdent, type, val);
             // Retargeting the site means later calls go straight to the resolved member and skip
             // this method.
             cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
                  // asSpreader unpacks the collected array back into separate arguments, so the
                  // current call gets the same result that later calls will get.
                  return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
            } catch( Throwable e ) {
                throw RangeBound.<RuntimeException>rethrow(e);
            }
    }

    /**
     * Same unchecked-cast rethrow as Linkage.pass, used so invokeBootstrap need not declare
     * Throwable.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,MutableCallSite cs,String callIdent,MethodType type,long val) {

        char callType = callIdent.charAt(0);
        Method m=null; Field f=null;

        try {
            MethodHandle mh = null;
            if (callType == 'E' || callType == '\u00df' || callType == 'U' || callType == '\u00de') {
                f = resolveField(val);
                Class cls = f.getDeclaringClass();
                String fneme = f.getName();
                Class fty = f.getType();
                if (callType == 'E') mh = lookup.findGetter(cls, fneme, fty ) ;
                else if (callType == '\u00df') mh = lookup.findSetter(cls, fneme, fty);
                else if (callType == 'U') mh = lookup.findStaticGetter(cls, fneme, fty);
                else /*  (callType == '\u00de') */ mh = lookup.findStaticSetter(cls, fneme, fty);
            } else{
                m = resolveMethod(val);
                Class cls = m.getDeclaringClass();
                String mname = m.getName();
                MethodType mtype = MethodType.methodType(m.getReturnType(),m.getParameterTypes()); 
                if (callType == 'j') mh =   lookup.findVirtual(cls,mname,mtype);
                else if (callType == '\u00cb') mh =   lookup.findStatic(cls,mname,mtype);
                else mh =  lookup.findSpecial(cls,mname,mtype,lookup.lookupClass()); 
            }
               // the handle ignores the trailing long key argument
               return MethodHandles.dropArguments(mh,type.parameterCount()-1,long.class);
            } catch( Exception e ) {
                String msg = "";
                msg += e.getClass().getName() + " : " + (f != null ? f.toString() : (m != null ? m.toString() : " null ")) + " : " + e.toString();
                throw new java.lang.RuntimeException(msg);
            }
     }

    /**
     * Resolves the key's slot to a Field and caches it there. The decoded spec holds three parts
     * split by char 8: the owner class key in base 36, the field name, and the field type key in
     * base 36; for example, an owner part "1z" parses to 71.
     */
    private static Field resolveField(long key) {
        int index = decodeSlot(key);
        Object obj = RangeBound.str_tbl[index];
        if (obj instanceof String) {
            String spec = RangeBound.decodedNames[index];
            int sep = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int sep2 = spec.indexOf(8, sep);
            String name = spec.substring(sep, sep2);
            sep2++;
            Class ftype = resolveClass(Long.parseLong(spec.substring(sep2), 36));
            Class cls = owner;
            // Searches each class's declared fields, then its interfaces recursively, then moves
            // up to the superclass, and gives up after java.lang.Object has been searched.
            while (true) {
                Field f = findDeclaredField(cls, name, ftype);
                if (f != null) {
                    RangeBound.str_tbl[index] = f;
                    return f;
                }
                Class[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field rc = findField(ifaces[i], name, ftype);
                        if (rc != null) {
                            RangeBound.str_tbl[index] = rc;
                            return rc;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ftype.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                cls = cls.getSuperclass();
                // A null superclass (an interface, for example) falls back to the class resolved
                // from a fixed key, so the loop can still reach java.lang.Object and end.
                if (cls == null) {
                    cls = resolveClass(225452704465845L);
                }
            }
        }
        return (Field) obj;
    }

    /**
     * A String slot is decoded by decodeSlot and loaded with Class.forName, then the Class
     * replaces the String; any load failure becomes a RuntimeException carrying only the exception
     * text.
     */
    private static Class resolveClass(long key) {
        int index = decodeSlot(key);
        Object obj = RangeBound.str_tbl[index];
        Class cls;
        try {
            if (obj instanceof String) {
                cls = Class.forName(RangeBound.decodedNames[index]);
                RangeBound.str_tbl[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) obj;
        return cls;
    }

    /**
     * The decoded spec is: owner key, char 8, name, then each type key followed by char 8, with
     * the return type last. Trace for "O\bN\bA\bR\b": sep2 is 3, the counting loop finds
     * separators at 5 and 7, so count is 2, alen is 1, atypes is {A} and rtype is R.
     */
    private static Method resolveMethod(long key) {
        int index = decodeSlot(key);
        Object obj = RangeBound.str_tbl[index];
        if (obj instanceof String) {
            String spec = RangeBound.decodedNames[index];
            int sep = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int sep2 = spec.indexOf(8, sep);
            String name = spec.substring(sep, sep2);
            // count the type entries after the name; the last one is the return type
            int count = -1;
            // The do-while starts just past the name's separator and counts the separators after
            // it, one per type entry; a method with no parameters gives count 1 and alen 0.
            int pos = sep2;
            do {
                count++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int alen;
            Class[] atypes = new Class[alen = count - 1];
            Class rtype = null;
            int start = sep2 + 1;
            for (int i = 0; i < count; i++) {
                int end = spec.indexOf(8, start);
                rtype = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (i < alen) {
                    atypes[i] = rtype;
                }
                start = end + 1;
            }
            // First pass looks only at declared methods along the superclass chain, so a class's
            // own method wins over any interface method of the same signature.
            Class cls = owner;
            while (true) {
                Method m = findDeclaredMethod(cls, name, rtype, alen, atypes);
                if (m != null) {
                    RangeBound.str_tbl[index] = m;
                    return m;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls = cls.getSuperclass()) == null) {
                    cls = resolveClass(225452704465845L);
                }
            }
            // Second pass walks the same chain but searches each class's interfaces recursively;
            // it is reached only when no class in the chain declares the method.
            Class cur = owner;
            while (true) {
                Class[] ifaces;
                if ((ifaces = cur.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method m = findMethod(ifaces[i], name, rtype, alen, atypes);
                        if (m != null) {
                            RangeBound.str_tbl[index] = m;
                            return m;
                        }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cur = cur.getSuperclass()) == null) {
                    cur = resolveClass(225452704465845L);
                }
            }
            // Reached only when both passes fail; the message lists owner, return type, name and
            // parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rtype.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < alen) {
                buffer.append(atypes[i].getName());
                if (++i < alen) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) obj;
    }
    
    /**
     * Returns the str_tbl slot for a key and decodes that slot's text into decodedNames the first
     * time it is needed.
     */
    private static int decodeSlot(long key) {
            // The top 18 bits of the key select the slot; bits 42 to 47 select the base, and the
            // low 42 bits hold six 7-bit key values.
            int index = (int)(key >>> 46);
            Object obj;
            if (RangeBound.decodedNames[index] != null) {
                return index;
            }
            obj = RangeBound.str_tbl[index];
            // Slots that already hold a Class, Field or Method need no text, so decoding is
            // skipped.
            if ( !(obj instanceof String) ) {
                return index;
            }
            int base;
            int nCycle = (int)(key >>> 42 & 0x3fL);
            switch(nCycle) {
                case 0: base = 57; break;
                case 1: base = 47; break;
                case 2: base = 42; break;
                case 3: base = 21; break;
                case 4: base = 17; break;
                case 5: base = 50; break;
                case 6: base = 6; break;
                case 7: base = 12; break;
                case 8: base = 36; break;
                case 9: base = 52; break;
                case 10: base = 4; break;
                case 11: base = 56; break;
                case 12: base = 34; break;
                case 13: base = 58; break;
                case 14: base = 49; break;
                case 15: base = 0; break;
                case 16: base = 55; break;
                case 17: base = 43; break;
                case 18: base = 29; break;
                case 19: base = 8; break;
                case 20: base = 3; break;
                case 21: base = 62; break;
                case 22: base = 31; break;
                case 23: base = 30; break;
                case 24: base = 1; break;
                case 25: base = 2; break;
                case 26: base = 53; break;
                case 27: base = 26; break;
                case 28: base = 45; break;
                case 29: base = 15; break;
                case 30: base = 5; break;
                case 31: base = 40; break;
                case 32: base = 51; break;
                case 33: base = 14; break;
                case 34: base = 9; break;
                case 35: base = 27; break;
                case 36: base = 33; break;
                case 37: base = 16; break;
                case 38: base = 41; break;
                case 39: base = 19; break;
                case 40: base = 10; break;
                case 41: base = 7; break;
                case 42: base = 54; break;
                case 43: base = 24; break;
                case 44: base = 59; break;
                case 45: base = 35; break;
                case 46: base = 38; break;
                case 47: base = 23; break;
                case 48: base = 28; break;
                case 49: base = 22; break;
                case 50: base = 46; break;
                case 51: base = 32; break;
                case 52: base = 37; break;
                case 53: base = 25; break;
                case 54: base = 20; break;
                case 55: base = 39; break;
                case 56: base = 13; break;
                case 57: base = 63; break;
                case 58: base = 44; break;
                case 59: base = 11; break;
                case 60: base = 18; break;
                case 61: base = 61; break;
                case 62: base = 48; break;
                default:
                        base = 60;
                    }
            int i;
            int[] k;
            int len;
            int ks;
            char[] arr;
            k = new int[6];
                for (i=0; i<6; i++) {
                     // Each 7-bit group minus base is taken modulo 128; for example, a group of 5
                     // with base 10 gives -5 + 128 = 123.
                     ks = (int)(key >>> 7*(5-i) & 0x7fL);
                     ks = ks - base;
                     if (ks < 0) { ks += 128; }
                        k[i] = ks;
                    }    
                arr = ((String)obj).toCharArray();
                len = arr.length;
                for (i=0; i < len; i++) {
                    ks = k[i%6];
                    // A zero key value ends the XOR, and the characters after it stay as stored.
                    if (ks == 0) break;
                    arr[i] ^= ks;
                }
                 // Storing the text here lets the early return above skip decoding on every later
                 // lookup of this slot.
                 RangeBound.decodedNames[index] = ( new String( arr));
                return index;
     }
    
    /**
     * Checks the class itself, then each interface depth first, returning the first match found.
     */
    private static Method findMethod(Class cls,String name,Class rtype,int alen,Class[] atypes) {
        Method rc = findDeclaredMethod(cls,name,rtype,alen,atypes);
        if (rc != null) return rc;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces == null) return null;
        int len = ifaces.length;
        for (int i=0; i < len; i++) {
            rc = findMethod(ifaces[i],name,rtype,alen,atypes);
            if (rc != null) return rc;
        }
        return null;
    }
    
    /**
     * A match needs the same name, the identical return class, the same parameter count and
     * identical parameter classes in order; the first match in getDeclaredMethods order is
     * returned.
     */
    private static Method findDeclaredMethod(Class cls,String name,Class rtype,int alen,Class[] atypes) {
       Method[] methods = cls.getDeclaredMethods();
       int mlen = methods.length;
       for (int mi=0; mi<mlen; mi++) {
          Method m = methods[mi];
          if (m.getName().equals(name) && m.getReturnType() == rtype) {
              Class[] mtypes = m.getParameterTypes();
              int mlen2 = mtypes.length;
              if (mlen2 == alen) {
                boolean found_missing = false;
                for (int i=0; i < mlen2; i++) {
                    if (mtypes[i] != atypes[i]) {
                        found_missing = true;
                        break;
                    }
                }
                if (!found_missing) return m;
              }
          }
       }
       return null;
    }

    /**
     * Field counterpart of findMethod: own declared fields first, then the interfaces recursively.
     */
    private static Field findField(Class cls,String name,Class ftype) {
        Field rc = findDeclaredField(cls,name,ftype);
        if (rc != null) return rc;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces == null) return null;
        int len = ifaces.length;
        for (int i=0; i < len; i++) {
            rc = findField(ifaces[i],name,ftype);
            if (rc != null) return rc;
        }
        return null;
    }

    /**
     * Matches on name and identical field type, so a field of that name with a different type is
     * not found.
     */
    private static Field findDeclaredField(Class cls,String name,Class ftype) {
       for (Field f : cls.getDeclaredFields()) {
          if (f.getName().equals(name) && f.getType() == ftype) {
              return f;
          }
       }
       return null;
    }
}
