/*
 * Resolves classes, methods and fields from packed long keys and binds them into call sites as
 * method handles; it also exposes transform, which reads a field through an accessor built in the
 * constructor. Each key carries a slot index into two parallel static tables: resolved holds an
 * encoded string or the cached reflective object, and symbols holds the text once decodeIndex has
 * decoded it. bootstrap installs a MutableCallSite whose first call goes through
 * bootstrapAndInvoke, which builds the real handle with createHandle, retargets the site and
 * performs that first call itself. Linkage memoizes lazily built handles and sites in an atomic
 * array, keeping any LinkageError so later lookups rethrow it.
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

public class DynamicLinker7
        extends BaseAccessor
{

  /**
   * Built once in the constructor; transform forwards every call to it.
   */
  private Accessor delegate;

  /**
   * Slot table indexed by mkey >>> 46, so a key's slot must be below 5. Each entry starts as an
   * encoded String (slot 1 starts as a Class) and is replaced by the resolved Class, Method or
   * Field on first lookup, so later lookups skip decoding and reflection.
   */
  private static final Object[] resolved = new Object[5];

  /**
   * Decoded text per slot, filled lazily by decodeIndex; a non-null entry marks the slot as
   * already decoded.
   */
  private static final String[] symbols = new String[5];

  public DynamicLinker7() {
    super(Binding.TARGET);
    // The field name comes from decodeString, so the first construction also links the
    // decodeString call site held in Linkage slot 0.
    this.delegate = newFieldRef(decodeString(2259, 322029273867641L),
                                true,
                                Binding.FIELD_TYPE);
  }

  /**
   * Looks only at methods declared by clazz itself, not inherited ones, and needs an equal name,
   * the identical return type and identical parameter types. It returns the first match in
   * getDeclaredMethods order, or null; pArgTypes must hold at least pNumArgs entries.
   */
  private static Method findDeclaredMethod(Class clazz, String pName,
      Class pReturnType, int pNumArgs, Class[] pArgTypes) {

    Method[] methods = clazz.getDeclaredMethods();
    for (int i = 0;i < methods.length;i++) {
      Method method = methods[i];
      if (method.getName().equals(pName)
          && (method.getReturnType() == pReturnType)) {
        Class[] args = method.getParameterTypes();
        // Checking the count first keeps the loop below from reading past either array.
        if (args.length == pNumArgs) {
          boolean match = true;
          for (int k = 0;k < pNumArgs;k++) {
            if (args[k] != pArgTypes[k]) {
              match = false;
              break;
            }
          }
          if (match) {
            return method;
          }
        }
      }
    }
    return null;
  }

  /**
   * Same exact-match rule as findDeclaredMethod, for fields declared directly on clazz; returns
   * null when none matches.
   */
  private static Field findDeclaredField(Class clazz, String pName,
      Class pReturnType) {

    Field[] fields = clazz.getDeclaredFields();
    for (int i = 0;i < fields.length;i++) {
      Field field = fields[i];
      if (field.getName().equals(pName)
          && (field.getType() == pReturnType)) {
        return field;
      }
    }
    return null;
  }

  /**
   * The first call of a site lands here with all of its arguments gathered into plist. For a site
   * typed (Object,long)Object, plist has length 2 and the key is plist[1].
   */
  private static Object bootstrapAndInvoke(MethodHandles.Lookup caller, MutableCallSite site,
      String tmplt, MethodType methodType, Object[] plist) {

    try {
      long mkey;
      // The key is always the trailing argument; the cast unboxes it, so it must arrive as a Long.
      mkey = (long) plist[(plist.length - 1)];
      MethodHandle handle = createHandle(caller, site, tmplt, methodType,
          mkey);
      // Casting to the exact site type lets every later call go straight to the target without
      // coming back here.
      MethodHandle fixed =
          MethodHandles.explicitCastArguments(handle, methodType);
      site.setTarget(fixed);
      // The uncast handle performs this first call, with plist spread back into separate
      // arguments.
      MethodHandle invoker = handle.asSpreader(
          Object[].class, plist.length);
      return invoker.invoke(plist);
    } catch (Throwable t) {
      // rethrow throws t unchanged, checked exceptions included; the throw keyword only satisfies
      // the compiler.
      throw rethrow(t);
    }
  }

  /**
   * Builds a first-call target of the site's own type. The invoke handle (Lookup, MutableCallSite,
   * String, MethodType, Object[])Object gets its array collected from the site's N arguments, then
   * its first four arguments bound. For a site typed (String,long)int this gives
   * (Object,Object)Object, which is then cast to (String,long)int.
   */
  private static CallSite bootstrap(MethodHandles.Lookup caller, String tmplt,
      MethodType methodType) {

    MutableCallSite site = new MutableCallSite(methodType);
    try {
      MethodHandle invoker = bootstrapInvokeHandle();
      invoker = invoker.asCollector(Object[].class,
          methodType.parameterCount());
      invoker = MethodHandles.insertArguments(invoker, 0, caller, site, tmplt,
          methodType);
      invoker = MethodHandles.explicitCastArguments(invoker, methodType);
      site.setTarget(invoker);
    } catch (Exception ex) {
      throw new RuntimeException("" + " : " + tmplt + " : "
          + methodType.toString(), ex);
    }
    return site;
  }

  // The first character of the call site name selects the kind of handle.
  private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site,
      String tmplt, MethodType methodType, long mkey) {

    Method method = null;
    Field field = null;
    MethodHandle mh = null;
    int handle_type;

    // Field kinds are 214, 99, 208 and 216; method kinds are 105 and 250, and any other code falls
    // to findSpecial.
    handle_type = tmplt.charAt(0);
    try {
      // 214 gives an instance getter, 99 an instance setter and 208 a static getter; the remaining
      // code in this group, 216, gives a static setter.
      if ((handle_type == 214) || (handle_type == 99)
          || (handle_type == 208) || (handle_type == 216)) {
        field = resolveField(mkey);
        Class owner = field.getDeclaringClass();
        String name = field.getName();
        Class returnType = field.getType();
        if (handle_type == 214) {
          mh = caller.findGetter(owner, name, returnType);
        } else if (handle_type == 99) {
          mh = caller.findSetter(owner, name, returnType);
        } else if (handle_type == 208) {
          mh = caller.findStaticGetter(owner, name, returnType);
        } else {
          mh = caller.findStaticSetter(owner, name, returnType);
        }
      } else {
        method = resolveMethod(mkey);
        Class owner = method.getDeclaringClass();
        String name = method.getName();
        MethodType mtype = MethodType.methodType(method.getReturnType(),
            method.getParameterTypes());

        if (handle_type == 105) {
          mh = caller.findVirtual(owner, name, mtype);
        } else if (handle_type == 250) {
          mh = caller.findStatic(owner, name, mtype);
        } else {
          mh = caller.findSpecial(owner, name, mtype, caller.lookupClass());
        }
      }
      // Adds a long parameter at the site's last position so the handle accepts and ignores the
      // trailing key. For a site typed (Object,long)Object, a getter (Owner)T becomes
      // (Owner,long)T.
      mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 1,
          long.class);
      return mh;
    } catch (Exception ex) {
      // The message names whichever of field or method got resolved before the failure.
      StringBuilder sb = new StringBuilder();
      sb.append(ex.getClass().getName() + " : ");
      sb.append(field != null ? field.toString()
          : (method != null ? method.toString() : " null "));
      sb.append(" : " + ex.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  // Decodes the symbol in the key's slot once, XOR-ing it with six
  // 7-bit values taken from the key.
  private static int decodeIndex(long mkey) {
    int storeIndex = (int) (mkey >>> 46);
    // Decoding happens once per slot; a later key for the same slot reuses the stored text,
    // whatever its other bits.
    if (symbols[storeIndex] != null) {
      return storeIndex;
    }
    Object stored = resolved[storeIndex];
    // Slots preloaded with a non-string, such as slot 1, need no decoding.
    if (!(stored instanceof String)) {
      return storeIndex;
    }

    // Bits 42 to 47 give a 6-bit selector, which the switch maps to an offset subtracted from
    // every 7-bit value.
    int hash = (int) (mkey >>> 42);
    hash &= 0x3f;

    int base;
    switch (hash) {
    case 0:
      base = 53;break;
    case 1:
      base = 32;break;
    case 2:
      base = 57;break;
    case 3:
      base = 5;break;
    case 4:
      base = 39;break;
    case 5:
      base = 20;break;
    case 6:
      base = 22;break;
    case 7:
      base = 58;break;
    case 8:
      base = 7;break;
    case 9:
      base = 41;break;
    case 10:
      base = 13;break;
    case 11:
      base = 19;break;
    case 12:
      base = 61;break;
    case 13:
      base = 10;break;
    case 14:
      base = 40;break;
    case 15:
      base = 1;break;
    case 16:
      base = 44;break;
    case 17:
      base = 49;break;
    case 18:
      base = 6;break;
    case 19:
      base = 59;break;
    case 20:
      base = 55;break;
    case 21:
      base = 25;break;
    case 22:
      base = 46;break;
    case 23:
      base = 21;break;
    case 24:
      base = 3;break;
    case 25:
      base = 2;break;
    case 26:
      base = 37;break;
    case 27:
      base = 27;break;
    case 28:
      base = 33;break;
    case 29:
      base = 24;break;
    case 30:
      base = 51;break;
    case 31:
      base = 45;break;
    case 32:
      base = 48;break;
    case 33:
      base = 14;break;
    case 34:
      base = 31;break;
    case 35:
      base = 4;break;
    case 36:
      base = 28;break;
    case 37:
      base = 16;break;
    case 38:
      base = 34;break;
    case 39:
      base = 18;break;
    case 40:
      base = 60;break;
    case 41:
      base = 30;break;
    case 42:
      base = 62;break;
    case 43:
      base = 56;break;
    case 44:
      base = 43;break;
    case 45:
      base = 11;break;
    case 46:
      base = 15;break;
    case 47:
      base = 50;break;
    case 48:
      base = 0;break;
    case 49:
      base = 12;break;
    case 50:
      base = 9;break;
    case 51:
      base = 29;break;
    case 52:
      base = 38;break;
    case 53:
      base = 23;break;
    case 54:
      base = 52;break;
    case 55:
      base = 36;break;
    case 56:
      base = 47;break;
    case 57:
      base = 35;break;
    case 58:
      base = 17;break;
    case 59:
      base = 26;break;
    case 60:
      base = 8;break;
    case 61:
      base = 42;break;
    case 62:
      base = 63;break;
    default:
      base = 54;
    }

    final int[] chars = new int[6];
    for (int i = 0;i < chars.length;i++) {
      // i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6. Subtraction wraps modulo 128: with
      // a raw value of 10 and a base of 53, the value is 10 - 53 + 128 = 85.
      int shift = (5 - i) * 7;
      chars[i] = (int) (mkey >>> shift) & 0x7f;
      chars[i] -= base;
      if (chars[i] < 0) {
        chars[i] += 128;
      }
    }
    char[] value = ((String) stored).toCharArray();
    for (int i = 0;i < value.length;i++) {
      // The six values repeat every six characters; a value of zero stops decoding and leaves the
      // remaining characters as they are.
      int next = chars[i % chars.length];
      if (next == 0) {
        break;
      }
      value[i] ^= next;
    }
    symbols[storeIndex] = new String(value);
    return storeIndex;
  }

  /**
   * Delegates to the accessor built in the constructor.
   */
  public Object transform(Object instance) {
    return this.delegate.get(instance);
  }

  /**
   * Searches clazz's own methods, then its superinterfaces depth-first in declaration order;
   * superclasses are not walked here.
   */
  private static Method findMethodInHierarchy(Class clazz, String pName,
      Class pReturnType, int pNumArgs, Class[] pArgTypes) {
    Method method =
        findDeclaredMethod(clazz, pName, pReturnType, pNumArgs, pArgTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = clazz.getInterfaces();
    if (interfaces != null) {
      for (int i = 0;i < interfaces.length;i++) {
        method = findMethodInHierarchy(interfaces[i], pName, pReturnType,
            pNumArgs, pArgTypes);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }

  /**
   * Field counterpart of findMethodInHierarchy: declared fields first, then superinterfaces
   * depth-first.
   */
  private static Field findFieldInHierarchy(Class clazz, String pName,
      Class pReturnType) {
    Field field = findDeclaredField(clazz, pName, pReturnType);
    if (field != null) {
      return field;
    }
    Class[] interfaces = clazz.getInterfaces();
    if (interfaces != null) {
      for (int i = 0;i < interfaces.length;i++) {
        field = findFieldInHierarchy(interfaces[i], pName, pReturnType);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Slot 1 is seeded with a Class and a symbol, so decodeIndex returns at once and resolveClass
   * returns that Class without a lookup.
   */
  static private void initTables() {
    resolved[0] = "";
    resolved[1] = int.class;
    symbols[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }

  // A method symbol holds base-36 class keys and the method name separated
  // by '\b': owner, name, argument types, then the return type.
  static private Method resolveMethod(long mkey) {
    int storeIndex = decodeIndex(mkey);
    Object stored = resolved[storeIndex];
    // A cached Method from an earlier resolution ends the work here.
    if (!(stored instanceof String)) {
      return (Method) stored;
    }

    String value = symbols[storeIndex];
    int off1 = value.indexOf('\b');
    long clazzKey = Long.parseLong(value.substring(0, off1), 36);
    Class clazz = resolveClass(clazzKey);
    int off2 = off1 + 1;
    int off3 = value.indexOf('\b', off2);
    String mname = value.substring(off2, off3);
    int numArgs = -1;
    int off4 = off3;
    Class returnType = null;
    // Counts separators after the name, and each type key, the return type's included, must end
    // with '\b'. For a name followed by "A\bR\b" there are two separators, so numArgs ends at 1:
    // one argument A and return type R.
    do {
      numArgs += 1;
      off4 += 1;
    } while ((off4 = value.indexOf('\b', off4)) > -1);
    numArgs -= 1;
    Class[] argTypes = new Class[numArgs];
    int offset = off3 + 1;
    for (int i = 0;i < numArgs + 1;i++) {
      int off5 = value.indexOf('\b', offset);
      long clazzKey2 =
          Long.parseLong(value.substring(offset, off5), 36);
      Class clazz2 = resolveClass(clazzKey2);
      if (i < numArgs) {
        argTypes[i] = clazz2;
      } else {
        returnType = clazz2;
      }
      offset = off5 + 1;
    }

    // First pass checks declared methods up the superclass chain, stopping after java.lang.Object.
    // When getSuperclass returns null (for an interface or primitive), it continues from the class
    // resolved from a fixed key.
    Class clazz2 = clazz;
    while (true) {
      Method method =
          findDeclaredMethod(clazz2, mname, returnType, numArgs, argTypes);
      if (method != null) {
        resolved[storeIndex] = method;
        return method;
      }
      if (clazz2.getName().equals("java.lang.Object")) {
        break;
      }
      clazz2 = clazz2.getSuperclass();
      if (clazz2 == null) {
        clazz2 = resolveClass(270718004973647L);
      }
    }
    // Second pass searches the interfaces of each class in the same chain.
    clazz2 = clazz;
    while (true) {
      Class[] interfaces = clazz2.getInterfaces();
      if (interfaces != null) {
        for (int i = 0;i < interfaces.length;i++) {
          Method method =
              findMethodInHierarchy(interfaces[i], mname, returnType, numArgs,
                  argTypes);
          if (method != null) {
            resolved[storeIndex] = method;
            return method;
          }
        }
      }

      if (clazz2.getName().equals("java.lang.Object")) {
        break;
      }
      clazz2 = clazz2.getSuperclass();
      if (clazz2 == null) {
        clazz2 = resolveClass(270718004973647L);
      }
    }
    // Reached only when both passes fail; the message lists owner, return type, name and argument
    // types.
    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchMethodException in ")
    .append(clazz.getName()).append(' ')
    .append(returnType.getName()).append(' ')
    .append(mname).append('(');
    for (int i = 0;i < numArgs;) {
      sb.append(argTypes[i].getName());
      if (++i < numArgs) {
        sb.append(", ");
      }
    }
    sb.append(')');
    throw new RuntimeException(sb.toString());
  }

  /**
   * Same key format as methods, but with a single type key after the name and no trailing
   * separator.
   */
  static private Field resolveField(long mkey) {
    int storeIndex = decodeIndex(mkey);
    Object stored = resolved[storeIndex];
    if (!(stored instanceof String)) {
      return (Field) stored;
    }

    String value = symbols[storeIndex];
    int off1 = value.indexOf('\b');
    long clazzKey = Long.parseLong(value.substring(0, off1), 36);
    Class clazz = resolveClass(clazzKey);
    int off2 = off1 + 1;
    int off3 = value.indexOf('\b', off2);
    String fname = value.substring(off2, off3);
    int off4 = off3 + 1;
    long clazzKey2 = Long.parseLong(value.substring(off4), 36);
    Class returnType = resolveClass(clazzKey2);

    Class clazz2 = clazz;
    // Each level checks its declared fields, then its interfaces, before moving to the superclass,
    // so a match nearer the starting class wins.
    while (true) {
      Field field = findDeclaredField(clazz2, fname, returnType);
      if (field != null) {
        resolved[storeIndex] = field;
        return field;
      }

      Class[] interfaces = clazz2.getInterfaces();
      if (interfaces != null) {
        for (int i = 0;i < interfaces.length;i++) {
          field =
              findFieldInHierarchy(interfaces[i], fname, returnType);
          if (field != null) {
            resolved[storeIndex] = field;
            return field;
          }
        }
      }

      // The search ends with an exception once java.lang.Object has been checked without a match.
      if (clazz2.getName().equals("java.lang.Object")) {
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ")
        .append(clazz.getName()).append(' ')
        .append(returnType.getName()).append(' ')
        .append(fname);
        throw new RuntimeException(sb.toString());
      }
      clazz2 = clazz2.getSuperclass();
      if (clazz2 == null) {
        clazz2 = resolveClass(270718004973647L);
      }
    }
  }

  /**
   * Loads the decoded name with Class.forName and caches the Class; a failure is rethrown as a
   * RuntimeException carrying only the original message text.
   */
  static private Class resolveClass(long mkey) {
    int storeIndex = decodeIndex(mkey);
    Object stored = resolved[storeIndex];

    try {
      if (stored instanceof String) {
        Class clazz;
        String value = symbols[storeIndex];
        clazz = Class.forName(value);
        resolved[storeIndex] = clazz;
        return clazz;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
    return (Class) stored;
  }

  /**
   * Throws ex as an unchecked T, letting checked exceptions pass without wrapping or declaration.
   */
  static private <T extends Throwable> RuntimeException rethrow(
      Throwable ex) throws T {
    throw (T) ex;
  }

  static {
    // Seeds the tables before any static lookup can run.
    initTables();
  }

  private static String decodeString(int i, long mkey) {
    // Linkage slot 0 holds the decoding call site, built on first use and shared by all later
    // calls.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "",
            decodeStringType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int,long)String shape, hence the explicit casts.
      return ( String) ((CallSite) linked.get()).getTarget().invokeExact((int) i, (long) mkey);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap handle; a lookup failure is kept as a LinkageError, so later
    // calls rethrow the same error.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
            DynamicLinker7.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Matches the parameter and return types of bootstrap.
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType decodeStringType() {
    return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
  }

  private static MethodHandle bootstrapInvokeHandle() {
    // Slot 2 caches the handle that bootstrap binds as every site's first-call target.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(
            DynamicLinker7.class, "", invokeType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType invokeType() {
    // Matches the signature of bootstrapAndInvoke.
    return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  /**
   * Holds either a linked value or the LinkageError met while linking it, so one outcome is stored
   * per slot.
   */
  private static final class Linkage {
    final java.lang.Object value;

    final java.lang.LinkageError error;

    Linkage(
        java.lang.Object value,
        java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static
    Linkage
    keep(
        int k,
        java.lang.Object value,
        java.lang.LinkageError error) {
      // Only the first writer to an empty slot wins; every caller returns the stored entry, so
      // concurrent linkers all see the same outcome.
      Linkage.cells.compareAndSet(k, (Linkage) null, new Linkage(value, error));
      return Linkage.cells.get(k);
    }

    java.lang.Object
    get() {
      if (this.error != null) {
        // A stored failure is rethrown on every access instead of retrying the link.
        throw this.error;
      }
      return this.value;
    }

    static
    java.lang.Object
    site(
        java.lang.invoke.MethodHandle bootstrap,
        java.lang.Object... plist) {
      try {
        // plist is (lookup, name, type); the result must be a CallSite whose target type equals
        // that type. Errors pass through, and any other throwable becomes a BootstrapMethodError.
        java.lang.Object result = bootstrap.invokeWithArguments(plist);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(plist[2])) throw new WrongMethodTypeException();
        return result;
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    static
    java.lang.Object
    constant(
        java.lang.invoke.MethodHandle bootstrap,
        java.lang.Object... plist) {
      try {
        // The bootstrap must take a Lookup first and at least two parameters; plist[2] is the
        // requested type, and identity converts the result to it.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
        java.lang.Class<?> type = (java.lang.Class<?>) plist[2];
        return java.lang.invoke.MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(plist));
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    /**
     * Three slots: 0 for the decoding call site, 1 for the bootstrap handle, 2 for the first-call
     * invoke handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);

    static
    java.lang.LinkageError
    failure(java.lang.ReflectiveOperationException exc) {
      // A LinkageError cause is returned as is. Otherwise the exception maps to the matching
      // error, IncompatibleClassChangeError by default, with the cause attached.
      if (exc.getCause() instanceof LinkageError) return (LinkageError) exc.getCause();
      java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(exc.getMessage());
      if (exc instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(exc.getMessage());
      if (exc instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(exc.getMessage());
      if (exc instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(exc.getMessage());
      error.initCause(exc.getCause() == null ? exc : exc.getCause());
      return error;
    }

    static
    <T extends java.lang.Throwable> java.lang.RuntimeException
    pass(
        java.lang.Throwable exc)
    throws T {
      // Throws exc unchanged as an unchecked type; callers write throw only to satisfy the
      // compiler.
      throw (T) exc;
    }

  }}
