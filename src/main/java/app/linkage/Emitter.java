package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wraps a named ParticleSprite configured at construction and keeps a list of GuiElement
 * listeners. Most of the class is a static linking layer. Encoded long keys pick slots in
 * resolvedCache, decodeSlot turns a slot's stored string into text in encodedNames, and
 * resolveClass, resolveField and resolveMethod turn that text into reflection objects, caching
 * them back in the same slot. bootstrapInvoke resolves a member through createHandle, retargets
 * the MutableCallSite to it and completes the call. LinkageCell memoizes linking results, and the
 * static initializer must seed the tables before any lookup.
 */
public class Emitter 
{
  private ParticleSprite emitter;
	private String name;
  /**
   * getListeners returns this list itself, so changes made through the returned list are seen
   * here.
   */
  private List<GuiElement> listeners = new ArrayList();
  
  

  public Emitter(final String name)
  {
    this.name = name;
    
    // The second argument joins text from linkString with the name. linkString links through
    // LinkageCell on first use, so a linking failure surfaces as an exception from this
    // constructor.
    emitter = new ParticleSprite(name, linkString(2837, 337594070615789L) + name, 0.25f, 2.0f, 3.5f, true);
    emitter.getSettings().setFactor(0.8);
    // The resource is looked up by the same name given to the constructor.
    emitter.setResource(Client.getInstance().getResource(name));	
    emitter.setRange(15.0);
  }
  
  public ParticleSprite getEmitter()
  {
    return emitter;
  }
  public String getName() 
  {
    return name;
  } 
  
