/*
 * Resolves classes, fields and methods from packed long keys and links them into mutable call
 * sites on first use. Each key picks an index into the shared static arrays slots and names: slots
 * starts with encoded descriptor strings, names receives their deciphered text, and each resolved
 * Class, Field or Method then replaces the string in slots. bootstrap makes a MutableCallSite
 * whose first call runs invokeBootstrap, which resolves the member named by the call's trailing
 * long key, installs a direct handle as the new target and runs it. LinkageCell keeps the lazily
 * looked-up handles and site, or the linkage error they failed with.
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
 * Adds no state to the superclass beyond the invoker field and the static tables.
 */
public class LinkageBootstrap extends BaseAccessor {
  /**
   * Built from a deciphered string, a false flag and the shape void(float, float, boolean), which
   * is the order in which dispAction boxes its arguments.
   */
  private ReflectiveCallSite invoker = newCallRefOf(decodeString(985, 298164877526985L), false, void.class, float.class, float.class, boolean.class);
  
  /**
   * Boxes the three values in declared order into one array, so their order must match the
   * parameter classes given when invoker was built.
   */
  private Object dispAction(float first, float second, boolean flag) {
      return invoker.invokeObject(new Object[] { Float.valueOf(first), Float.valueOf(second), Boolean.valueOf(flag) });
  }

  /**
   * Each index holds either a String still awaiting resolution or the Class, Field or Method that
   * replaced it.
   */
  private static final Object[] slots = new Object[5];
  /**
   * A non-null entry is the deciphered text for that index and makes decodeIndex return without
   * decoding again.
   */
  private static final String[] names = new String[5];

  /**
   * Must run before any key is looked up; index 1 starts as a Class, so resolveClass returns it as
   * is, and its names entry is set so decodeIndex never tries to decipher it.
   */
  private static void initNames() {
    slots[0] = "";
    slots[1] = int.class;
    names[1] = "java/lang/Integer";
    slots[2] = "";
    slots[3] = "";
    slots[4] = "";
  }
  
  public LinkageBootstrap() {
    super(Binding.defaultSpec);
  }
  
  /**
   * Scans only the class's own declared fields, needing an exact name and the identical type;
   * inherited fields are left to the callers' walks.
   */
  private static Field findDeclaredField(Class owner, String name, Class<?> type) {
    Field[] fields = owner.getDeclaredFields();
    for (Field f : fields) {
      if (f.getName().equals(name) && f.getType() == type) {
        return f;
      }
    }
    return null;
  }

