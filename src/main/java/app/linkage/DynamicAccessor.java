/*
 * Links call sites to fields and methods named only by enciphered descriptor text, and offers int
 * and boolean field access through two accessors built for each instance. bootstrap4 gives each
 * call site a first target that gathers its arguments and calls bootstrapInvoke3. That method
 * takes the long key from the last argument, has decodeIndex and resolveField4 or resolveMethod4
 * decipher and parse the descriptor, builds a handle in resolveHandle4 and relinks the site to it.
 * Resolved classes, methods and fields replace their text in resolvedCache, so each slot is worked
 * out once. Bootstrap handles and text call sites live in LinkageCell slots, where the first
 * stored value or error wins.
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

public class DynamicAccessor extends BaseAccessor
{
  /**
   * Instance initializers run after the BaseAccessor constructor returns, so this runs on every
   * construction. readText0 links its call site only once, and every later instance reuses that
   * static cell.
   */
  private final Accessor f$intField = newFieldRef( readText0(1091,291220690036116L), false, int.class );
  /**
   * Same as the int accessor, but its text comes through readText1, which keeps its own call site
   * in cell 2.
   */
  private final Accessor f$boolField = newFieldRef( readText1(1092,291220690036116L), false, boolean.class );
  /**
   * Five slots addressed by the index decodeIndex takes from a key. A slot holds descriptor text
   * until a resolve method replaces it with the Class, Method or Field it names, which later
   * lookups return at once.
   */
  private static final Object[] resolvedCache = new Object[5];
  /**
   * Deciphered text for each slot of resolvedCache, filled by decodeIndex. A non-null entry means
   * the slot needs no further deciphering.
   */
  private static final String[] classNames = new String[5];
  
  /**
   * Matches only methods declared on owner itself, not inherited ones. The name must be equal, the
   * count must equal argc, and the return type and every parameter type must be identical by
   * reference. argTypes must hold at least argc entries. Returns the first match in
   * getDeclaredMethods order, or null.
   */
  private static Method findMethod( Class<?> owner, String name, Class<?> returnType, int argc, Class<?>[] argTypes )
  {
    Class<?>[] params;
    int i;
    
    for (Method m : owner.getDeclaredMethods()) {
      if (m.getName().equals( name ) && m.getReturnType() == returnType) {
        params = m.getParameterTypes();
        if (params.length == argc) {
          i = 0;
          while (i < argc && params[i] == argTypes[i]) {
            i++;
          }
          if (i == argc) {
            return m;
          }
        }
      }
    }
    return null;
  }

  /**
   * Looks only at fields declared on owner, matching the name and the exact type, and returns null
   * when none matches. The callers walk superclasses and interfaces themselves.
   */
  private static Field findField( Class<?> owner, String name, Class<?> fieldType )
  {
    for (Field f : owner.getDeclaredFields()) {
      if (f.getName().equals( name ) && f.getType() == fieldType) {
        return f;
      }
    }
    return null;
  }

 /**
  * Runs on the first invocation of a site built by bootstrap4, with every call argument collected
  * in args. The last argument must be a boxed long key. The resolved handle is cast to the site
  * type and installed, so later calls skip this method. The current call is answered by spreading
  * args into the same handle.
  */
 private static Object bootstrapInvoke3( MethodHandles.Lookup cookie, MutableCallSite caller, String name, MethodType type, Object[] args )
  {
    try {
      long encodedDescriptor = (Long)args[args.length - 1];
      MethodHandle mh = resolveHandle4( cookie, caller, name, type, encodedDescriptor );
      caller.setTarget( MethodHandles.explicitCastArguments( mh, type ) );
      // Spreads all args, the trailing key included, because resolveHandle4 added an ignored long
      // parameter to receive it.
      return mh.asSpreader( Object[].class, args.length ).invoke( args );
    } catch (Throwable ex) {
      // rethrowUnchecked throws ex itself, so checked exceptions from the target reach the caller
      // unwrapped. The throw keyword only satisfies the compiler.
      throw rethrowUnchecked( ex );
    }
  }
 
  /**
   * Tags 'à', 'Ä', 'ë' and 'Ï' pick an instance getter, instance setter, static getter or static
   * setter for the keyed field. 'Î' picks a virtual method, 'ù' a static one, and any other tag a
   * special call with the lookup class as caller. cookie's access rules apply. Any failure becomes
   * a RuntimeException naming the exception class and the member resolved so far.
   */
  private static MethodHandle resolveHandle4( MethodHandles.Lookup cookie, MutableCallSite caller, String name, MethodType type, long encoded )
  {
    MethodHandle mh;
    Class<?> definingClass;
    String memberName;
    // The first character of the call-site name selects the kind of member access
    char tag = name.charAt( 0 );
    Method method = null;
    Field field = null;
    
    try {
      if (tag == 'à' || tag == 'Ä' || tag == 'ë' || tag == 'Ï') {
        field = resolveField4( encoded );
        definingClass = field.getDeclaringClass();
        memberName = field.getName();
        Class<?> fieldType = field.getType();
        if (tag == 'à') mh = cookie.findGetter( definingClass, memberName, fieldType );
        else if (tag == 'Ä') mh = cookie.findSetter( definingClass, memberName, fieldType );
        else if (tag == 'ë') mh = cookie.findStaticGetter( definingClass, memberName, fieldType );
        else /* tag == 'Ï' */ mh = cookie.findStaticSetter( definingClass, memberName, fieldType );
      } else {
        method = resolveMethod4( encoded );
        definingClass = method.getDeclaringClass();
        memberName = method.getName();
        // Built from the reflected method alone; findVirtual and findSpecial then add the receiver
        // as the first parameter of the resulting handle.
        MethodType methodType = MethodType.methodType( method.getReturnType(), method.getParameterTypes() );
        if (tag == 'Î') mh = cookie.findVirtual( definingClass, memberName, methodType );
        else if (tag == 'ù') mh = cookie.findStatic( definingClass, memberName, methodType );
        else mh = cookie.findSpecial( definingClass, memberName, methodType, cookie.lookupClass() );
      }
      // Inserts an ignored long parameter at the position where the site passes its key. For
      // example, a site typed (Object,long)int turns a getter (Object)int into (Object,long)int.
      mh = MethodHandles.dropArguments( mh, type.parameterCount() - 1, long.class );
      return mh;
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      // field and method stay null until their resolve call returns, so the message shows
      // whichever member was found before the failure.
      sb.append( e.getClass().getName() ).append( " : " )
        .append( (field != null ? field.toString() : ( method != null ? method.toString() : " null " ) ) ).append( " : " )
          .append( e.toString() );
      throw new RuntimeException( sb.toString() );
    }
  }
 
  /**
   * Bootstrap with the (Lookup, String, MethodType) shape. No member is resolved here; the site's
   * first target forwards into bootstrapInvoke3, which resolves on the first call.
   */
  private static CallSite bootstrap4( MethodHandles.Lookup cookie, String name, MethodType type )
  {
    MutableCallSite result = new MutableCallSite( type );
    try {
      MethodHandle mh = invokeBootstrap();
      // Gathers all parameterCount site arguments into the trailing Object[] of the handler, whose
      // type is given by invokeType.
      mh = mh.asCollector( Object[].class, type.parameterCount() );
      // Binds the lookup, this site, its name and its type in front, leaving exactly the site's
      // own arguments. The cast on the next line adapts those arguments and the Object result to
      // type.
      mh = MethodHandles.insertArguments( mh, 0, cookie, result, name, type );
      mh = MethodHandles.explicitCastArguments( mh, type );
      result.setTarget( mh );
 
    } catch (Exception ex) {
      throw new RuntimeException( "" + " : " + name + " : " + type.toString(), ex );
    }
    return result;
  }
  
  public DynamicAccessor()
  {
    super( Binding.DYNAMIC_ACCESSOR );
  }

  /**
   * This and the next three methods hand obj and value straight to the two accessors, with no
   * checks here.
   */
  public boolean check( Object obj )
  {
    return f$boolField.getBoolean( obj );
  }

  public void setFlag( Object obj, boolean value )
  {
    f$boolField.setBoolean( obj, value );
  }
 
  public int getInt( Object obj )
  {
    return f$intField.getInt( obj );
  }
 
  public void setInt( Object obj, int value )
  {
    f$intField.setInt( obj, value );
  }

   /**
    * Depth-first: first owner's declared methods, then each superinterface in getInterfaces order,
    * fully recursing before the next. The first match wins, and superclasses are not visited.
    */
   private static Method findMethodInInterfaces( Class<?> owner, String name, Class<?> returnType, int argc, Class<?>[] argTypes )
  {
    Method result = findMethod( owner, name, returnType, argc, argTypes );
    if (result != null) {
      return result;
    }
    Class<?>[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        result = findMethodInInterfaces( ifaces[i], name, returnType, argc, argTypes );
        if (result != null) {
          return result;
        }
      }
    }
    return null;
   }
 
  /**
   * Same depth-first order as findMethodInInterfaces, applied to fields, so a constant declared on
   * a superinterface is also found.
   */
  private static Field findFieldInInterfaces( Class<?> owner, String name, Class<?> fieldType )
  {
    Field result = findField( owner, name, fieldType );
    if (result != null) {
      return result;
    }
    Class<?>[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        result = findFieldInInterfaces( ifaces[i], name, fieldType );
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

    static {
        // Static field initializers above run first in textual order, so both arrays exist before
        // initTables fills them.
        initTables();
    }

    /**
     * Slot 1 starts resolved to the primitive int class with its name preset, so decodeIndex
     * returns at once and resolveClass4 never calls Class.forName for it. The other slots start as
     * strings.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    // Picks the table slot from the key and, on first use, deciphers the stored descriptor text.
    private static int decodeIndex(long encoded) {
        // The index is every bit from 46 upward, so keys must keep it within 0 to 4. The six bits
        // starting at bit 42 then select a base offset from the table below.
        int idx = (int) (encoded >>> 46);
        if (classNames[idx] != null) return idx;
        Object fragment = resolvedCache[idx];
        if (!(fragment instanceof String)) return idx;
        int baseOffset;
        switch (((int) (encoded >>> 42)) & 63) {
            case 0: baseOffset = 62; break;
            case 1: baseOffset = 0; break;
            case 2: baseOffset = 63; break;
            case 3: baseOffset = 24; break;
            case 4: baseOffset = 20; break;
            case 5: baseOffset = 38; break;
            case 6: baseOffset = 17; break;
            case 7: baseOffset = 23; break;
            case 8: baseOffset = 6; break;
            case 9: baseOffset = 59; break;
            case 10: baseOffset = 53; break;
            case 11: baseOffset = 18; break;
            case 12: baseOffset = 26; break;
            case 13: baseOffset = 14; break;
            case 14: baseOffset = 21; break;
            case 15: baseOffset = 54; break;
            case 16: baseOffset = 44; break;
            case 17: baseOffset = 16; break;
            case 18: baseOffset = 30; break;
            case 19: baseOffset = 43; break;
            case 20: baseOffset = 32; break;
            case 21: baseOffset = 52; break;
            case 22: baseOffset = 45; break;
            case 23: baseOffset = 35; break;
            case 24: baseOffset = 55; break;
            case 25: baseOffset = 10; break;
            case 26: baseOffset = 2; break;
            case 27: baseOffset = 61; break;
            case 28: baseOffset = 58; break;
            case 29: baseOffset = 57; break;
            case 30: baseOffset = 3; break;
            case 31: baseOffset = 33; break;
            case 32: baseOffset = 31; break;
            case 33: baseOffset = 5; break;
            case 34: baseOffset = 27; break;
            case 35: baseOffset = 50; break;
            case 36: baseOffset = 12; break;
            case 37: baseOffset = 29; break;
            case 38: baseOffset = 47; break;
            case 39: baseOffset = 39; break;
            case 40: baseOffset = 42; break;
            case 41: baseOffset = 41; break;
            case 42: baseOffset = 51; break;
            case 43: baseOffset = 37; break;
            case 44: baseOffset = 19; break;
            case 45: baseOffset = 48; break;
            case 46: baseOffset = 60; break;
            case 47: baseOffset = 22; break;
            case 48: baseOffset = 49; break;
            case 49: baseOffset = 28; break;
            case 50: baseOffset = 40; break;
            case 51: baseOffset = 8; break;
            case 52: baseOffset = 46; break;
            case 53: baseOffset = 56; break;
            case 54: baseOffset = 34; break;
            case 55: baseOffset = 7; break;
            case 56: baseOffset = 15; break;
            case 57: baseOffset = 13; break;
            case 58: baseOffset = 11; break;
            case 59: baseOffset = 1; break;
            case 60: baseOffset = 36; break;
            case 61: baseOffset = 4; break;
            case 62: baseOffset = 9; break;
            default: baseOffset = 25; break;
        }
        // Splits the low 42 bits into six 7-bit groups, highest first: bits 35 to 41 for b=0 and
        // bits 0 to 6 for b=5. The base offset is subtracted from each group modulo 128; for
        // example, a group of 5 with base 62 gives 5 - 62 + 128 = 71.
        int[] shifts = new int[6];
        for (int b = 0; b < 6; b++) {
            int shifted = (int) (encoded >>> (7 * (5 - b)));
            int delta = (shifted & 0x7F) - baseOffset;
            if (delta < 0) delta += 128;
            shifts[b] = delta;
        }
        char[] chars = ((String) fragment).toCharArray();
        // Each character is XORed with the deltas in turn, cycling every six characters. The loop
        // stops at the first zero delta, leaving the remaining characters as they were.
        for (int b = 0; b < chars.length; b++) {
            int delta = shifts[b % shifts.length];
            if (delta == 0) break;
            chars[b] ^= delta;
        }
        // Only the text is cached here. resolvedCache keeps its string, which tells the resolve
        // methods the slot is still unresolved.
        classNames[idx] = new String(chars);
        return idx;
    }

    /**
     * On first use the deciphered text goes to Class.forName, and the resulting Class replaces the
     * text in resolvedCache. Otherwise the cached object is returned as a Class. A lookup failure
     * becomes a RuntimeException carrying only the exception's toString.
     */
    private static Class resolveClass4(long encoded) {
        int idx = decodeIndex(encoded);
        Object cached = resolvedCache[idx];
        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(classNames[idx]);
                resolvedCache[idx] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) cached;
    }
  
    /**
     * The text must be tokens each ended by character 8: a base-36 owner-class key, the method
     * name, the parameter-type keys, and last the return-type key. For example, two parameters
     * leave three separators after the name, so count is 3, params gets two slots and the third
     * key becomes result.
     */
    private static Method resolveMethod4( long encoded ) {
    Method m;
    
    int idx = decodeIndex( encoded );
    Object cached = resolvedCache[idx];
    if (!(cached instanceof String)) return (Method)cached;
    String cls = classNames[idx];
    m = null;
    Class<?> clz;
    int startIdx, endIdx, count;
    int i;
    String name = null;
    Class<?>[] params;
    Class<?> result = null;
    Class<?> current = null;

    startIdx = 0;
    endIdx = cls.indexOf( 8, startIdx );
    clz = resolveClass4( Long.parseLong( cls.substring( startIdx, endIdx ), 36 ) );
    startIdx = endIdx + 1;
    endIdx = cls.indexOf( 8, startIdx );
    name = cls.substring( startIdx, endIdx );

    // Counts the separators after the one ending the name, which equals the number of type keys
    // that follow.
    startIdx = endIdx;
    count = -1;
    do {
      count++;
    } while ((startIdx = cls.indexOf( 8, startIdx + 1 )) > -1);

    params = new Class<?>[count-1];

    startIdx = endIdx + 1;
    // Every key is resolved into result, but only the first count-1 go into params, so result ends
    // up holding the return type.
    for (i = 0; i < count; i++) {
      endIdx = cls.indexOf( 8, startIdx );
      result = resolveClass4( Long.parseLong( cls.substring( startIdx, endIdx ), 36 ) );
      if (i < count-1) {
        params[i] = result;
      }
      startIdx = endIdx + 1;
    }

    // First pass walks the class and each superclass up to a class named java.lang.Object,
    // checking declared methods only. When getSuperclass gives null, the walk continues with the
    // class resolved from a fixed key.
    current = clz;
    while (true) {
      m = findMethod( current, name, result, params.length, params );
      if (m != null) { 
        resolvedCache[idx]=m;
        return m;
      }
      if (current.getName().equals( "java.lang.Object" )) break;
      if ((current = current.getSuperclass()) == null) {
        current = resolveClass4( 221567779122507L );
      }
    }
    
    // Runs only when no class in the chain declares the method. It walks the same chain again,
    // searching each class's interfaces depth-first.
    current = clz;
    while (true) {
      Class<?>[] ifaces;
      if (((ifaces = current.getInterfaces()) != null)) {
        for (i = 0; i < ifaces.length; i++) {
          m = findMethodInInterfaces( ifaces[i], name, result, params.length, params );
          if (m != null) { 
            resolvedCache[idx]=m;
            return m; 
          }
        }
      }
      if (current.getName().equals( "java.lang.Object" )) break;
      current = current.getSuperclass() != null ? current.getSuperclass() : resolveClass4( 221567779122507L );
    }
    {
      // Neither pass matched. The message lists the owner, return type, name and parameter type
      // names.
      StringBuffer sb = new StringBuffer();
      sb.append( "NoSuchMethodException in " ).append( clz.getName() ).append( ' ' )
        .append( result.getName() ).append( ' ' ).append( name ).append( '(' );
      for (i = 0; i < params.length; i++) {
        sb.append( params[i].getName() );
        if (i + 1 < params.length) {
          sb.append( ", " );
        }
      }
      sb.append( ')' );

      throw new RuntimeException( sb.toString() );
    }
  }

  /**
   * Field text has three tokens: the owner key, the field name, and a type key that runs to the
   * end of the text with no trailing separator.
   */
  private static Field resolveField4( long encoded ) {
    Field f;
    
    int idx = decodeIndex( encoded );
    Object cached = resolvedCache[idx];
    if (!(cached instanceof String)) return (Field)cached;
    String cls = classNames[idx];
    f = null;
    Class<?> clz, current;
    String fname;
    Class<?> fieldType;
    int startIdx, endIdx;
    int i;
      
    startIdx = 0;
    endIdx = cls.indexOf( 8, startIdx );
    clz = resolveClass4( Long.parseLong( cls.substring( startIdx, endIdx ), 36 ) );
    startIdx = endIdx + 1;
    endIdx = cls.indexOf( 8, startIdx );
    fname = cls.substring( startIdx, endIdx );
    
    startIdx = endIdx + 1;
    fieldType = resolveClass4( Long.parseLong( cls.substring( startIdx ), 36 ) );
    
    current = clz;
    // Each step checks the class's declared fields, then its interfaces depth-first, then moves to
    // the superclass, so a class's own field wins over one on its interfaces. The search fails
    // only after a class named java.lang.Object has been searched.
    while (true) {
      f = findField( current, fname, fieldType );
      if (f != null) { 
        resolvedCache[idx]=f;
        return f; 
      }
      Class<?>[] ifaces = current.getInterfaces();
      if (ifaces != null) {
        for (i = 0; i < ifaces.length; i++) {
          f = findFieldInInterfaces( ifaces[i], fname, fieldType );
          if (f != null) { 
            resolvedCache[idx]=f;
            return f; 
          }
        }
      }
      if (current.getName().equals( "java.lang.Object" )) {
        StringBuffer sb = new StringBuffer();
        sb.append( "NoSuchFieldException in " ).append( clz.getName() ).append( ' ' )
          .append( fieldType.getName() ).append( ' ' ).append( fname );
        throw new RuntimeException( sb.toString() );
      }
      current = current.getSuperclass() != null ? current.getSuperclass() : resolveClass4( 221567779122507L );
    }
  }

  /**
   * The cast to T is unchecked, so any Throwable, checked or not, leaves unwrapped. The method
   * never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Links a call site of type (int,long)String once, in cell 0, and afterwards calls its target. A
   * linking failure stays in the cell and is thrown again on every call.
   */
  private static String readText0(int lookupId, long rkey) {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(0, LinkageCell.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError badBsm) {
        cell = LinkageCell.keep(0, null, badBsm);
      }
    }
    CallSite site = (CallSite) cell.get();
    MethodHandle mh = site.getTarget();
    try {
      // invokeExact needs the int and long arguments and the String cast to match textType
      // exactly. Any throwable from the target is rethrown unwrapped.
      return (String) mh.invokeExact(lookupId, rkey);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Finds the static method of type bootstrapType in this class once and keeps the handle, or the
   * failure, in cell 1. failure turns reflective exceptions into the matching LinkageError, so get
   * rethrows them as errors.
   */
  private static MethodHandle textBootstrap() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(1,
          MethodHandles.lookup().findStatic(DynamicAccessor.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(roe));
      } catch (LinkageError badBsm) {
        cell = LinkageCell.keep(1, null, badBsm);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] p = new Class<?>[3];
    p[0] = MethodHandles.Lookup.class;
    p[1] = String.class;
    p[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, p);
  }

  private static MethodType textType() {
    Class<?>[] p = new Class<?>[2];
    p[0] = int.class;
    p[1] = long.class;
    return MethodType.methodType(String.class, p);
  }

  private static String readText1(int lookupId, long rkey) {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(2, LinkageCell.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError badBsm) {
        cell = LinkageCell.keep(2, null, badBsm);
      }
    }
    CallSite site = (CallSite) cell.get();
    MethodHandle mh = site.getTarget();
    try {
      return (String) mh.invokeExact(lookupId, rkey);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Looks up, once, the static handler of type invokeType that bootstrap4 wraps into each call
   * site, keeping it or its failure in cell 3.
   */
  private static MethodHandle invokeBootstrap() {
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(3,
          MethodHandles.lookup().findStatic(DynamicAccessor.class, "", invokeType()), null);
      } catch (ReflectiveOperationException roe) {
        cell = LinkageCell.keep(3, null, LinkageCell.failure(roe));
      } catch (LinkageError badBsm) {
        cell = LinkageCell.keep(3, null, badBsm);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType invokeType() {
    Class<?>[] p = new Class<?>[5];
    p[0] = MethodHandles.Lookup.class;
    p[1] = MutableCallSite.class;
    p[2] = String.class;
    p[3] = MethodType.class;
    p[4] = Object[].class;
    return MethodType.methodType(Object.class, p);
  }

  /**
   * Holds one immutable result of a one-time lookup: either a value or the LinkageError raised in
   * its place.
   */
  private static final class LinkageCell {
    /**
     * Slots 0 and 2 hold the text call sites, slot 1 the text bootstrap handle, and slot 3 the
     * handle bootstrap4 uses.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot. When threads race, the first cell stored wins,
     * and every caller gets that same cell back, a stored failure included.
     */
    static LinkageCell keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown on every call, so a failed link fails the same way each time rather
     * than retrying.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * args must hold the lookup, name and MethodType in that order. The result must be a CallSite
     * whose target type equals args[2]. Errors pass through unchanged; any other throwable is
     * wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires at least two bootstrap parameters with a Lookup first. The result then passes
     * through an identity handle of the class in args[2], so a value of the wrong type fails and
     * surfaces as BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise access, missing-method and missing-field
     * failures become IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything
     * else IncompatibleClassChangeError. The cause is set to roe's cause, or to roe itself when it
     * has none.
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

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