  public List<GuiElement> getListeners()
  {
    return listeners;
  }
  public void addListener(GuiElement e)
  {
    listeners.add(e);
  }
  /**
   * Each slot starts as the stored string from initTables and is replaced by the resolved Class,
   * Field or Method once a lookup succeeds. There are five slots, so slot indices taken from keys
   * must be 0 to 4.
   */
  private static final Object[] resolvedCache = new Object[5];
/**
 * Decoded text per slot, filled lazily by decodeSlot; a non-null entry marks the slot as already
 * decoded.
 */
private static final String[] encodedNames = new String[5];

/**
 * Decodes the string stored in the slot selected by {@code encoded}, if that was not done yet,
 * and returns the slot index.
 */
private static int decodeSlot(long encoded) {
  // The bits from 46 upwards give the slot index.
  int slot = (int) (encoded >>> 46);
  if (encodedNames[slot] != null) {
    // Already decoded.
    return slot;
  }
  Object cached = resolvedCache[slot];
  if (!(cached instanceof String)) {
    // We already have the resolved object here, so we don't need to decode it again.
    return slot;
  }
  // Bits 42 to 47 select the offset subtracted from each key part.
  int keyShift;
  // The selector is six bits wide: values 0 to 62 have their own case, and 63 takes the default.
  switch ((int) ((encoded >>> 42) & 0x3f)) {
    case 0:
      keyShift = 46;
      break;
    case 1:
      keyShift = 9;
      break;
    case 2:
      keyShift = 45;
      break;
    case 3:
      keyShift = 23;
      break;
    case 4:
      keyShift = 38;
      break;
    case 5:
      keyShift = 43;
      break;
    case 6:
      keyShift = 16;
      break;
    case 7:
      keyShift = 44;
      break;
    case 8:
      keyShift = 50;
      break;
    case 9:
      keyShift = 31;
      break;
    case 10:
      keyShift = 35;
      break;
    case 11:
      keyShift = 21;
      break;
    case 12:
      keyShift = 39;
      break;
    case 13:
      keyShift = 29;
      break;
    case 14:
      keyShift = 62;
      break;
    case 15:
      keyShift = 33;
      break;
    case 16:
      keyShift = 41;
      break;
    case 17:
      keyShift = 6;
      break;
    case 18:
      keyShift = 19;
      break;
    case 19:
      keyShift = 51;
      break;
    case 20:
      keyShift = 61;
      break;
    case 21:
      keyShift = 4;
      break;
    case 22:
      keyShift = 27;
      break;
    case 23:
      keyShift = 53;
      break;
    case 24:
      keyShift = 26;
      break;
    case 25:
      keyShift = 8;
      break;
    case 26:
      keyShift = 37;
      break;
    case 27:
      keyShift = 2;
      break;
    case 28:
      keyShift = 3;
      break;
    case 29:
      keyShift = 47;
      break;
    case 30:
      keyShift = 22;
      break;
    case 31:
      keyShift = 57;
      break;
    case 32:
      keyShift = 1;
      break;
    case 33:
      keyShift = 49;
      break;
    case 34:
      keyShift = 36;
      break;
    case 35:
      keyShift = 56;
      break;
    case 36:
      keyShift = 34;
      break;
    case 37:
      keyShift = 14;
      break;
    case 38:
      keyShift = 55;
      break;
    case 39:
      keyShift = 48;
      break;
    case 40:
      keyShift = 52;
      break;
    case 41:
      keyShift = 40;
      break;
    case 42:
      keyShift = 17;
      break;
    case 43:
      keyShift = 54;
      break;
    case 44:
      keyShift = 24;
      break;
    case 45:
      keyShift = 30;
      break;
    case 46:
      keyShift = 58;
      break;
    case 47:
      keyShift = 32;
      break;
    case 48:
      keyShift = 59;
      break;
    case 49:
      keyShift = 20;
      break;
    case 50:
      keyShift = 28;
      break;
    case 51:
      keyShift = 5;
      break;
    case 52:
      keyShift = 18;
      break;
    case 53:
      keyShift = 42;
      break;
    case 54:
      keyShift = 0;
      break;
    case 55:
      keyShift = 10;
      break;
    case 56:
      keyShift = 13;
      break;
    case 57:
      keyShift = 12;
      break;
    case 58:
      keyShift = 11;
      break;
    case 59:
      keyShift = 7;
      break;
    case 60:
      keyShift = 60;
      break;
    case 61:
      keyShift = 15;
      break;
    case 62:
      keyShift = 25;
      break;
    default:
      keyShift = 63;
      break;
  }
  // The low 42 bits hold six 7-bit key parts.
  int[] key = new int[6];
  // Part i comes from bits 7*(5-i) upward, so key[0] is the highest part. A negative difference
  // wraps into 0..127; for example, a part of 10 with keyShift 46 gives -36, which is stored as
  // 92.
  for (int i = 0; i < 6; i++) {
    int keyIndex = i;
    key[keyIndex] = ((int) ((encoded >>> (7 * (5 - i))) & 0x7f)) - keyShift;
      if (key[keyIndex] < 0) {
        key[keyIndex] += 128;
      }
  }
  // XOR the characters with the key; a zero key part ends the decoding.
  char[] name = ((String) cached).toCharArray();
  // Characters cycle through the six parts by i % 6, so the seventh character reuses key[0].
  for (int i = 0; i < name.length; i++) {
    int index = i % key.length;
    if (key[index] == 0) {
      break;
    }
    name[i] ^= key[index];
  }
  // Only encodedNames is written, so resolvers still see a String in resolvedCache and know the
  // slot must be resolved.
  encodedNames[slot] = new String(name);
  return slot;
}
    
/**
 * Returns the cached Field, or parses the decoded entry, searches for the field and caches the
 * match. If nothing matches, it throws a RuntimeException naming the owner, type and field.
 */
private static Field resolveField(long encoded) {
    int slot = decodeSlot(encoded);
    Object cached = resolvedCache[slot];
    if (cached instanceof String) {
    // The decoded entry holds owner, field name and field type, separated by '\b'; classes are base-36 keys.
    String name = encodedNames[slot];
    int dot0 = name.indexOf('\b');
    int dot1 = name.indexOf('\b', dot0 + 1);
    Field field;
    // Class references are base-36 text parsed into a long and resolved through resolveClass,
    // which may decode other slots.
    Class<?> owner = resolveClass(Long.parseLong(name.substring(0, dot0), Character.MAX_RADIX));
    String fieldName = name.substring(dot0 + 1, dot1);
    Class<?> fieldType = resolveClass(Long.parseLong(name.substring(dot1 + 1), Character.MAX_RADIX));
    Class<?> cls = owner;
    // At each level the declared fields are checked first, then each interface hierarchy
    // depth-first, then the superclass. The walk stops after java.lang.Object has been checked.
    while (true) {
      field = findDeclaredField(cls, fieldName, fieldType);
      if (field != null) {
        // Caching the Field lets later calls skip parsing; the decoded text stays in encodedNames.
        resolvedCache[slot] = field;
        return field;
      }
      Class<?>[] interfaces = cls.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; ++i) {
          field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
          if (field == null) continue;
          resolvedCache[slot] = field;
          return field;
        }
      }
      if (cls.getName().equals("java.lang.Object")) break;
      cls = cls.getSuperclass();
      if (cls == null) {
        cls = resolveClass(279203215234524L);
      }
    }
      StringBuffer s = new StringBuffer();
      s.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
    throw new RuntimeException(s.toString());
  }
  return (Field) cached;
}