  /**
   * Matches name and identical return type, then compares each of the first paramCount entries of
   * paramTypes by identity; the first match in getDeclaredMethods order wins.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class<?> returnType, int paramCount, Class[] paramTypes) {
    Method[] methods = owner.getDeclaredMethods();
    for (Method m : methods) {
      if (m.getName().equals(name) && m.getReturnType() == returnType) {
        Class[] types = m.getParameterTypes();
        if (types.length == paramCount) {
          int i = 0;
          // Returns once every parameter has matched, so a method with no parameters returns at
          // once; a mismatch breaks out to the next method.
          while (true) {
            if (i >= paramCount) {
              return m; 
            } 
            if (types[i] != paramTypes[i])
              break; 
            i++;
          } 
        } 
      } 
    } 
    return null;
  }

  /**
   * The first char of kind picks the access: four chars give instance or static getters and
   * setters for a field, 'ø' a virtual call, 'f' a static call and any other char findSpecial with
   * the lookup class as caller.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
    MethodHandle mh = null;
    Field field = null;
    Method method = null;
    char c = kind.charAt(0);
    try {
      if (c == 'M' || c == 'ö' || c == 'í' || c == 'Ú') {
        field = resolveField(key);
        Class declaringClass = field.getDeclaringClass();
        String name = field.getName();
        Class<?> fieldType = field.getType();
        if (c == 'M') {
          mh = lookup.findGetter(declaringClass, name, fieldType);
        } else if (c == 'ö') {
          mh = lookup.findSetter(declaringClass, name, fieldType);
        } else if (c == 'í') {
          mh = lookup.findStaticGetter(declaringClass, name, fieldType);
        } else {
          mh = lookup.findStaticSetter(declaringClass, name, fieldType);
        } 
      } else {
        method = resolveMethod(key);
        Class declaringClass = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (c == 'ø') {
          mh = lookup.findVirtual(declaringClass, name, methodType);
        } else if (c == 'f') {
          mh = lookup.findStatic(declaringClass, name, methodType);
        } else {
          mh = lookup.findSpecial(declaringClass, name, methodType, lookup.lookupClass());
        } 
      } 
      // Drops a long parameter at the last position of the site type so the trailing key argument
      // is ignored; for a site type (Object, long)Object the count is 2, so index 1 is dropped.
      return MethodHandles.dropArguments(mh, type.parameterCount() - 1, new Class[] { long.class });
    } catch (Exception exception) {
      // The message names the exception class and the member being resolved, or " null " if none
      // was reached; the original exception is not attached as the cause.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(exception.getClass().getName()).append(" : ")
      .append((field != null) ? field.toString() : ((method != null) ?
      method.toString() : " null ")).append(" : ").append(exception.toString());
      throw new RuntimeException(stringBuilder.toString());
    } 
  }
  
  /**
   * The site's first target is invokeHandle with its first four arguments fixed and every call
   * argument collected into one Object[], cast to the site type so any call shape fits.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite mutableCallSite = new MutableCallSite(type);
    try {
      MethodHandle mh = MethodHandles.insertArguments(invokeHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, mutableCallSite, name, type });
      mutableCallSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
      return mutableCallSite;
    } catch (Exception e) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("").append(" : ")
          .append(name).append(" : ").append(type.toString());
      throw new RuntimeException(stringBuilder.toString(), e);
    }
  }
  
  /**
   * The last argument must be a boxed Long key; a different type fails the cast and is rethrown
   * unwrapped.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      MethodHandle mh = resolveHandle(lookup, site, name, type, ((Long)args[args.length -1]).longValue());
      MethodHandle mhc = MethodHandles.explicitCastArguments(mh, type);
      // Replacing the target means later calls go straight to the member and no longer pass
      // through this method.
      site.setTarget(mhc);
      // The first call still needs a result, so it spreads the collected array into the resolved
      // handle and invokes that handle directly.
      return mh.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  // Turns the packed key into a table index and deciphers the stored entry on first use.
  private static int decodeIndex(long key) {
    // The bits from 46 upward form the table index, which must be below 5.
    int c = (int)(key >>> 46L);
    if (names[c] != null) {
      return c;
    }
    // A non-String slot is already resolved, so there is nothing to decipher.
    Object object = slots[c];
    if (!(object instanceof String)) {
      return c;
    }
    // Bits 42 to 47 choose one of 64 cases, the last falling to default, and each case sets the
    // value subtracted below.
    int line = (int)(key >>> 42L & 0x3FL);
    int div = 0;
    switch (line) {
      case 0x00: div = 0x01; break;
      case 0x01: div = 0x1a; break;
      case 0x02: div = 0x0c; break;
      case 0x03: div = 0x16; break;
      case 0x04: div = 0x3a; break;
      case 0x05: div = 0x33; break;
      case 0x06: div = 0x14; break;
      case 0x07: div = 0x26; break;
      case 0x08: div = 0x02; break;
      case 0x09: div = 0x1c; break;
      case 0x0a: div = 0x30; break;
      case 0x0b: div = 0x3b; break;
      case 0x0c: div = 0x07; break;
      case 0x0d: div = 0x3d; break;
      case 0x0e: div = 0x3c; break;
      case 0x0f: div = 0x3f; break;
      case 0x10: div = 0x03; break;
      case 0x11: div = 0x06; break;
      case 0x12: div = 0x21; break;
      case 0x13: div = 0x2a; break;
      case 0x14: div = 0x0e; break;
      case 0x15: div = 0x29; break;
      case 0x16: div = 0x15; break;
      case 0x17: div = 0x1f; break;
      case 0x18: div = 0x2e; break;
      case 0x19: div = 0x08; break;
      case 0x1a: div = 0x23; break;
      case 0x1b: div = 0x0a; break;
      case 0x1c: div = 0x39; break;
      case 0x1d: div = 0x25; break;
      case 0x1e: div = 0x3e; break;
      case 0x1f: div = 0x34; break;
      case 0x20: div = 0x1e; break;
      case 0x21: div = 0x13; break;
      case 0x22: div = 0x37; break;
      case 0x23: div = 0x0b; break;
      case 0x24: div = 0x17; break;
      case 0x25: div = 0x1d; break;
      case 0x26: div = 0x28; break;
      case 0x27: div = 0x32; break;
      case 0x28: div = 0x09; break;
      case 0x29: div = 0x10; break;
      case 0x2a: div = 0x2c; break;
      case 0x2b: div = 0x05; break;
      case 0x2c: div = 0x1b; break;
      case 0x2d: div = 0x22; break;
      case 0x2e: div = 0x2d; break;
      case 0x2f: div = 0x38; break;
      case 0x30: div = 0x12; break;
      case 0x31: div = 0x0d; break;
      case 0x32: div = 0x20; break;
      case 0x33: div = 0x24; break;
      case 0x34: div = 0x2b; break;
      case 0x35: div = 0x27; break;
      case 0x36: div = 0x19; break;
      case 0x37: div = 0x0f; break;
      case 0x38: div = 0x35; break;
      case 0x39: div = 0x2f; break;
      case 0x3a: div = 0x18; break;
      case 0x3b: div = 0x31; break;
      case 0x3c: div = 0x04; break;
      case 0x3d: div = 0x00; break;
      case 0x3e: div = 0x11; break;
      default : div = 0x36; break;
    }
    
    // Works on a copy of the chars, so the stored string in slots is unchanged.
    char[] ca = ((String)object).toCharArray();
    int[] ia = new int[6];
    // Takes six 7-bit groups from bit 35 down to bit 0, subtracts div and wraps into 0 to 127; a
    // group of 5 with div 26 gives -21, then 107.
    for (int i = 0; i < 6; i++)
    { 
      int k = (int)(key >>> 7 * (5 - i) & 0x7FL) - div;
      if (k < 0) {
        k += 128;
      }
      ia[i] = k;
    } 
    // The six values are XORed over the text in a repeating cycle, and a zero value stops the
    // loop, leaving the remaining chars as they were.
    for (int i = 0; i < ca.length; i++) {
      int k = ia[i % ia.length];
      if (k == 0) {
        break;
      }
      ca[i] = (char)(ca[i] ^ k);
    } 
    names[c] = new String(ca);
    return c;
  }

  /**
   * Static entry point that reaches the private dispAction of the given instance.
   */
  static Object invokeOn(LinkageBootstrap linkPage, float first, float second, boolean flag) {
      return linkPage.dispAction(first, second, flag);
  }
  
