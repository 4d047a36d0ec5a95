/*
 * Resolves fields and methods at run time from encoded long keys and binds them as method handles
 * behind a mutable call site. The upper bits of a key name a slot in two parallel tables. The
 * resolved table holds an encoded string or a cached Class, Method or Field, and the decoded table
 * holds the decoded text. decodeSlot produces that text, and resolveClass, resolveMethod and
 * resolveField parse it, search the class hierarchy and store the reflective result back into the
 * slot. bootstrap builds a call site whose first call reaches linkAndInvoke, which picks a handle
 * through resolveHandle, installs it as the new target and runs it; linkSite caches one such site
 * and calls it for the constructor.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicBridge extends BaseAccessor {
  /**
   * Indexed by encodedSlot >>> 46; each entry starts as an encoded String or a Class and is
   * overwritten with the resolved Class, Method or Field, so later lookups of that slot skip
   * parsing.
   */
  private static final Object[] resolved = new Object[5];
  /**
   * Decoded text per slot; a non-null entry tells decodeSlot that the slot needs no more work.
   */
  private static final String[] decoded = new String[5];
  static {
    // Both tables must be filled before any static lookup reads them, so this runs before any
    // other static code here can use them.
    initTables();
  }
  /**
   * Set once in the constructor; transform reads through it.
   */
  private final Accessor delegate;

  /**
   * Checks only the methods that owner itself declares, not inherited ones. A method matches on
   * name, the exact return type and each parameter type. The first match is returned, or null if
   * none. paramTypes must hold at least paramCount entries.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] methods = owner.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] methodTypes = method.getParameterTypes();
        if (methodTypes.length == paramCount) {
          boolean match = true;
          for (int j = 0; j < paramCount; j++) {
            // Identity comparison, so a subtype, supertype or boxed type never counts as a match.
            if (methodTypes[j] != paramTypes[j]) {
              match = false;
              break;
            }
          }
          
          if (match) return method;
        }
      }
    }
    
    return null;
  }

  /**
   * Checks only the fields that owner declares, matching name and exact type; returns the first
   * match or null.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) {
    Field[] fields = owner.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }
    
    return null;
  }

  // The first character of the tag selects the kind of handle: field getter/setter
  // (static or not) or a virtual, static or special method.
  private static MethodHandle resolveHandle(Lookup lookup, 
                                              MutableCallSite callSite, 
                                              String tag, 
                                              MethodType type, 
                                              long encodedSlot) {
    // Runs outside the try, so an empty tag throws StringIndexOutOfBoundsException here without
    // the wrapping message below.
    char accessTag = tag.charAt(0);
    Method method = null;
    Field field = null;
    try {
      MethodHandle handle;
      // The numeric tags 224 and 85 are compared as char codes and pick the static getter and
      // static setter.
      if (accessTag == 'f' || accessTag == 'l' || accessTag == 224 || accessTag == 85) {
        // A failed lookup throws RuntimeException, which the catch below wraps with field and
        // method still null.
        field = resolveField(encodedSlot);
        Class declaringClass = field.getDeclaringClass();
        String fieldName = field.getName(); 
        Class fieldType = field.getType();
        if (accessTag == 'f') {
          handle = lookup.findGetter(declaringClass, fieldName, fieldType);
        } else if (accessTag == 'l') {
          handle = lookup.findSetter(declaringClass, fieldName, fieldType);
        } else if (accessTag == 224) {
          handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(encodedSlot);
        Class declaringClass = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), 
                                                      method.getParameterTypes());
        if (accessTag == 'e') {
          handle = lookup.findVirtual(declaringClass, methodName, methodType);
        } else if (accessTag == 'A') {
          handle = lookup.findStatic(declaringClass, methodName, methodType);
        } else {
          // The handle calls the named implementation without virtual dispatch, with the lookup
          // class as the special caller, so the lookup needs private access to that class.
          handle = lookup.findSpecial(declaringClass, methodName, methodType, 
                                      lookup.lookupClass());
        }

      }

      // Inserts a long parameter before the last position of the site type, so the handle accepts
      // the trailing key argument and ignores it. Example: site type (Object,long)Object with
      // getter (Object)Object gives parameterCount 2, and inserting long at index 1 gives
      // (Object,long)Object.
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      return handle;
    } catch (Exception e) {
      // The message gives the exception class, the member resolved so far or " null ", and the
      // exception text. The original exception is not attached as the cause.
      StringBuilder wrapper = new StringBuilder();
      wrapper.append(e.getClass().getName())
             .append(" : ")
             .append(field != null ? field.toString() 
                                    : (method != null ? method.toString() : " null "))
             .append(" : ")
             .append(e.toString());
      throw new RuntimeException(wrapper.toString());
    }
  }
  
  // Decodes the string stored in the slot named by the upper bits, using XOR masks
  // derived from the lower bits, and caches the result.
  private static int decodeSlot(long encodedSlot) {
    // The top 18 bits give the slot, which must be below 5 or the array access throws.
    int slot = (int) (encodedSlot >>> 46);
    // Returns early for an already decoded slot or one holding a non-String, such as slot 1, which
    // starts as a Class.
    if (decoded[slot] != null) return slot;
    Object value = resolved[slot];
    if (!(value instanceof String)) return slot;
    int bias;
    // Bits 42 to 47 pick a bias from a fixed table, and the value 63 falls to the default.
    switch ((int) (encodedSlot >>> 42 & 63)) {
    case 0:
      bias = 57;
      break;
    case 1:
      bias = 31;
      break;
    case 2:
      bias = 37;
      break;
    case 3:
      bias = 60;
      break;
    case 4:
      bias = 21;
      break;
    case 5:
      bias = 46;
      break;
    case 6:
      bias = 13;
      break;
    case 7:
      bias = 63;
      break;
    case 8:
      bias = 8;
      break;
    case 9:
      bias = 40;
      break;
    case 10:
      bias = 28;
      break;
    case 11:
      bias = 14;
      break;
    case 12:
      bias = 10;
      break;
    case 13:
      bias = 16;
      break;
    case 14:
      bias = 47;
      break;
    case 15:
      bias = 30;
      break;
    case 16:
      bias = 55;
      break;
    case 17:
      bias = 41;
      break;
    case 18:
      bias = 25;
      break;
    case 19:
      bias = 22;
      break;
    case 20:
      bias = 23;
      break;
    case 21:
      bias = 12;
      break;
    case 22:
      bias = 39;
      break;
    case 23:
      bias = 43;
      break;
    case 24:
      bias = 33;
      break;
    case 25:
      bias = 35;
      break;
    case 26:
      bias = 36;
      break;
    case 27:
      bias = 20;
      break;
    case 28:
      bias = 48;
      break;
    case 29:
      bias = 3;
      break;
    case 30:
      bias = 1;
      break;
    case 31:
      bias = 15;
      break;
    case 32:
      bias = 19;
      break;
    case 33:
      bias = 26;
      break;
    case 34:
      bias = 34;
      break;
    case 35:
      bias = 62;
      break;
    case 36:
      bias = 6;
      break;
    case 37:
      bias = 50;
      break;
    case 38:
      bias = 27;
      break;
    case 39:
      bias = 58;
      break;
    case 40:
      bias = 52;
      break;
    case 41:
      bias = 54;
      break;
    case 42:
      bias = 5;
      break;
    case 43:
      bias = 49;
      break;
    case 44:
      bias = 24;
      break;
    case 45:
      bias = 61;
      break;
    case 46:
      bias = 32;
      break;
    case 47:
      bias = 0;
      break;
    case 48:
      bias = 4;
      break;
    case 49:
      bias = 38;
      break;
    case 50:
      bias = 56;
      break;
    case 51:
      bias = 7;
      break;
    case 52:
      bias = 17;
      break;
    case 53:
      bias = 59;
      break;
    case 54:
      bias = 11;
      break;
    case 55:
      bias = 44;
      break;
    case 56:
      bias = 42;
      break;
    case 57:
      bias = 9;
      break;
    case 58:
      bias = 45;
      break;
    case 59:
      bias = 51;
      break;
    case 60:
      bias = 29;
      break;
    case 61:
      bias = 18;
      break;
    case 62:
      bias = 2;
      break;
    default:
      bias = 53;
      break;
    }
    // Six masks come from six 7-bit groups in bits 0 to 41, with the first mask taken from bits 35
    // to 41. Each mask is the group minus the bias, wrapped into 0..127. Example: group 5 with
    // bias 57 gives 5 - 57 = -52, and adding 128 gives 76. A group equal to the bias gives 0.
    int[] masks = new int[6];
    for (int i = 0; i < masks.length; i++) {
      long shifted = encodedSlot >>> 7 * (5 - i) & 127;
      int mask = (int) (shifted - bias);
      if (mask < 0) mask += 128;
      masks[i] = mask;
    }
    
    char[] chars = ((String) value).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // The masks repeat every six characters.
      int mask = masks[i % masks.length];
      // A zero mask ends decoding, so the remaining characters keep their stored values.
      if (mask == 0) break;
      chars[i] = (char) (chars[i] ^ mask);
    }
    
    // There is no locking; concurrent callers may both decode and store text computed from the
    // same input.
    decoded[slot] = new String(chars);
    return slot;
  }
  
  public DynamicBridge() {
    super(Binding.BRIDGE_BINDING);
    // Builds the delegate from the text that linkSite returns through the cached call site.
    delegate = 
          newFieldRef(linkSite(2258, 296620438229895L), false, Binding.FIELD_BINDING);
  }
  
  /**
   * Returns whatever the delegate's get yields for value.
   */
  public Object transform(Object value) {
    return delegate.get(value);
  }

  /**
   * Checks owner's declared methods, then each interface of owner in order, recursing depth-first
   * into superinterfaces. Superclasses are not walked.
   */
  private static Method findMethodInHierarchy(Class owner, 
                                                String name, 
                                                Class returnType, 
                                                int paramCount, 
                                                Class[] paramTypes) {
    Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if (found != null) return found;
    
    Class[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        found = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, 
                                        paramTypes);
        if (found != null) return found;
      }
    }
    
    return null;
  }

  /**
   * Same depth-first interface search as findMethodInHierarchy, applied to fields.
   */
  private static Field findFieldInHierarchy(Class owner, String name, Class type) {
    Field found = findDeclaredField(owner, name, type);
    if (found != null) return found;
    
    Class[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        found = findFieldInHierarchy(ifaces[i], name, type);
        if (found != null) return found;
      }
    }
    
    return null;
  }

  private static void initTables() {
    resolved[0] = "";
    // Slot 1 starts as a Class with its text already cached, so resolveClass returns it without
    // Class.forName and decodeSlot returns early.
    resolved[1] = int.class;
    decoded[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }

  // The decoded descriptor is owner, name, parameter types and return type, separated by '\b'.
  private static Method resolveMethod(long encodedSlot) {
    int slot = decodeSlot(encodedSlot);
    Object value = resolved[slot];
    if (!(value instanceof String)) return (Method) value;
    String descriptor = decoded[slot];
    int cursor = descriptor.indexOf('\b');
    Class owner = resolveClass(Long.parseLong(descriptor.substring(0, cursor), 36));
    int next = cursor + 1;
    cursor = descriptor.indexOf('\b', next);
    String name = descriptor.substring(next, cursor);
    int parts = -1;
    next = cursor;
    // Counts the separators after the name, which is the number of type tokens. For
    // "O\bN\bP\bR\b", next starts at index 3, finds separators at 5 and 7, then stops, leaving
    // parts 2 and so paramCount 1.
    do {
      parts++;
      next++;
    } while ((next = descriptor.indexOf('\b', next)) > -1);
    int paramCountFull = parts;
    int paramCount = paramCountFull - 1;
    Class[] paramTypes = new Class[paramCount];
    Class returnType = null;
    next = cursor + 1;
    for (int i = 0; i < paramCountFull; i++) {
      cursor = descriptor.indexOf('\b', next);
      Class type = resolveClass(Long.parseLong(descriptor.substring(next, cursor), 36));
      if (i < paramCount) paramTypes[i] = type;
      else returnType = type;
      next = cursor + 1;
    }
    
    // First pass: the methods declared by owner and by each superclass, up to java.lang.Object.
    Class current = owner;
    while (true) {
      Method found = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
      if (found != null) {
        // Caching the Method replaces the string, so later calls return at the instanceof check
        // above.
        resolved[slot] = found;
        return found;
      }
      
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      // An interface has no superclass, so the walk continues from the class resolved from a fixed
      // key instead of stopping on null.
      if (current == null) {
        current = resolveClass(234751909446141L);
      } 
    }
    
    // Second pass, reached only when no class in the chain declares the method: the interfaces of
    // owner and of each superclass, searched recursively.
    current = owner;
    while (true) {
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          Method found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
          if (found != null) {
            resolved[slot] = found;
            return found;
          }
        }
      } 
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      if (current == null) {
        current = resolveClass(234751909446141L);
      } 
    }
    // The slot still holds its string, so each later call repeats the search and throws again.
    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchMethodException in ")
      .append(owner.getName())
      .append(' ')
      .append(returnType.getName())
      .append(' ')
      .append(name)
      .append('(');
    for (int i = 0; i < paramCount; ) {
      sb.append(paramTypes[i].getName());
      if (++i < paramCount) sb.append(", ");
    } 
    sb.append(')');
    throw new RuntimeException(sb.toString());
  }

  /**
   * The descriptor is owner, name and type, and the type token runs to the end of the text with no
   * trailing separator.
   */
  private static Field resolveField(long encodedSlot) {
    int slot = decodeSlot(encodedSlot);
    Object value = resolved[slot];
    if (!(value instanceof String)) return (Field) value;
    String descriptor = decoded[slot];
    int cursor = descriptor.indexOf('\b');
    Class owner = resolveClass(Long.parseLong(descriptor.substring(0, cursor), 36));
    int next = cursor + 1;
    cursor = descriptor.indexOf('\b', next);
    String name = descriptor.substring(next, cursor);
    next = cursor + 1;
    Class type = resolveClass(Long.parseLong(descriptor.substring(next), 36));
    Class current = owner;
    // Unlike resolveMethod, each level checks its declared fields first and then its interfaces
    // before moving to the superclass.
    while (true) {
      Field found = findDeclaredField(current, name, type);
      if (found != null) {
        resolved[slot] = found;
        return found;
      }
      
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          found = findFieldInHierarchy(interfaces[i], name, type);
          if (found != null) {
            resolved[slot] = found;
            return found;
          }
        }
      } 
      if (current.getName().equals("java.lang.Object")) break;
      current = current.getSuperclass();
      if (current == null) {
        current = resolveClass(234751909446141L);
      } 
    }
    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchFieldException in ")
      .append(owner.getName())
      .append(' ')
      .append(type.getName())
      .append(' ')
      .append(name);
    throw new RuntimeException(sb.toString());
  }

  /**
   * Loads the decoded name with Class.forName, which uses this class's loader, and caches the
   * Class. A failure becomes a RuntimeException carrying only the message. A non-String entry must
   * already be a Class, or the cast fails.
   */
  private static Class resolveClass(long encodedSlot) {
    int slot = decodeSlot(encodedSlot);
    Object value = resolved[slot];
    try {
      if (value instanceof String) {
        Class type = Class.forName(decoded[slot]);
        resolved[slot] = type;
        return type;
      } 
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    } 
    return (Class) value;
  }
  
  /**
   * The unchecked generic cast lets any Throwable, checked or not, be thrown unchanged without a
   * throws clause. The return type lets callers write throw rethrow(e).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
  
  /**
   * Binds lookup, the new site, the description as the tag, and the type in front of the invoker,
   * and collects the site's own arguments into an Object[]. Example: site type (int,long)String
   * collects 2 arguments, and explicitCastArguments boxes the int and long and casts the Object
   * result to String.
   */
  private static CallSite bootstrap(Lookup lookup, String description, MethodType type) {

    MutableCallSite callSite = new MutableCallSite(type);
    try {
        MethodHandle invoker = 
                    MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0,
                                                  lookup, callSite, description, type);
        callSite.setTarget(MethodHandles.explicitCastArguments(invoker, type));
      } catch (Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append("")
             .append(" : ")
             .append(description)
             .append(" : ")
         .append(type.toString());
      // Unlike the other wrappers, this keeps the original exception as the cause.
      throw new RuntimeException(sb.toString(), e);
    } 

    return callSite;
  }  
 
  /**
   * Creates the call site once and keeps it in LinkageCell slot 0. If creation throws a
   * LinkageError, that error is stored instead and rethrown on every later call.
   */
  private static String linkSite(int index, long encodedSite) {
    LinkageCell linkedSite = LinkageCell.cells.get(0);
    if (linkedSite == null) {
      try {
        linkedSite = LinkageCell.keep(
                0, 
                LinkageCell.site(bootstrapHandle(), 
                    MethodHandles.lookup(), 
                    "",
                    linkSiteType()), 
                null);
      } catch (LinkageError ex) {
        linkedSite = LinkageCell.keep(0, null, ex);
      }
    }
    try {
      // invokeExact needs exactly (int,long)String at this call, matching linkSiteType; the String
      // cast is part of that signature.
      return (String)((CallSite)linkedSite.get()).getTarget().invokeExact(index, encodedSite);
    } catch (Throwable ex) {
      // Throws the original throwable unchanged, including checked exceptions from the target.
      throw LinkageCell.pass(ex);
    }
  }
  
  /**
   * Looks up a static method of this class by the given name with the bootstrapType signature, and
   * caches the handle or the failure in slot 1. A ReflectiveOperationException is turned into a
   * LinkageError by failure.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell linkedHandle = LinkageCell.cells.get(1);
    if (linkedHandle != null) return (MethodHandle)linkedHandle.get();
    try {
      Lookup linkLookup = MethodHandles.lookup();
      MethodHandle handle = linkLookup.findStatic(DynamicBridge.class, "",
                                                                    bootstrapType());
      linkedHandle = LinkageCell.keep(1, handle, null);
    } catch (ReflectiveOperationException ex) {
      linkedHandle = LinkageCell.keep(1, null, LinkageCell.failure(ex));
    } catch (LinkageError e) {
      linkedHandle = LinkageCell.keep(1, null, e);
    }
    
    return (MethodHandle)linkedHandle.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = { Lookup.class, String.class, MethodType.class };
    // (Lookup,String,MethodType)CallSite, the same signature as bootstrap.
    return MethodType.methodType(CallSite.class, parameterTypes);
  }
  
  private static MethodType linkSiteType() {
    Class<?>[] parameterTypes = { int.class, long.class };
    // (int,long)String, the type of the cached site. LinkageCell.site checks it against the target
    // as args[2].
    return MethodType.methodType(String.class, parameterTypes);
  }
  
  /**
   * Looks up and caches the invoker in slot 2 the same way bootstrapHandle does, with the
   * invokerType signature.
   */
  private static MethodHandle invokerHandle() {
    LinkageCell linkedInvoker = LinkageCell.cells.get(2);
    if (linkedInvoker != null) return (MethodHandle)linkedInvoker.get();
    try {
      Lookup linkLookup = MethodHandles.lookup();
      MethodHandle invoker = linkLookup.findStatic(DynamicBridge.class, "",
                                                                    invokerType());
      linkedInvoker = LinkageCell.keep(2, invoker, null);
    } catch (ReflectiveOperationException ex) {
      linkedInvoker = LinkageCell.keep(2, null, LinkageCell.failure(ex));
    } catch (LinkageError e) {
      linkedInvoker = LinkageCell.keep(2, null, e);
    }
    
    return (MethodHandle)linkedInvoker.get();
  }  

  private static MethodType invokerType() {
    Class<?>[] params = { Lookup.class, 
                          MutableCallSite.class, 
                          String.class, 
                          MethodType.class,
                          Object[].class };
    // Matches linkAndInvoke's parameters, with the call's arguments gathered in the trailing
    // Object[].
    return MethodType.methodType(Object.class, params);
  }
  
  // The last argument carries the encoded slot; the resolved handle replaces the call site's target.
  private static Object linkAndInvoke(Lookup lookup, 
                                        MutableCallSite callSite, 
                                        String tag, 
                                        MethodType type, 
                                        Object[] args) {
    
    try {
      // The element must be a Long, which unboxes here; any other type throws ClassCastException
      // and goes to rethrow.
      long encodedSlot = ((long)args[args.length - 1]);

      MethodHandle handle = resolveHandle(lookup, callSite, tag, type, encodedSlot); 
      // Later calls through the site reach the resolved handle directly, but this current call
      // still has to be completed below.
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The handle already has the trailing long from dropArguments, so it takes all args.length
      // values spread from the array.
      handle = handle.asSpreader(Object[].class, args.length);

      // invoke, not invokeExact, so the boxed arguments and the result are adapted to the handle's
      // types.
      return (Object)handle.invoke(args);
    } catch (Throwable error) {
      throw rethrow(error);
    } 
  }

  /**
   * Holds either a value or a LinkageError. Three shared cells are used: 0 for the call site, 1
   * for the bootstrap handle and 2 for the invoker.
   */
  private static final class LinkageCell {
    private static final AtomicReferenceArray<LinkageCell> cells = 
            new AtomicReferenceArray<>(3);
    private final Object value;
    private final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first cell stored in a slot. A caller that loses the race gets the
     * winner's cell, even when its own attempt had the other outcome.
     */
    static LinkageCell keep(int slot, Object value, LinkageError error) {
      LinkageCell linkage = new LinkageCell(value, error);
      cells.compareAndSet(slot, null, linkage);
      return cells.get(slot);
    }

    /**
     * A stored error is rethrown on every read; nothing retries the failed step.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Invokes the bootstrap with args and requires a CallSite whose target type equals args[2].
     * Errors pass through unchanged, and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();

        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Requires at least two parameters with Lookup first, then casts the bootstrap's result to the
     * class in args[2] through an identity handle, so a wrong type throws ClassCastException,
     * which is wrapped.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != Lookup.class) {
          throw new BootstrapMethodError();
        }
        
        Object result = bootstrap.invokeWithArguments(args);
        MethodHandle casting = MethodHandles.identity((Class<?>) args[2]);
        return casting.invoke(result);
      } catch (Error error) {
        throw error;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Returns the cause as is when it is already a LinkageError. Otherwise it maps
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching error
     * and any other exception to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }

      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      // The cause is the exception's own cause, or the exception itself when it has none.
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    /**
     * Same unchecked-rethrow approach as rethrow, so linkSite can write throw pass(ex).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