/**
 * Works like resolveField, but a match needs the exact name, return type and parameter classes.
 */
private static Method resolveMethod(long encoded) {
    int slot = decodeSlot(encoded);
    Object cached = resolvedCache[slot];
    if (cached instanceof String) {
    // The decoded entry holds owner, method name, parameter types and return type, separated by '\b'.
    String name = encodedNames[slot];
    int dot0 = name.indexOf('\b');
    int dot1 = name.indexOf('\b', dot0 + 1);

    // Each type token, the last one included, is followed by '\b', so count ends as the number of
    // type tokens. For example, owner\bname\bA\bB\bR\b gives 3; --count leaves 2 parameters, A and
    // B, and R becomes the return type.
    int count = -1;
    int dot = dot1;
    do {
      ++count;
    } while ((dot = name.indexOf('\b', dot + 1)) > -1);
    Method method;
    Class[] paramTypes = new Class[--count];
    Class<?> owner = resolveClass(Long.parseLong(name.substring(0, dot0), Character.MAX_RADIX));
    String methodName = name.substring(dot0 + 1, dot1);
    int start = dot1 + 1;
    Class<?> methodType = null;
    // The first count tokens fill paramTypes, and the last token read stays in methodType as the
    // return type.
    for (int i = 0; i < count + 1; ++i) {
      dot0 = name.indexOf('\b', start);
      methodType = resolveClass(Long.parseLong(name.substring(start, dot0), Character.MAX_RADIX));
      if (i < count) {
        paramTypes[i] = methodType;
      }
      start = dot0 + 1;
    }
    // The first pass walks only the superclass chain, so a class method is found before an
    // interface method with the same signature.
    Class<?> cls = owner;
    while (true) {
      method = findDeclaredMethod(cls, methodName, methodType, count, paramTypes);
      if (method != null) {
        resolvedCache[slot] = method;
        return method;
      }
      if (cls.getName().equals("java.lang.Object")) break;
      cls = cls.getSuperclass();
      if (cls == null) {
        cls = resolveClass(279203215234524L);
      }
    }
    // The second pass restarts at the owner and searches each level's interfaces recursively.
    cls = owner;
    while (true) {
      Class[] interfaces = cls.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; ++i) {
          method = findMethodInHierarchy(interfaces[i], methodName, methodType, count, paramTypes);
          if (method == null) continue;
          resolvedCache[slot] = method;
          return method;
        }
      }
      if (cls.getName().equals("java.lang.Object")) break;
      cls = cls.getSuperclass();
      if (cls == null) {
        cls = resolveClass(279203215234524L);
      }
    }
    StringBuffer s = new StringBuffer();
    // methodType holds the resolved return type, so the message reads owner, return type, name and
    // parameter list.
    s.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(methodType.getName()).append(' ').append(methodName).append('(');
    for (int i = 0; i < count; ++i) {
      s.append(paramTypes[i].getName());
      if (i + 1 >= count) continue;
      s.append(", ");
    }
    s.append(')');
    throw new RuntimeException(s.toString());
  }
  return (Method) cached;
}

/**
 * Loads the decoded name with Class.forName on first use and caches the Class. A slot that already
 * holds a Class, such as slot 1 from initTables, is returned directly. Failures become a
 * RuntimeException carrying only the exception's text.
 */