  /**
   * Depth first: the interface's own fields, then each superinterface in getInterfaces order, so
   * the first match found wins.
   */
  private static Field searchInterfacesForField(Class owner, String name, Class<?> type) {
    Field field = findDeclaredField(owner, name, type);
    if (field != null)
      return field; 
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        field = searchInterfacesForField(interfaces[i], name, type);
        if (field != null)
          return field; 
      }  
    return null;
  }
  
  /**
   * Same depth-first order as the field search, applied to methods.
   */
  private static Method searchInterfacesForMethod(Class owner, String name, Class<?> returnType, int paramCount, Class[] paramTypes) {
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if (method != null)
      return method; 
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        method = searchInterfacesForMethod(interfaces[i], name, returnType, paramCount, paramTypes);
        if (method != null)
          return method; 
      }  
    return null;
  }
  
  /**
   * The deciphered descriptor holds '\b'-separated parts: a base-36 key for the owner class, the
   * method name, then class keys whose last is the return type and whose earlier ones are the
   * parameter types, so parameterTypes holds k - 1 entries.
   */
  private static Method resolveMethod(long key) {
    Object object = slots[decodeIndex(key)];
    if (object instanceof String) {
      String str = names[decodeIndex(key)];
      int i = str.indexOf('\b');
      Class clz1 = resolveClass(Long.parseLong(str.substring(0, i), 36));
      int j = str.indexOf('\b', ++i);
      String name = str.substring(i, j);
      Class<?> clz2 = null;
      int k = -1;
      int pos = j;
      do {
        k++;
        pos++;
      } while ((pos = str.indexOf('\b', pos)) > -1);
      Class[] parameterTypes = new Class[k - 1];
      i = j + 1;
      for (int m = 0; m < k; m++) {
        j = str.indexOf('\b', i);
        clz2 = resolveClass(Long.parseLong(str.substring(i, j), 36));
        if (m < k - 1)
          parameterTypes[m] = clz2; 
        i = j + 1;
      } 
      // First pass walks the superclass chain checking declared methods, ending after
      // java.lang.Object; a null superclass switches to the class resolved from a fixed key
      // instead of ending the walk.
      Class clz3 = clz1;
      while (true) {
        Method method = findDeclaredMethod(clz3, name, clz2, k - 1, parameterTypes);
        if (method != null) {
          // Caching the Method in the slot lets later calls return it directly at the final cast.
          slots[decodeIndex(key)] = method;
          return method;
        } 
        if (clz3.getName().equals("java.lang.Object"))
          break; 
        clz3 = clz3.getSuperclass();
        if (clz3 == null) {
          clz3 = resolveClass(236746230185349L);
        } 
      } 
      // Second pass repeats the chain walk, this time searching each level's interfaces.
      clz3 = clz1;
      while (true) {
        Class[] interfaces = clz3.getInterfaces();
        if (interfaces != null)
          for (int n = 0; n < interfaces.length; n++) {
            Method method = searchInterfacesForMethod(interfaces[n], name, clz2, k - 1, parameterTypes);
            if (method != null) {
              slots[decodeIndex(key)] = method;
              return method;
            } 
          }  
        if (clz3.getName().equals("java.lang.Object"))
          break; 
        clz3 = clz3.getSuperclass();
        if (clz3 == null)
          clz3 = resolveClass(236746230185349L); 
      } 
      // Reached only when both passes miss; the message lists owner, return type, name and
      // parameter types.
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("NoSuchMethodException in ").append(clz1.getName())
        .append(' ').append(clz2.getName()).append(' ').append(name).append('(');
      for (int m = 0; m < k - 1; m++) {
        stringBuffer.append(parameterTypes[m].getName());
        if (m + 1 < k - 1)
          stringBuffer.append(", "); 
      } 
      stringBuffer.append(')');
      throw new RuntimeException(stringBuffer.toString());
    } 
    return (Method)object;
  }
  
  /**
   * The unchecked cast lets a checked throwable escape without wrapping; it never returns, and the
   * declared return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
  
  /**
   * Descriptor: owner key, field name, then the field type key running to the end of the string.
   * At each class the declared fields are checked first, then that class's interfaces, then the
   * walk moves to the superclass.
   */
  private static Field resolveField(long key) {
    Object object = slots[decodeIndex(key)];
    if (object instanceof String) {
      String str = names[decodeIndex(key)];
      int i = str.indexOf('\b');
      Class clz1 = resolveClass(Long.parseLong(str.substring(0, i), 36));
      int j = str.indexOf('\b', ++i);
      String name = str.substring(i, j);
      i = j + 1;
      Class clz2 = resolveClass(Long.parseLong(str.substring(i), 36));
      Class clz3 = clz1;
      while (true) {
        Field field = findDeclaredField(clz3, name, clz2);
        if (field != null) {
          slots[decodeIndex(key)] = field;
          return field;
        } 
        Class[] interfaces = clz3.getInterfaces();
        Field field1 = null;
        if (interfaces != null)
          for (int n = 0; n < interfaces.length; n++) {
            field1 = searchInterfacesForField(interfaces[n], name, clz2);
            if (field1 != null) {
              slots[decodeIndex(key)] = field1;
              return field1;
            } 
          }  
        // Reaching Object with no match ends the search with an exception naming owner, type and
        // field name.
        if (clz3.getName().equals("java.lang.Object")) {
          StringBuffer stringBuffer = new StringBuffer();
          stringBuffer.append("NoSuchFieldException in ")
            .append(clz1.getName()).append(' ').append(clz2.getName()).append(' ')
            .append(name);
          throw new RuntimeException(stringBuffer.toString());
        } 
        clz3 = clz3.getSuperclass();
        if (clz3 == null)
          clz3 = resolveClass(236746230185349L); 
      } 
    } 
    return (Field)object;
  }
  
  /**
   * Loads the deciphered class name with Class.forName and caches the Class in the slot; load
   * failures become a RuntimeException carrying only the message text.
   */
  private static Class resolveClass(long key) {
    Class<?> clazz = null;
    Object obj = slots[decodeIndex(key)];
    try {
      if (obj instanceof String) {
        clazz = Class.forName(names[decodeIndex(key)]);
        slots[decodeIndex(key)] = clazz;
        return clazz;
      } 
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    } 
    return (Class)obj;
  }
  
  static {
      // Fills the tables when the class initializes, before any key lookup.
      initNames();
  }
  
  /**
   * On first use builds a call site of shape (int, long)String through bootstrapHandle and keeps
   * it in cell 0; a linkage error raised while building is stored and thrown again on every later
   * call.
   */
  private static String decodeString(int id, long key) {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) try {
      Object site = LinkageCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", decodeType() });
      cell = LinkageCell.keep(0, site, null);
    }
    catch (LinkageError e) {
      cell = LinkageCell.keep(0, null, e);
    }
    try {
      CallSite site = (CallSite)cell.get();
      // invokeExact requires the exact (int, long)String shape, which decodeType supplies.
      return (String)site.getTarget()
          .invokeExact(id, key);
    } catch (Throwable e) {
      throw LinkageCell.<RuntimeException>pass(e);
    }
  }
  
  /**
   * Looks up the bootstrap method once and keeps it in cell 1; reflective failures are turned into
   * the matching LinkageError by failure.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        MethodHandle mh = MethodHandles.lookup().findStatic(LinkageBootstrap.class, "", bootstrapType());
        cell = LinkageCell.keep(1, mh, null);
      }
      catch (ReflectiveOperationException e) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(1, null, e);
      } 
    }
    return (MethodHandle)cell.get();
  }
  
  /**
   * Standard bootstrap shape: Lookup, name and MethodType in, CallSite out, as bootstrap declares.
   */
  private static MethodType bootstrapType() {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, (Class<?>[])parameters);
  }
  
  /**
   * Must agree with the invokeExact call in decodeString, or that call throws
   * WrongMethodTypeException.
   */
  private static MethodType decodeType() {
    Class[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, (Class<?>[])parameters);
  }
  
  /**
   * Same caching as bootstrapHandle, in cell 2, for a method shaped like invokeBootstrap.
   */
  private static MethodHandle invokeHandle() {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        MethodHandle mh = MethodHandles.lookup().findStatic(LinkageBootstrap.class, "", invokeType());
        cell = LinkageCell.keep(2, mh, null);
      }
      catch (ReflectiveOperationException e) {
        cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(2, null, e);
      } 
    }
    return (MethodHandle)cell.get();
  }
  
  private static MethodType invokeType() {
    Class[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, (Class<?>[])parameters);
  }

  /**
   * Holds a value or a linkage error and is never changed after construction; cells has one slot
   * for each of the three lazily built entries.
   */
  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) { this.value = value; this.error = error; }

    /**
     * The first writer wins through compareAndSet, and every caller gets back the stored cell, so
     * racing threads share one result.
     */
    static LinkageCell keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown on every call rather than only the first.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Checks that the bootstrap returned a CallSite whose target type equals the requested type in
     * args[2]; Errors pass through unchanged and anything else is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object[] args) {
      try {
        Object result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires at least two parameters with a Lookup first, then passes the result through an
     * identity handle of the type in args[2], so a result of the wrong type fails there.
     */
    static Object constant(MethodHandle handle, Object[] args) {
      try {
        MethodType type = handle.type();
        if (type.parameterCount() < 2 ||
            type.parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
        return identity.invoke(handle.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Reuses a cause that is already a LinkageError; otherwise later checks override earlier ones,
     * so the most specific error type is kept, with the cause or the exception itself attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * Same unchecked rethrow as rethrow, used by decodeString.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
  }
}
