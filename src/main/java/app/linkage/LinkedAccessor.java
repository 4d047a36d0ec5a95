/*
 * Builds eleven typed field accessors per instance, nine float and two boolean, and exposes static
 * read and set wrappers that forward to them. Each accessor's name comes from its own accessorName
 * method, which links a call site once, caches it in a CallSiteLinkage cell, and invokes its
 * target. bootstrapCallSite and bootstrapInvoke carry out the site protocol: a new site is routed
 * to a resolver that turns the call's trailing long key into a field or method handle and then
 * retargets the site to that handle. Keys are turned into text by decodeStringIndex, which
 * XOR-decodes one of five shared cache slots. resolveClass, resolveField and resolveMethod then
 * parse that text and replace the cached string with the Class, Field or Method they find. The
 * static initializer fills both caches before any key can be decoded.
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

public class LinkedAccessor extends BaseAccessor {
  /**
   * visibleSlot and enabledSlot are the boolean accessors and are set in the constructor body, so
   * the float accessors below, built by field initializers that run right after super(Binding.U)
   * returns, always exist first.
   */
  private final Accessor visibleSlot;
  private final Accessor enabledSlot;
  /**
   * Each float accessor gets its name from a separate accessorName method with its own cached call
   * site, so constructing further instances reuses the linked sites and only repeats the call with
   * the same key and seed.
   */
  private final Accessor widthSlot = newFieldRef(accessorName0(2612, 328316107946756L), true, float.class);
  private final Accessor heightSlot = newFieldRef(accessorName1(2613, 328316107946756L), true, float.class);
  private final Accessor depthSlot = newFieldRef(accessorName2(2614, 328316107946756L), true, float.class);
  private final Accessor scaleSlot = newFieldRef(accessorName3(2615, 328316107946756L), true, float.class);
  private final Accessor offsetSlot = newFieldRef(accessorName4(2616, 328316107946756L), true, float.class);
  private final Accessor alphaSlot = newFieldRef(accessorName5(2617, 328316107946756L), true, float.class);
  private final Accessor speedSlot = newFieldRef(accessorName6(2618, 328316107946756L), true, float.class);
  private final Accessor angleSlot = newFieldRef(accessorName7(2619, 328316107946756L), true, float.class);
  private final Accessor weightSlot = newFieldRef(accessorName8(2620, 328316107946756L), true, float.class);
  /**
   * Static and shared by all instances; the shown code reads and replaces it only through
   * getRegistry and setRegistry.
   */
  private static Holder[] registry;
  /**
   * Per slot, either a still-encoded String or, once a resolver succeeds, the Class, Field or
   * Method it names. Slots are picked by the top bits of a link key, so a key's slot must be below
   * 5.
   */
  private static final Object[] cachedValues = new Object[5];
  /**
   * Decoded text per slot; a non-null entry marks the slot as decoded, so decodeStringIndex skips
   * the XOR pass on later calls.
   */
  private static final String[] cachedNames = new String[5];
  static {
    // The static arrays are initialized before this block runs, and this block runs before any
    // constructor, so both caches are filled before any key is decoded.
    LinkedAccessor.initCaches();
    if (LinkedAccessor.getRegistry() != null) {
      LinkedAccessor.setRegistry(new Holder[5]);
    }
  }
  public LinkedAccessor() {
    super(Binding.U);
    this.visibleSlot = newFieldRef(accessorName9(2621, 328316107946756L), true, boolean.class);
    this.enabledSlot = newFieldRef(accessorName10(2622, 328316107946756L), true, boolean.class);
  }
  private float readWidth(Object obj) {
    return widthSlot.getFloat(obj);
  }
  /**
   * Scans only the fields declared directly on owner, not inherited ones. Both the name and the
   * exact type must match, so a same-named field of another type is passed over and null is
   * returned.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) {
    for (Field f : owner.getDeclaredFields()) {
      if (f.getName().equals(name) && f.getType() == type) return f;
    }
    return null;
  }

  /**
   * Returns the first declared method whose name, return type and every parameter type match by
   * identity, not by assignability. argTypes must have at least numArgs entries.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int numArgs, Class[] argTypes) {
    for (Method m : owner.getDeclaredMethods()) {
      if (!m.getName().equals(name) || m.getReturnType() != returnType) continue;
      Class[] pTypes = m.getParameterTypes();
      // Checking the count first keeps the loop below from indexing past the end of pTypes.
      if (pTypes.length != numArgs) continue;
      boolean matches = true;
      for (int i = 0; i < numArgs; i++) {
        if (pTypes[i] != argTypes[i]) { matches = false; break; }
      }
      if (matches) return m;
    }
    return null;
  }

  /**
   * Static wrappers like this one take the instance explicitly and forward to the private reader,
   * which reads through the matching float Accessor.
   */
  static float readWidthOf(LinkedAccessor a, Object obj) {
    return a.readWidth(obj);
  }
  /**
   * asCollector packs the call's own arguments into one Object[], and insertArguments binds
   * caller, the site itself, name and type in front of them. explicitCastArguments adapts that
   * handle to the site's exact type, which setTarget requires. For a site of type (Object,
   * long)int, the first call arrives as (caller, cs, name, type, [obj, key]).
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite cs = new MutableCallSite( type );
    try {
      MethodHandle bootstrapTarget = invokeHandle().asCollector(Object[].class, type.parameterCount());
      MethodHandle boundTarget = MethodHandles.insertArguments( bootstrapTarget, 0, caller, cs, name, type);
      cs.setTarget( MethodHandles.explicitCastArguments(boundTarget, type) );
    } catch (Exception e) {
      // The rethrown message carries the site's name and type so the failing site can be
      // identified.
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return cs;
  }
  static float readDepthOf(LinkedAccessor a, Object obj) {
    return a.readDepth(obj);
  }
  /**
   * Handles the first call through a site: it resolves the real handle, makes it the site's target
   * for later calls, and completes this call by spreading args back into positional arguments.
   */
  private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, Object[] args) {
    try {
      // the last argument carries the link key
      long linkKey = (long)args[args.length - 1];
      MethodHandle target = resolveHandle(caller, cs, name, type, linkKey);
      // The cast is needed because setTarget accepts only a handle of the site's exact type.
      cs.setTarget(MethodHandles.explicitCastArguments(target, type));
      // target still accepts the trailing key because resolveHandle appended a dropped long
      // parameter, so args can be spread unchanged.
      return target.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) {
      // rethrow lets checked throwables from invoke escape without being wrapped.
      throw rethrow(t);
    }
  }
  /**
   * Forwards to the private setter, which writes through the boolean visibility accessor.
   */
  static void setVisibleOf(LinkedAccessor a, Object obj, boolean v) {
    a.setVisible(obj, v);
  }
  public static void setRegistry(Holder[] registry) {
    LinkedAccessor.registry = registry;
  }
  /**
   * The first character of the name picks the lookup. Four codes select an instance getter, an
   * instance setter, a static getter or a static setter for the field behind linkKey. Any other
   * code resolves a method: 0xee gives virtual dispatch, 0xf4 a static call, and any remaining
   * code a special call bound to the caller's class. All lookups go through caller, so the calling
   * class's access rules apply.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String refType, MethodType callType, long linkKey) {
    char dispatchKind = refType.charAt(0);
    boolean isFieldAccess = dispatchKind == 0xde || dispatchKind == 0xc5 || dispatchKind == 0x46 || dispatchKind == 0xd0;
    MethodHandle resolved = null;
    Field field = null;
    Method method = null;
    try {
      if (isFieldAccess) {
        field = resolveField( linkKey );
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (dispatchKind == 0xde) {
          resolved = caller.findGetter(owner, fieldName, fieldType);
        } else if (dispatchKind == 0xc5) {
          resolved = caller.findSetter(owner, fieldName, fieldType);
        } else if (dispatchKind == 0x46) {
          resolved = caller.findStaticGetter(owner, fieldName, fieldType);
        } else {
          resolved = caller.findStaticSetter(owner, fieldName, fieldType);
        }
      } else {
        method = resolveMethod( linkKey );
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        // Built from the reflective Method, so the lookup targets exactly the overload
        // resolveMethod chose.
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (dispatchKind == 0xee) {
          resolved = caller.findVirtual(owner, methodName, methodType);
        } else if (dispatchKind == 0xf4) {
          resolved = caller.findStatic(owner, methodName, methodType);
        } else {
          // Passing the caller's own class as the special caller gives non-virtual dispatch, as
          // for super or private calls.
          resolved = caller.findSpecial(owner, methodName, methodType, caller.lookupClass());
        }
      }
      // the trailing link key is accepted and ignored
      resolved = MethodHandles.dropArguments(resolved, callType.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // The message names the field or method being resolved, or " null " when resolving the key
      // itself threw. Only the cause's text is included.
      throw new RuntimeException(""+e.getClass().getName() + " : " + (field != null ? field.toString() : method != null ? method.toString() : " null ") + " : " + e.toString());
    }
    return resolved;
  }
  private float readAngle(Object obj) {
    return angleSlot.getFloat(obj);
  }
  private void setVisible(Object obj, boolean v) {
    visibleSlot.setBoolean(obj, v);
  }
  private float readAlpha(Object obj) {
    return alphaSlot.getFloat(obj);
  }
  static float readHeightOf(LinkedAccessor a, Object obj) {
    return a.readHeight(obj);
  }
  // Decodes the cached string of the key's slot once and returns the slot index.
  private static int decodeStringIndex(long linkKey) {
    // The top 18 bits select the slot; a value of 5 or more is outside both caches.
    int cacheId = ((int) (linkKey >>> 46));
    if (cachedNames[cacheId] != null) return cacheId;
    Object enc = cachedValues[cacheId];
    // A slot already holding a resolved object, or a non-string value such as int.class, needs no
    // decoding.
    if (!(enc instanceof String)) return cacheId;
    int k;
    // The six bits starting at bit 42 choose the base subtracted below; their top two bits overlap
    // the low bits of the slot index.
    k = (int) ((linkKey >>> 42) & 0x3FL);
    int firstChar;
    // Fixed mapping from the six-bit selector to a base; the default covers the one remaining
    // value, 63.
    switch (k) {
      case 0 : firstChar = 10; break;
      case 1 : firstChar = 55; break;
      case 2 : firstChar = 36; break;
      case 3 : firstChar = 20; break;
      case 4 : firstChar = 27; break;
      case 5 : firstChar = 19; break;
      case 6 : firstChar = 8; break;
      case 7 : firstChar = 21; break;
      case 8 : firstChar = 48; break;
      case 9 : firstChar = 56; break;
      case 10 : firstChar = 47; break;
      case 11 : firstChar = 11; break;
      case 12 : firstChar = 50; break;
      case 13 : firstChar = 6; break;
      case 14 : firstChar = 28; break;
      case 15 : firstChar = 7; break;
      case 16 : firstChar = 41; break;
      case 17 : firstChar = 62; break;
      case 18 : firstChar = 46; break;
      case 19 : firstChar = 32; break;
      case 20 : firstChar = 51; break;
      case 21 : firstChar = 0; break;
      case 22 : firstChar = 33; break;
      case 23 : firstChar = 5; break;
      case 24 : firstChar = 59; break;
      case 25 : firstChar = 15; break;
      case 26 : firstChar = 63; break;
      case 27 : firstChar = 26; break;
      case 28 : firstChar = 12; break;
      case 29 : firstChar = 52; break;
      case 30 : firstChar = 14; break;
      case 31 : firstChar = 49; break;
      case 32 : firstChar = 54; break;
      case 33 : firstChar = 61; break;
      case 34 : firstChar = 35; break;
      case 35 : firstChar = 40; break;
      case 36 : firstChar = 17; break;
      case 37 : firstChar = 42; break;
      case 38 : firstChar = 29; break;
      case 39 : firstChar = 3; break;
      case 40 : firstChar = 9; break;
      case 41 : firstChar = 43; break;
      case 42 : firstChar = 1; break;
      case 43 : firstChar = 58; break;
      case 44 : firstChar = 38; break;
      case 45 : firstChar = 13; break;
      case 46 : firstChar = 45; break;
      case 47 : firstChar = 2; break;
      case 48 : firstChar = 34; break;
      case 49 : firstChar = 23; break;
      case 50 : firstChar = 30; break;
      case 51 : firstChar = 53; break;
      case 52 : firstChar = 25; break;
      case 53 : firstChar = 39; break;
      case 54 : firstChar = 22; break;
      case 55 : firstChar = 44; break;
      case 56 : firstChar = 24; break;
      case 57 : firstChar = 31; break;
      case 58 : firstChar = 16; break;
      case 59 : firstChar = 4; break;
      case 60 : firstChar = 57; break;
      case 61 : firstChar = 37; break;
      case 62 : firstChar = 60; break;
      default : firstChar = 18;
    }
    // Six 7-bit fields, the first from bits 35 to 41 and the last from bits 0 to 6, each minus the
    // base modulo 128, become the XOR deltas. For a field of 3 and a base of 7, d is 3 - 7 + 128 =
    // 124.
    int[] deltas = new int[6];
    for (int i = 0; i < deltas.length; i++) {
      int d = (int) ((linkKey >>> (7 * (5 - i))) & 0x7FL) - firstChar;
      if (d < 0) d += 128;
      deltas[i] = d;
    }
    char[] dec = ((String) enc).toCharArray();
    // The deltas repeat every six characters. The first zero delta ends the pass and leaves that
    // character and all later ones as stored.
    for (int i = 0; i < dec.length; i++) {
      int d = deltas[i % deltas.length];
      if (d == 0) break;
      dec[i] ^= d;
    }
    // Storing the text marks the slot as decoded. cachedValues keeps the encoded string until a
    // resolver replaces it.
    cachedNames[cacheId] = new String(dec);
    return cacheId;
  }
  /**
   * Slot 1 is filled in both caches, so it is never decoded and resolveClass returns int.class for
   * it directly. The other four slots hold strings that are decoded on first use.
   */
  private static void initCaches() {
    cachedValues[0] = "" ;
    cachedValues[1] = int.class ;
    cachedNames[1] = "java/lang/Integer" ;
    cachedValues[2] = "" ;
    cachedValues[3] = "" ;
    cachedValues[4] = "" ;
  }
  private float readSpeed(Object obj) {
    return speedSlot.getFloat(obj);
  }
  static float readAlphaOf(LinkedAccessor a, Object obj) {
    return a.readAlpha(obj);
  }
  static float readAngleOf(LinkedAccessor a, Object obj) {
    return a.readAngle(obj);
  }
  private float readHeight(Object obj) {
    return heightSlot.getFloat(obj);
  }
  private void setEnabled(Object obj, boolean v) {
    enabledSlot.setBoolean(obj, v);
  }
  static void setEnabledOf(LinkedAccessor a, Object obj, boolean v) {
    a.setEnabled(obj, v);
  }
  private float readOffset(Object obj) {
    return offsetSlot.getFloat(obj);
  }
  /**
   * Checks owner's own fields, then its interfaces depth first in getInterfaces order.
   * Superclasses are not visited here; resolveField walks them itself.
   */
  private static Field findInheritedField(Class owner, String name, Class type) {
    Field f = findDeclaredField(owner, name, type);
    if (f != null) return f;
    Class[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        f = findInheritedField(ifaces[i], name, type);
        if (f != null) return f;
      }
    }
    return null;
  }

  /**
   * Same depth-first interface search as findInheritedField, with methods matched by
   * findDeclaredMethod.
   */
  private static Method findInheritedMethod(Class owner, String name, Class returnType, int numArgs, Class[] argTypes) {
    Method m = findDeclaredMethod(owner, name, returnType, numArgs, argTypes);
    if (m != null) return m;
    Class[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        m = findInheritedMethod(ifaces[i], name, returnType, numArgs, argTypes);
        if (m != null) return m;
      }
    }
    return null;
  }

  static float readWeightOf(LinkedAccessor a, Object obj) {
    return a.readWeight(obj);
  }
  /**
   * Returns the shared array itself, so callers see and change the same entries.
   */
  public static Holder[] getRegistry() {
    return registry;
  }
  /**
   * Resolves a key to a Method and stores it in the key's slot in place of the encoded string, so
   * later calls reach the cast at the end. The decoded text is split by '\b' into a base-36 class
   * key, the method name, one field per parameter type and a final field for the return type, each
   * ending in a separator. Every type field is itself a link key resolved through resolveClass.
   */
  private static Method resolveMethod(long linkKey) {
    int nameIndex = decodeStringIndex( linkKey );
    Object enc = cachedValues[nameIndex];
    if (enc instanceof String) {
      String encStr = cachedNames[nameIndex];
      int idx = 0;

      int next = encStr.indexOf('\b', idx );
      // Radix 0x24 is 36, so the field's digits and letters parse to the long key of the declaring
      // class's slot.
      Class declaringClass = resolveClass( Long.parseLong( encStr.substring( idx, next ) , 0x24 ) );

      idx = next + 1;
      next = encStr.indexOf('\b', idx );
      String methodName = encStr.substring( idx, next );

      idx = next + 1;
      // one slot per remaining separator: the parameter types, then the return type
      int slotCount = -1;
      int scan = next;
      // For text C\bm\bA\bB\bR\b this counts three separators after the name, giving parameters A
      // and B and return type R. At least one type field must follow the name, or the array size
      // below is negative.
      do { slotCount++; scan++; } while( ( scan = encStr.indexOf('\b', scan ) ) > -1 );
      Class[] paramTypes = new Class[ slotCount - 1 ];
      Class returnType = null;
      for (int i = 0; i < slotCount; i++) {
        next = encStr.indexOf('\b', idx);
        Class cls = resolveClass( Long.parseLong( encStr.substring( idx, next ) , 0x24 ) );
        if (i < paramTypes.length) paramTypes[i] = cls;
        else returnType = cls;
        idx = next + 1;
      }
      // The first pass walks the superclass chain up to java.lang.Object and checks only methods
      // each class declares.
      Class current = declaringClass;
      while (true) {
        Method m = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
        if (m != null) {
          cachedValues[nameIndex] = m;
          return m;
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        // A null superclass, as for an interface, is replaced by the class behind a fixed key, and
        // the walk continues from there.
        if (current == null) { current = resolveClass( 232740809031973L ); }
      }
      // The second pass checks the interfaces of each class in the same chain, so a match declared
      // on a class in the chain is found before any interface match.
      current = declaringClass;
      while (true) {
        Class[] ifaces = current.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            Method m = findInheritedMethod(ifaces[i], methodName, returnType, paramTypes.length, paramTypes);
            if (m != null) {
              cachedValues[nameIndex] = m;
              return m;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        if (current == null) current = resolveClass( 232740809031973L );
      }
      // Reached only when neither pass matched; the message lists the class, return type, name and
      // parameter types.
      StringBuffer sb = new StringBuffer();
      sb.append( "NoSuchMethodException in " ).append( declaringClass.getName() )
        .append( ' ' ).append( returnType.getName() )
        .append( ' ' ).append( methodName ).append( '(' );
      for (int i = 0; i < paramTypes.length; i++) {
        sb.append( paramTypes[i].getName() );
        if ((i + 1) < paramTypes.length) sb.append( ", " );
      }
      sb.append( ')' );
      throw new RuntimeException( sb.toString() );
    }
    return (Method) enc;
  }
  static float readScaleOf(LinkedAccessor a, Object obj) {
    return a.readScale(obj);
  }
  private float readScale(Object obj) {
    return scaleSlot.getFloat(obj);
  }
  /**
   * Resolves a key to a Field in the same way, but the text has three parts: class key, field name
   * and type key, with the type key running to the end and no trailing separator. At each level
   * the class's own fields come before its interfaces, so a field from a subclass's interface wins
   * over one declared on its superclass.
   */
  private static Field resolveField(long linkKey) {
    int nameIndex = decodeStringIndex( linkKey );
    Object enc = cachedValues[nameIndex];
    if (enc instanceof String) {
      String encStr = cachedNames[nameIndex];
      int idx = 0;

      int next = encStr.indexOf('\b', idx );
      Class declaringClass = resolveClass( Long.parseLong( encStr.substring( idx, next ) , 0x24 ) );

      idx = next + 1;
      next = encStr.indexOf('\b', idx );
      String fieldName = encStr.substring( idx, next );

      idx = next + 1;
      Class fieldType = resolveClass( Long.parseLong( encStr.substring( idx ) , 0x24 ) );

      Class current = declaringClass;
      while (true) {
        Field f = findDeclaredField(current, fieldName, fieldType);
        if (f != null) {
          cachedValues[nameIndex] = f;
          return f;
        }
        Class[] ifaces = current.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            f = findInheritedField(ifaces[i], fieldName, fieldType);
            if (f != null) {
              cachedValues[nameIndex] = f;
              return f;
            }
          }
        }
        // java.lang.Object is the last level searched; a miss there ends the search with an
        // exception naming the class, type and field.
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append( "NoSuchFieldException in " ).append( declaringClass.getName() )
            .append( ' ' ).append( fieldType.getName() )
            .append( ' ' ).append( fieldName );
          throw new RuntimeException( sb.toString() );
        }
        current = current.getSuperclass();
        if (current == null) current = resolveClass( 232740809031973L );
      }
    }
    return (Field) enc;
  }
  private float readDepth(Object obj) {
    return depthSlot.getFloat(obj);
  }
  static float readSpeedOf(LinkedAccessor a, Object obj) {
    return a.readSpeed(obj);
  }
  /**
   * Loads the class named by the decoded text with Class.forName, which uses this class's loader
   * and initializes the loaded class, then caches the Class in place of the string.
   */
  private static Class resolveClass(long linkKey) {
    int nameIndex = decodeStringIndex( linkKey );
    Object enc = cachedValues[nameIndex];
    Class cls;
    try {
      if (enc instanceof String) {
        cls = Class.forName(cachedNames[nameIndex]);
        cachedValues[nameIndex] = cls;
        return cls;
      }
    } catch(Exception e) { throw new RuntimeException(e.toString()); }
    cls = (Class) enc;
    return cls;
  }
  static float readOffsetOf(LinkedAccessor a, Object obj) {
    return a.readOffset(obj);
  }
  private float readWeight(Object obj) {
    return weightSlot.getFloat(obj);
  }
  /**
   * Throws t unchanged while the compiler infers T as RuntimeException, so checked throwables pass
   * through undeclared. Callers write throw rethrow(t) so the compiler sees the path end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
  /**
   * Links cell 0 on first use, then invokes the site's target with key and seed. The String cast
   * and the int and long argument types must match slotType exactly, since invokeExact rejects any
   * other call type. A LinkageError from linking is stored in the cell, so later calls rethrow it
   * instead of retrying.
   */
  private static String accessorName0(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(0);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  /**
   * Looks up a static method of this class with bootstrapCallSite's shape and keeps it in cell 1.
   * Reflective failures become the matching LinkageError, so they are cached and rethrown like
   * linking errors.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(1);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LinkedAccessor.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        sl = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) sl.get();
  }
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }
  /**
   * (int, long) to String: the type each accessorName site is linked with and invoked as.
   */
  private static MethodType slotType() {
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
  }
  /**
   * Same as accessorName0 but uses cell 2. accessorName1 through accessorName10 use cells 2 to 11,
   * one per accessor field.
   */
  private static String accessorName1(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(2);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(2, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  private static String accessorName2(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(3);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(3, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  private static String accessorName3(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(4);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(4, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  private static String accessorName4(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(5);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(5, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  private static String accessorName5(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(6);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(6, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  private static String accessorName6(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(7);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(7, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(7, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  private static String accessorName7(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(8);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(8, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(8, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  private static String accessorName8(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(9);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(9, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(9, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  private static String accessorName9(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(10);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(10, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(10, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  private static String accessorName10(int key, long seed) {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(11);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(11, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(11, null, e);
      }
    }
    try {
      return (String) ((CallSite) sl.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }
  /**
   * Cell 12 holds the handle that bootstrapCallSite routes every new site to; its type matches
   * bootstrapInvoke's parameters.
   */
  private static MethodHandle invokeHandle() {
    CallSiteLinkage sl = CallSiteLinkage.cells.get(12);
    if (sl == null) {
      try {
        sl = CallSiteLinkage.keep(12, MethodHandles.lookup().findStatic(LinkedAccessor.class, "", invokeType()), null);
      } catch (ReflectiveOperationException e) {
        sl = CallSiteLinkage.keep(12, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        sl = CallSiteLinkage.keep(12, null, e);
      }
    }
    return (MethodHandle) sl.get();
  }
  private static MethodType invokeType() {
    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
  }
  /**
   * Holds one lazily built value, or the LinkageError raised while building it.
   */
  private static final class CallSiteLinkage {
    /**
     * Thirteen cells: 0 and 2 to 11 for the accessorName sites, 1 for the bootstrap handle and 12
     * for the invoke handle.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);
    final Object value;
    final LinkageError error;
    CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet keeps whichever entry is stored first, and the read-back returns that entry,
     * so threads linking the same cell at once all end up using one result.
     */
    static CallSiteLinkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
      return cells.get(i);
    }
    Object get() {
      // A stored error is rethrown on every access, so a failed link is never retried.
      if (error != null) throw error;
      return value;
    }
    /**
     * Calls boot with lookup, name and type, then checks that the result is a CallSite whose
     * target has exactly the requested type, args[2]. Errors pass through as they are. Any other
     * throwable is wrapped in BootstrapMethodError, a LinkageError, so the caller's catch can
     * cache it.
     */
    static Object linkSite(MethodHandle boot, Object... args) {
      try {
        Object out = boot.invokeWithArguments(args);
        if (!(out instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) out).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return out;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Requires boot to take a Lookup first and at least two parameters. The result is passed
     * through an identity handle for class args[2], which converts it to that type or fails.
     */
    static Object linkConstant(MethodHandle boot, Object... args) {
      try {
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Maps a reflective exception to the LinkageError of the same kind, with
     * IncompatibleClassChangeError as the default. A cause that is already a LinkageError is
     * returned unchanged. The three exception types tested are unrelated classes, so at most one
     * replacement applies.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError out = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
      // The new error's cause is the original cause if there is one, otherwise the reflective
      // exception itself.
      out.initCause(e.getCause() == null ? e : e.getCause());
      return out;
    }
    /**
     * The same unchecked rethrow as rethrow, used by the accessorName methods.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