private static Class resolveClass(long encoded) {
    int slot = decodeSlot(encoded);
    Object cached = resolvedCache[slot];
    try {
    if (cached instanceof String) {
    Class cls = Class.forName(encodedNames[slot]);
    resolvedCache[slot] = cls;
    return cls;
  }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class) cached;
}

/**
 * Only fields declared by cls itself are checked, and both the name and the type class must match
 * exactly.
 */
private static Field findDeclaredField(Class cls, String name, Class type) {
  Field[] fields = cls.getDeclaredFields();
  for (Field field : fields) {
    if (!field.getName().equals(name)) continue;
    if (field.getType() != type) continue;
    return field;
  }
  return null;
}

/**
 * The do-loop returns once all paramCount parameters match by identity, and any mismatch moves on
 * to the next method. With paramCount 0 the method returns at once.
 */
private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
  Method[] methods = cls.getDeclaredMethods();
  for (Method method : methods) {
    if (!method.getName().equals(name)) continue;
    if (method.getReturnType() != returnType) continue;
    Class[] parameterTypes = method.getParameterTypes();
    if (parameterTypes.length != paramCount) continue;
    int i = 0;
    do {
      if (i >= paramCount) {
        return method;
      }
      if (parameterTypes[i] != paramTypes[i]) break;
      ++i;
    } while (true);
  }
  return null;
}

/**
 * Checks cls first, then each super-interface depth-first in declaration order, and returns the
 * first match or null.
 */
private static Field findFieldInHierarchy(Class cls, String name, Class type) {
  Field field = findDeclaredField(cls, name, type);
  if (field != null) {
    return field;
  }
  Class[] interfaces = cls.getInterfaces();
  if (interfaces != null) {
    for (int i = 0; i < interfaces.length; ++i) {
      field = findFieldInHierarchy(interfaces[i], name, type);
      if (field == null) continue;
      return field;
    }
  }
  return null;
}

/**
 * Uses the same depth-first interface search as findFieldInHierarchy, but matches methods by name,
 * return type and parameters.
 */
private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
  Method method = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
  if (method != null) {
    return method;
  }
  Class[] interfaces = cls.getInterfaces();
  if (interfaces != null) {
    for (int i = 0; i < interfaces.length; ++i) {
      method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
      if (method == null) continue;
      return method;
    }
  }
  return null;
}

/**
 * The site's first target is the callSiteFactory handle with caller, site, name and type bound in
 * front and the call's own arguments collected into an Object[]. explicitCastArguments adapts that
 * generic handle to the site's exact type.
 */
private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
  MutableCallSite callSite;
  MethodHandle factory = callSiteFactory();
  callSite = new MutableCallSite(type);
  try {
    MethodHandle fallback = MethodHandles.insertArguments(factory.asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name, type);
    callSite.setTarget(MethodHandles.explicitCastArguments(fallback, type));
    return callSite;
  } catch (Exception e) {
    throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
  }
}

/**
 * The last argument must be the Long key that picks the member. The site is retargeted so later
 * calls go straight to the member's handle, and this call is finished by spreading args into that
 * handle.
 */
private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, MethodType methodType, Object[] args) {
  try {
    MethodHandle methodHandle = createHandle(lookup, callSite, type, methodType, (Long) args[args.length - 1]);
    callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
    return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
  } catch (Throwable e) {
    // rethrow throws the original Throwable unchanged, checked exceptions included.
    throw Emitter.rethrow(e);
  }
}

