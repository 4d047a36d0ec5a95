/*
 * Resolves fields and methods at run time from packed long tokens and binds them to call sites
 * that link themselves on first use, and exposes one instance accessor built from such a lookup. A
 * site made by bootstrap first forwards to invokeBootstrap, which resolves the member named by the
 * trailing long argument, retargets the site to a direct handle and runs it, so later calls skip
 * resolution. Tokens index the shared resolved and names tables: decodeSlot decodes an entry's
 * text once, and the resolve methods replace that text with the reflected object as a cache.
 * LinkageCell memoizes three lazily built handles or call sites together with any linkage error.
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

public class IndyBridge extends BaseAccessor {

  /**
   * Built at each construction, after the superclass constructor; the first construction also
   * links the decoding call site, so a failure there surfaces from the constructor.
   */
  private final Accessor delegate =
      newFieldRef(decodeString(819, 282736831410321L), false, Binding.FIELD_TYPE);

  public IndyBridge() {
    super(Binding.OWNER_TYPE);
  }

  public Object apply(Object target) {
    return delegate.get(target);
  }

  // ─── Core resolution ────────────────────────────────────────────

  private static Method findDeclaredMethod(
      Class cls,
      String name,
      Class returnType,
      int paramCount,
      Class[] paramTypes
  ) {
    // Scans only the class's own declared methods; callers walk the hierarchy. Types match by
    // identity, so a subtype or boxed type never matches, and the first match in
    // getDeclaredMethods order wins. paramTypes must hold at least paramCount entries.
    Method[] methods = cls.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method candidate = methods[i]; 
        if (candidate.getName().equals(name) 
            && candidate.getReturnType() == returnType) {
            Class[] candidateParams = candidate.getParameterTypes();
            if (candidateParams.length == paramCount) {
                boolean matched = true;
                for (int j = 0; j < paramCount; j++) {
                    if (candidateParams[j] != paramTypes[j]) {
                        matched = false;
                        // Setting j to paramCount ends the inner loop at the first mismatch,
                        // acting as a break.
                        j = paramCount;
                    }
                }
                if (matched) {
                    return candidate;
                }
            }
        }
    }
    return null;
  }

  private static Field findDeclaredField(Class cls, String name, Class type) {
    // Same identity match as findDeclaredMethod, on the class's own fields only.
    Field[] fields = cls.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
        Field candidate = fields[i];
        if (candidate.getName().equals(name)
            && candidate.getType() == type) {
            return candidate;
        }
    }
    return null;
  }

  // ─── Bootstrap resolution & invocation ──────────────────────────

  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String encodedRef, MethodType callerType, Object[] extraArgs) {
    try {
      // The call site's last argument is expected to be a long; a different type fails the cast.
      // It selects the member, and it stays in the array passed to the target.
      long refToken = ((Long) extraArgs[extraArgs.length - 1]).longValue();
      MethodHandle target = resolveHandle(lookup, site, encodedRef, callerType, refToken);
      // Retargeting means later calls go straight to the member; the resolved handle already has
      // the extra long parameter, so its arity equals the site's type and only casts are needed.
      site.setTarget(MethodHandles.explicitCastArguments(target, callerType));
      // The first call still arrives as an Object[], so it is spread over the target's parameters,
      // token included, giving the result a direct call would.
      MethodHandle spreader = target.asSpreader(Object[].class, extraArgs.length);
      return spreader.invoke(extraArgs);
    } catch (Throwable t) {
      // rethrow never returns; it throws t unwrapped, and the throw keyword only satisfies the
      // compiler.
      throw IndyBridge.rethrow(t);
    }
  }

  private static CallSite bootstrap(MethodHandles.Lookup lookup, String encodedRef, MethodType callerType) {
    MutableCallSite site;
    // The site starts out forwarding every call to invokeBootstrap. Example: for type
    // (Object,long)int, a call (o, 7L) becomes invokeBootstrap(lookup, site, ref, type, new
    // Object[]{o, 7L}).
    site = new MutableCallSite(callerType);

    try {
      MethodHandle bootstrapHandle = invokeHandle();
      MethodHandle bound = bootstrapHandle.asCollector(Object[].class, callerType.parameterCount());
      bound = MethodHandles.insertArguments(bound, 0, lookup, site, encodedRef, callerType);
      // Adapts the Object return and Object[] elements to callerType's exact types, which
      // setTarget requires.
      bound = MethodHandles.explicitCastArguments(bound, callerType);
      site.setTarget(bound);
      return site;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(encodedRef).append(" : ")
          .append(callerType.toString()).toString(), e);
    }
  }

  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String encodedRef, MethodType callerType, long refToken) {
    // The first character picks the handle kind: four values select field getter, setter, static
    // getter or static setter; of the rest, one selects findVirtual, one findStatic, and any other
    // findSpecial.
    char refKind = encodedRef.charAt(0);
    MethodHandle target = null;
    Field field = null;
    Method method = null;

    try {
        if (refKind == '\u00c7' || refKind == 'N'
            || refKind == '\u00de' || refKind == 'G') {
            // The Field only supplies class, name and type; the handle comes from lookup, so
            // access is checked against the lookup's class.
            field = resolveField(refToken);
            Class fieldClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();

            if (refKind == '\u00c7') {
                target = lookup.findGetter(fieldClass, fieldName, fieldType);
            } else if (refKind == 'N') {
                target = lookup.findSetter(fieldClass, fieldName, fieldType);
            } else if (refKind == '\u00de') {
                target = lookup.findStaticGetter(fieldClass, fieldName, fieldType);
            } else {
                target = lookup.findStaticSetter(fieldClass, fieldName, fieldType);
            }
        } else {
            method = resolveMethod(refToken);
            Class methodClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(
                method.getReturnType(),
                method.getParameterTypes()
            );

            if (refKind == '\u00c0') {
                target = lookup.findVirtual(methodClass, methodName, methodType);
            } else if (refKind == '\u00c9') {
                target = lookup.findStatic(methodClass, methodName, methodType);
            } else {
                // Binds without virtual dispatch, as a super call from the lookup class would.
                target = lookup.findSpecial(methodClass, methodName, methodType, lookup.lookupClass());
            }
        }

        // Inserts an ignored long at the last position of the caller's type so the handle accepts
        // the trailing token. Example: a getter (Foo)int against site type (Foo,long)int becomes
        // (Foo,long)int.
        return MethodHandles.dropArguments(target, callerType.parameterCount() - 1, Long.TYPE);
    } catch (Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName())
          .append(" : ");
        // The message names the member resolved so far, if any, and the exception text; no cause
        // is attached.
        String suffix = field != null ? field.toString() 
                : (method != null ? method.toString() : " null ");
        sb = sb.append(suffix);
        sb.append(" : ");
        sb.append(e.toString());
        throw new RuntimeException(sb.toString());
    }
  }

  // ─── Encoded string decoder ─────────────────────────────────────

  private static int decodeSlot(long key) {
    // The top 18 bits give the slot; the tables hold five entries, so a larger slot throws
    // ArrayIndexOutOfBoundsException.
    int slot = (int) (key >>> 46);

    // A slot decodes at most once: a present name or an already resolved, non-String entry returns
    // at once.
    if (IndyBridge.names[slot] != null) {
        return slot;
    }

    Object stored = IndyBridge.resolved[slot];
    if (!(stored instanceof String)) {
        return slot;
    }

    // Six bits from bit 42 pick an offset from the switch; selector 63 matches no case and keeps
    // 16.
    int selector = (int) (key >>> 42 & 0x3fL);
    int base = 16;
    switch (selector) {
      case 0:  base = 61; break;
      case 1:  base = 12; break;
      case 2:  base = 41; break;
      case 3:  base = 3; break;
      case 4:  base = 43; break;
      case 5:  base = 48; break;
      case 6:  base = 21; break;
      case 7:  base = 17; break;
      case 8:  base = 2; break;
      case 9:  base = 51; break;
      case 10: base = 37; break;
      case 11: base = 62; break;
      case 12: base = 53; break;
      case 13: base = 42; break;
      case 14: base = 47; break;
      case 15: base = 4; break;
      case 16: base = 63; break;
      case 17: base = 1; break;
      case 18: base = 15; break;
      case 19: base = 20; break;
      case 20: base = 60; break;
      case 21: base = 26; break;
      case 22: base = 34; break;
      case 23: base = 23; break;
      case 24: base = 19; break;
      case 25: base = 0; break;
      case 26: base = 56; break;
      case 27: base = 13; break;
      case 28: base = 31; break;
      case 29: base = 50; break;
      case 30: base = 52; break;
      case 31: base = 27; break;
      case 32: base = 8; break;
      case 33: base = 25; break;
      case 34: base = 6; break;
      case 35: base = 32; break;
      case 36: base = 22; break;
      case 37: base = 33; break;
      case 38: base = 30; break;
      case 39: base = 7; break;
      case 40: base = 45; break;
      case 41: base = 35; break;
      case 42: base = 36; break;
      case 43: base = 49; break;
      case 44: base = 29; break;
      case 45: base = 59; break;
      case 46: base = 38; break;
      case 47: base = 5; break;
      case 48: base = 44; break;
      case 49: base = 54; break;
      case 50: base = 46; break;
      case 51: base = 58; break;
      case 52: base = 18; break;
      case 53: base = 57; break;
      case 54: base = 9; break;
      case 55: base = 10; break;
      case 56: base = 28; break;
      case 57: base = 39; break;
      case 58: base = 55; break;
      case 59: base = 11; break;
      case 60: base = 40; break;
      case 61: base = 14; break;
      case 62: base = 24; break;
    }

    // The low 42 bits hold six 7-bit values, most significant first; each minus the offset,
    // wrapped into 0..127, is an XOR key. Example: value 5 with offset 16 gives -11, wrapped to
    // 117.
    int[] keys = new int[6];
    for (int i = 0; i < 6; i++) {
        int shift = 7 * (5 - i);
        int k = (int) (key >>> shift & 0x7fL);
        int diff = k - base;
        if (diff < 0) {
            diff += 128;
        }
        keys[i] = diff;
    }

    String encoded = (String) stored;
    char[] chars = encoded.toCharArray();
    // Keys are applied in rotation; a zero key stops there, leaving that character and the rest as
    // stored.
    for (int i = 0; i < chars.length; i++) {
        int keyIdx = i % keys.length;
        int xorKey = keys[keyIdx];
        if (xorKey == 0) {
            break;
        }
        chars[i] ^= xorKey;
    }

    // resolved keeps the stored text, which the resolve methods read as not yet resolved.
    IndyBridge.names[slot] = new String(chars);
    return slot;
  }

  // ─── Constant pool ──────────────────────────────────────────────

  private static final Object[] resolved = new Object[5];
  /**
   * Parallel tables by slot, shared by all callers: resolved holds encoded text or, once resolved,
   * a Class, Method or Field; names holds decoded text.
   */
  private static final String[] names = new String[5];

  static {
    initTables();
  }

  private static void initTables() {
    IndyBridge.resolved[0] = "";
    // Slot 1 starts as a Class, so decodeSlot returns at once and resolveClass returns
    // Integer.TYPE without Class.forName.
    IndyBridge.resolved[1] = Integer.TYPE;
    IndyBridge.names[1] = "java/lang/Integer";
    IndyBridge.resolved[2] = "";
    IndyBridge.resolved[3] = "";
    IndyBridge.resolved[4] = "";
  }

  // ─── Method/field/class resolution ──────────────────────────────

  private static Method resolveMethod(long refToken) {
    int slot = decodeSlot(refToken);
    Object cached = IndyBridge.resolved[slot];

    if (!(cached instanceof String)) {
        return (Method) cached;
    }

    // Entries are separated by '\b'; the last type token is the return type.
    String ref = IndyBridge.names[slot];
    int sepIdx = ref.indexOf('\b');
    // Type tokens are base-36 keys into the same tables, so resolving a method may decode and load
    // further slots.
    Class declaringClass = resolveClass(Long.parseLong(ref.substring(0, sepIdx), 36));
    sepIdx++;
    int endIdx = ref.indexOf('\b', sepIdx);
    String methodName = ref.substring(sepIdx, endIdx);

    // Counts the '\b' after the name; each type token, the last included, ends in one. Example:
    // "a\bfoo\bb\bc\b" gives sepCount 2: parameter "b", return type "c". With no type token,
    // paramCount is -1 and the array allocation throws.
    int sepCount = -1;
    int searchFrom = endIdx;
    do {
        sepCount++;
        searchFrom++;
    } while ((searchFrom = ref.indexOf('\b', searchFrom)) > -1);
    endIdx++;

    int paramCount = sepCount - 1;
    Class[] paramTypes = new Class[paramCount];
    Class returnType = null;

    for (int i = 0; i < sepCount; i++) {
        int sep = ref.indexOf('\b', endIdx);
        returnType = resolveClass(Long.parseLong(ref.substring(endIdx, sep), 36));
        if (i < paramCount) {
            paramTypes[i] = returnType;
        }
        endIdx = sep + 1;
    }

    // First pass covers the class and its superclasses up to java.lang.Object; a null superclass,
    // as for an interface, continues from a class resolved from a fixed token.
    Class current = declaringClass;
    Method result = null;
    while (result == null) {
        result = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
        if (result != null) {
            break;
        }
        if (current.getName().equals("java.lang.Object")) {
            break;
        }
        Class parent = current.getSuperclass();
        if (parent == null) {
            parent = resolveClass(269053154557098L);
        }
        current = parent;
    }

    if (result != null) {
        IndyBridge.resolved[slot] = result;
        return result;
    }

    // Reached only if no class method matched: each class's interfaces are searched depth first,
    // so a class method wins over an interface method.
    current = declaringClass;
    result = null;
    while (result == null) {
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                if (result != null) {
                    break;
                }
            }
        }
        if (result != null) {
            break;
        }
        if (current.getName().equals("java.lang.Object")) {
            break;
        }
        Class parent = current.getSuperclass();
        if (parent == null) {
            parent = resolveClass(269053154557098L);
        }
        current = parent;
    }

    if (result != null) {
        IndyBridge.resolved[slot] = result;
        return result;
    }

    // Lists the expected signature; no cause is attached.
    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchMethodException in ")
      .append(declaringClass.getName())
      .append(' ')
      .append(returnType.getName())
      .append(' ')
      .append(methodName)
      .append('(');

    for (int i = 0; i < paramCount; i++) {
        sb.append(paramTypes[i].getName());
        if (i + 1 < paramCount) {
            sb.append(", ");
        }
    }

    sb.append(')');
    throw new RuntimeException(sb.toString());
  }

  private static Class resolveClass(long refToken) {
    Class resolved = null;
    int slot = decodeSlot(refToken);
    Object v = IndyBridge.resolved[slot];
    boolean isString = v instanceof String;

    try {
        // Class.forName loads and initializes the class with this class's loader; any failure
        // becomes a RuntimeException with the text only.
        if (isString) {
            String className = IndyBridge.names[slot];
            resolved = Class.forName(className);
            IndyBridge.resolved[slot] = resolved;
            return resolved;
        }
    } catch (Exception e) {
        throw new RuntimeException(e.toString());
    }

    resolved = (Class) v;
    return resolved;
  }

  private static Field resolveField(long refToken) {
    int slot = decodeSlot(refToken);
    Object cached = IndyBridge.resolved[slot];

    if (!(cached instanceof String)) {
        return (Field) cached;
    }

    // Format is class token, '\b', name, '\b', type token, the last running to the end with no
    // closing '\b'.
    String ref = IndyBridge.names[slot];
    int sepIdx = ref.indexOf('\b');
    Class declaringClass = resolveClass(Long.parseLong(ref.substring(0, sepIdx), 36));
    sepIdx++;
    int endIdx = ref.indexOf('\b', sepIdx);
    String fieldName = ref.substring(sepIdx, endIdx);
    sepIdx = endIdx + 1;
    Class fieldType = resolveClass(Long.parseLong(ref.substring(sepIdx), 36));

    // Unlike resolveMethod, each class's own fields and then its interfaces are checked before
    // moving up, so an interface field can win over one declared in a superclass.
    Class current = declaringClass;
    Field result = null;

    while (result == null) {
        result = findDeclaredField(current, fieldName, fieldType);
        if (result != null) {
            break;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                if (result != null) {
                    break;
                }
            }
        }
        if (result != null) {
            break;
        }
        if (current.getName().equals("java.lang.Object")) {
            break;
        }

        Class parent = current.getSuperclass();
        if (parent == null) {
            parent = resolveClass(269053154557098L);
        }
        current = parent;
    }

    if (result != null) {
        IndyBridge.resolved[slot] = result;
        return result;
    }

    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchFieldException in ")
      .append(declaringClass.getName())
      .append(' ')
      .append(fieldType.getName())
      .append(' ')
      .append(fieldName);
    throw new RuntimeException(sb.toString());
  }

  private static Method findMethodInInterfaces(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
    // First match wins; each interface is explored fully in getInterfaces order before the next.
    Method found = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
    if (found != null) {
      return found;
    } else {
      Class[] interfaces = cls.getInterfaces();
      if (interfaces == null) {
        return null;
      } else {
        Method result = null;
  
        for (int i = 0; i < interfaces.length; ++i) {
          result = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
          if (result != null) {
            return result;
          }
        }
  
        return null;
      }
    }
  }

  private static Field findFieldInInterfaces(Class cls, String name, Class type) {
    Field available = findDeclaredField(cls, name, type);
    if (available != null) {
      return available;
    } else {
      Class[] interfaces = cls.getInterfaces();
      if (interfaces == null) {
        return null;
      } else {
        Field result = null;
  
        for (int i = 0; i < interfaces.length; ++i) {
          result = findFieldInInterfaces(interfaces[i], name, type);
          if (result != null) {
            return result;
          }
        }
  
        return null;
      }
    }
  }

  /**
   * The cast to T is erased, so any Throwable, checked or not, is thrown as is without declaration
   * or wrapping.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }

  private static final class LinkageCell {
    /**
     * Index 0 holds the decoding call site, 1 the bootstrap handle, 2 the invoke handle; each cell
     * keeps a value or the LinkageError met while making it.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int cell, Object value, LinkageError error) {
      // Only the first cell stored for an index sticks, so racing threads all get one outcome.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return (LinkageCell)cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // A stored error is rethrown on every use, so a failed link is not retried.
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[2] is the expected MethodType; the result must be a CallSite whose target has
        // exactly that type. Errors pass through, other throwables become BootstrapMethodError.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The result is converted to the class in arguments[2] through an identity handle, which
        // casts or unboxes it.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // Maps the reflective exception to the matching LinkageError, IncompatibleClassChangeError
      // by default, with the original cause or the exception itself attached.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return (LinkageError)error;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }

 private static String decodeString(final int id, final long key) {
  LinkageCell cell = LinkageCell.cells.get(0);
  if (cell == null) {
   try {
    cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
   }
   catch (LinkageError error) {
    cell = LinkageCell.keep(0, null, error);
   }
  }
  try {
   // invokeExact needs the call type exactly (int,long)String, which the argument types and String
   // cast produce, matching decodeType.
   return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
  }
  catch (Throwable t) {
   throw LinkageCell.pass(t);
  }
 }

 private static MethodHandle bootstrapHandle() {
  LinkageCell cell = LinkageCell.cells.get(1);
  if (cell == null) {
   try {
    // A reflective failure is turned into a LinkageError by failure and stored, so it repeats on
    // every call.
    cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic((Class)IndyBridge.class, "", bootstrapType()), null);
   }
   catch (ReflectiveOperationException refEx) {
    cell = LinkageCell.keep(1, null, LinkageCell.failure(refEx));
   }
   catch (LinkageError linkageError) {
    cell = LinkageCell.keep(1, null, linkageError);
   }
  }
  return (MethodHandle)cell.get();
 }

 private static MethodType bootstrapType() {
  // Same shape as bootstrap's signature.
  final Class<?>[] array = new Class<?>[3];
  array[0] = MethodHandles.Lookup.class;
  array[1] = String.class;
  array[2] = MethodType.class;
  return MethodType.methodType(CallSite.class, array);
 }

 private static MethodType decodeType() {
  final Class<?>[] array = new Class<?>[2];
  array[0] = Integer.TYPE;
  array[1] = Long.TYPE;
  return MethodType.methodType(String.class, array);
 }

 private static MethodHandle invokeHandle() {
  LinkageCell cell = LinkageCell.cells.get(2);
  if (cell == null) {
   try {
    cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic((Class)IndyBridge.class, "", invokeType()), null);
   }
   catch (ReflectiveOperationException refEx) {
    cell = LinkageCell.keep(2, null, LinkageCell.failure(refEx));
   }
   catch (LinkageError linkageError) {
    cell = LinkageCell.keep(2, null, linkageError);
   }
  }
  return (MethodHandle)cell.get();
 }

 private static MethodType invokeType() {
  // Same shape as invokeBootstrap; bootstrap binds the first four and collects the site's
  // arguments into the Object[].
  final Class<?>[] array = new Class<?>[5];
  array[0] = MethodHandles.Lookup.class;
  array[1] = MutableCallSite.class;
  array[2] = String.class;
  array[3] = MethodType.class;
  array[4] = Object[].class;
  return MethodType.methodType(Object.class, array);
 }

}