private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String type, MethodType methodType, long encoded) {
  MethodHandle handle;
  Method method = null;
  Field field = null;
  try {
    // The first character of type chooses the handle kind: instance getter, instance setter,
    // static getter, static setter, virtual, static, or findSpecial for any other character.
    switch (type.charAt(0)) {
      case 'É': {
        field = resolveField(encoded);
        Class<?> cls = field.getDeclaringClass();
        String fieldName = field.getName();
        Class<?> fieldType = field.getType();
        handle = caller.findGetter(cls, fieldName, fieldType);
        break;
      }
      case 'Þ': {
        field = resolveField(encoded);
        Class<?> cls = field.getDeclaringClass();
        String fieldName = field.getName();
        Class<?> fieldType = field.getType();
        handle = caller.findSetter(cls, fieldName, fieldType);
        break;
      }
      case 'Ó': {
        field = resolveField(encoded);
        Class<?> cls = field.getDeclaringClass();
        String fieldName = field.getName();
        Class<?> fieldType = field.getType();
        handle = caller.findStaticGetter(cls, fieldName, fieldType);
        break;
      }
      case 'w': {
        field = resolveField(encoded);
        Class<?> cls = field.getDeclaringClass();
        String fieldName = field.getName();
        Class<?> fieldType = field.getType();
        handle = caller.findStaticSetter(cls, fieldName, fieldType);
        break;
      }
      case 'W': {
        method = resolveMethod(encoded);
        Class<?> cls = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        handle = caller.findVirtual(cls, methodName, methodType2);
        break;
      }
      case 'Ì': {
        method = resolveMethod(encoded);
        Class<?> cls = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        handle = caller.findStatic(cls, methodName, methodType2);
        break;
      }
      default: {
        method = resolveMethod(encoded);
        Class<?> cls = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        // The caller's own class is passed as the special caller, giving invokespecial-style
        // dispatch.
        handle = caller.findSpecial(cls, methodName, methodType2, caller.lookupClass());
      }
    }
    // An ignored long parameter is added at the end, matching the trailing key argument the call
    // site passes.
    return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
  } catch (Exception e) {
    // The message names the exception class, the member resolved before the failure if any, and
    // the exception text; the exception is not attached as a cause.
    StringBuilder details = new StringBuilder();
    details.append(e.getClass().getName()).append(" : ")
      .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
      .append(e);
    throw new RuntimeException(details.toString());
  }
}

/**
 * Slot 1 gets Integer.TYPE and a non-null name, so decodeSlot skips it and resolveClass returns it
 * unchanged. The other slots hold strings that are decoded and resolved on first use.
 */
private static void initTables() {
  Object[] cache = resolvedCache;
  cache[0] = "";
  cache[1] = Integer.TYPE;
  encodedNames[1] = "java/lang/Integer";
  cache[2] = "";
  cache[3] = "";
  cache[4] = "";
}

/**
 * An unchecked generic cast lets any Throwable escape without a throws clause; the return type
 * exists only so callers can write throw.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
  throw (T)throwable;
}

static {
  // This runs at class initialization, before any constructor or static resolver can touch the
  // tables.
  Emitter.initTables();
}

/**
 * Holds either a linked value or the LinkageError from linking, so a failed link is remembered and
 * thrown again on every get.
 */
private static final class LinkageCell{
  /**
   * Cell 0 holds linkString's call site, cell 1 stringBootstrap's handle and cell 2
   * callSiteFactory's handle.
   */
  static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(3);
  final Object value;
  final LinkageError error;

  LinkageCell(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet installs a cell only while the slot is still null, so in a race the first stored
   * cell wins and every caller gets that same cell.
   */
  static LinkageCell keep(int cell, Object value, LinkageError error) {
    cells.compareAndSet(cell, null, new LinkageCell(value, error));
    return (LinkageCell)cells.get(cell);
  }

  Object get() {
    if (this.error != null) {
      throw this.error;
    }
    return this.value;
  }

  /**
   * Creates a {@link CallSite} through the passed bootstrapper,
   * which must return a call site whose method handle matches the
   * given method type.
   */
  static Object site(MethodHandle bootstrapper, Object ... params) {
    Object result;
    // params[2] is the expected MethodType. Any non-Error failure, including the
    // ClassCastException and WrongMethodTypeException raised here, is wrapped in
    // BootstrapMethodError.
    try {
      result = bootstrapper.invokeWithArguments(params);
      if (!(result instanceof CallSite)) {
        throw new ClassCastException();
      }
      MethodType methodType = ((CallSite)result).getTarget().type();
      Object expectedMethodType = params[2];
      if (methodType.equals(expectedMethodType)) {
        return result;
      }
      throw new WrongMethodTypeException();
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  /**
   * Creates a constant through the passed bootstrapper.
   * The constant must either be the same class as the type passed,
   * or a primitive wrapper.
   */
  static Object constant(MethodHandle bootstrapper, Object ... params) {
    try {
      // Requires at least two parameters with Lookup first. params[2] is the requested type, and
      // identity(type).invoke casts the bootstrap result to it.
      if (bootstrapper.type().parameterCount() < 2 ||
              bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      MethodHandle identity = MethodHandles.identity((Class)params[2]);
      return identity.invoke(bootstrapper.invokeWithArguments(params));
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  /**
   * Returns a linkage error corresponding to the given
   * reflective operation exception.
   */
  static LinkageError failure(ReflectiveOperationException e) {
    // A LinkageError cause is returned as is. Otherwise the most specific error type is chosen,
    // with IncompatibleClassChangeError as the fallback, and its cause is set to the exception's
    // cause or to the exception itself.
    if (e.getCause() instanceof LinkageError) {
      return (LinkageError) e.getCause();
    }
    LinkageError error = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) {
      error = new IllegalAccessError(e.getMessage());
    }
    if (e instanceof NoSuchMethodException) {
      error = new NoSuchMethodError(e.getMessage());
    }
    if (e instanceof NoSuchFieldException) {
      error = new NoSuchFieldError(e.getMessage());
    }
    error.initCause(e.getCause() == null ? e : e.getCause());
    return error;
  }

  /**
   * Performs the same unchecked rethrow as Emitter.rethrow.
   */
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
  }
}

/**
 * Links once through cell 0, then calls the site's target with id and key. A cached linking error
 * is thrown again on every call.
 */
private static String linkString(int id, long key) {
  LinkageCell linkageCell = LinkageCell.cells.get(0);
  if (linkageCell == null) {
    try {
      MethodHandle symbol = Emitter.stringBootstrap();
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodType methodType = Emitter.linkStringType();
      linkageCell = LinkageCell.keep(0, LinkageCell.site(symbol, lookup, "", methodType), null);
    } catch (LinkageError e) {
      linkageCell = LinkageCell.keep(0, null, e);
    }
  }
  try {
    CallSite callSite = (CallSite) linkageCell.get();
    MethodHandle methodHandle = callSite.getTarget();
    // invokeExact needs the target type to be exactly (int, long) returning String; site checked
    // this against linkStringType.
    return (String) methodHandle.invokeExact(id, key);
  } catch (Throwable e) {
    throw LinkageCell.pass(e);
  }
}

/**
 * The handle is cached in cell 1. failure turns a ReflectiveOperationException into the matching
 * LinkageError before it is cached.
 */
private static MethodHandle stringBootstrap() {
  LinkageCell linkageCell = LinkageCell.cells.get(1);
  if (linkageCell == null) {
    try {
      linkageCell = LinkageCell.keep(1, 
              MethodHandles.lookup().findStatic(
                      Emitter.class,
                      "", Emitter.linkCallSiteType()), null);
    } catch (ReflectiveOperationException e) {
      linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(e));
    } catch (LinkageError e) {
      linkageCell = LinkageCell.keep(1, null, e);
    }
  }
  return (MethodHandle) linkageCell.get();
}

private static MethodType linkCallSiteType() {
  Class<?>[] paramTypes = {
          MethodHandles.Lookup.class, String.class, MethodType.class
  };
  return MethodType.methodType(CallSite.class, paramTypes);
}

private static MethodType linkStringType() {
  Class<?>[] paramTypes = {
          Integer.TYPE, Long.TYPE
  };
  return MethodType.methodType(String.class, paramTypes);
}

/**
 * Follows the same caching pattern as stringBootstrap, using cell 2; its type matches
 * bootstrapInvoke's parameters and return type.
 */
private static MethodHandle callSiteFactory() {
  LinkageCell linkageCell = LinkageCell.cells.get(2);
  if (linkageCell == null) {
    try {
      linkageCell = LinkageCell.keep(2,
              MethodHandles.lookup().findStatic(
                      Emitter.class,
                      "", Emitter.callSiteFactoryType()), null);
    } catch (ReflectiveOperationException e) {
      linkageCell = LinkageCell.keep(2, null, LinkageCell.failure(e));
    } catch (LinkageError e) {
      linkageCell = LinkageCell.keep(2, null, e);
    }
  }
  return (MethodHandle) linkageCell.get();
}

private static MethodType callSiteFactoryType() {
  Class<?>[] paramTypes = {
          MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
  };
  return MethodType.methodType(Object.class, paramTypes);
}

}
