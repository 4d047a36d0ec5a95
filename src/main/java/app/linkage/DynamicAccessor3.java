/*
 * Creates three Accessor fields through newFieldRef, each named by text from a decodeText call
 * site, and holds the runtime linkage those call sites rely on. Each decodeText variant builds its
 * CallSite once through the bootstrap handle and keeps it, or the LinkageError that stopped it, in
 * a LinkageCell slot that later calls reuse. A MutableCallSite made by bootstrapCallSite first
 * sends each call into bootstrapInvoke14, which reads the trailing long key, resolves a method or
 * field handle, installs it as the site's target and runs it once. Resolution goes through
 * decodeEntry, which unscrambles the stored template for the key's slot, then through reflective
 * searches of superclasses and interfaces, caching each Class, Method or Field in resolvedCache.
 * The static initializer must fill both tables before any key is resolved.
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
 * Instances carry three Accessor fields; the static part holds the linkage tables and LinkageCell
 * slots that every instance and call site shares.
 */
public class DynamicAccessor3 extends BaseAccessor {

  /**
   * The field name comes from decodeText, which links its call site through LinkageCell slot 0 on
   * first use and passes both arguments straight to that site's target.
   */
  private final Accessor objectReader = newFieldRef(decodeText(285, 297124420349921L), true, Binding.REFERENCE_TYPE);
  
  /**
   * Same pattern as objectReader, but through decodeText1 and slot 2, read as float.
   */
  private final Accessor floatReader = newFieldRef(decodeText1(286, 297124420349921L), true, float.class);
  
  private final Accessor boxedFloatReader;

  public DynamicAccessor3() {
    super(Binding.TARGET_TYPE);
    // Assigned in the constructor body, which runs after super(...) and after the two field
    // initializers above; links through decodeText2 and slot 3.
    boxedFloatReader = newFieldRef(decodeText2(287, 297124420349921L), true, float.class);
  }

  /**
   * Static forms of the private readers that take the instance as first argument; each only
   * delegates.
   */
  static Object readObjectVia(DynamicAccessor3 a, Object owner) { return a.readObject(owner); }

  static float readFloatVia(DynamicAccessor3 a, Object owner) { return a.readFloat(owner); }

  static float readBoxedFloatVia(DynamicAccessor3 a, Object owner) { return a.readBoxedFloat(owner); }

  private Object readObject(Object o) { return objectReader.get(o); }

  /**
   * readFloat and readBoxedFloat both call getFloat and differ only in which Accessor they use.
   */
  private float readFloat(Object o) { return floatReader.getFloat(o); }

  private float readBoxedFloat(Object o) { return boxedFloatReader.getFloat(o); }



  /**
   * Returns the handle to the static method of type (Lookup, MutableCallSite, String, MethodType,
   * Object[]) Object that bootstrapCallSite binds as each new site's first target; it is looked up
   * once and kept in slot 4.
   */
  private static MethodHandle invokeHandle() {
    LinkageCell cell = LinkageCell.cells.get(4);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(4,
            MethodHandles.lookup()
            .findStatic(DynamicAccessor3.class,
                "",
                MethodType.methodType(
                        Object.class,
                        MethodHandles.Lookup.class,
                        MutableCallSite.class,
                        String.class,
                        MethodType.class,
                        Object[].class)),
            null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures become matching LinkageErrors, so cell.get() rethrows the same error
        // on every later call instead of retrying the lookup.
        cell = LinkageCell.keep(4, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(4, null, e);
      }
    }
    // Throws the stored error if the lookup failed; keep may return another thread's cell if that
    // thread stored first.
    return (MethodHandle) cell.get();
  }
  /**
   * Same caching scheme as invokeHandle, in slot 1, for a static method of the bootstrap shape
   * (Lookup, String, MethodType) CallSite that every decodeText variant uses.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(1,
            MethodHandles.lookup()
            .findStatic(DynamicAccessor3.class,
                "",
                MethodType.methodType(
                        CallSite.class,
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class)),
            null);
      } catch (ReflectiveOperationException e) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

   /**
    * The new MutableCallSite starts with a target that packs the call's arguments into an Object[]
    * and hands them, with the caller, the site itself, the name and the type, to the handle from
    * invokeHandle.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String nameAndType, MethodType type) {
    MutableCallSite newCallSite = new MutableCallSite(type);
    try {
      // asCollector turns the trailing Object[] into type.parameterCount() separate arguments, the
      // four bindTo calls fill the leading parameters in order, and explicitCastArguments adapts
      // everything to the site's exact type so invokeExact through the site matches.
      MethodHandle indyTarget = MethodHandles.explicitCastArguments(
               invokeHandle().asCollector(Object[].class, type.parameterCount())
                     .bindTo(caller)
                     .bindTo(newCallSite)
                     .bindTo(nameAndType)
                     .bindTo(type),
              type);
      newCallSite.setTarget(indyTarget);
    } catch (Exception e) {
      // The message holds the name and type so a failing site can be identified; the original
      // exception is kept as cause.
      throw new RuntimeException("" + " : " + nameAndType + " : " + type.toString(), e);
    }
    return newCallSite;
  }


   /**
    * Runs while the site still has its first target: it resolves the real member, replaces the
    * target so later calls skip this path, then completes the current call itself.
    */
   private static Object bootstrapInvoke14(MethodHandles.Lookup caller,
	   MutableCallSite cs,
	   String nameAndType,
	   MethodType type,
	   Object[] args) {
    try {
      // The key is the last argument of every call; the cast unboxes the Long the collector made
      // from it.
      long key = (long) args[args.length - 1];
      MethodHandle target = resolveHandle38(caller, cs, nameAndType, type, key);
      // From now on calls through cs go straight to the resolved member, with the key ignored by
      // the adapter from resolveHandle38.
      cs.setTarget(MethodHandles.explicitCastArguments(target, type));
      // target still has the key parameter, so all args, key included, are spread back into it and
      // the key is then discarded by dropArguments.
      MethodHandle adapter = target.asSpreader(Object[].class, args.length);
      return adapter.invoke(args);
    } catch (Throwable thrown) {
      // rethrow passes any Throwable, checked ones included, through unchanged; the throw keyword
      // only satisfies the compiler.
      throw rethrow(thrown);
    }
  }


 /**
  * Maps a site's name and key to a direct handle: the first character of nameAndType picks the
  * kind of access, and the key names the member.
  */
 private static MethodHandle resolveHandle38(MethodHandles.Lookup caller,
         MutableCallSite cs,
         String nameAndType,
         MethodType type,
         long key) {
   // the first character selects the kind of member access
   char ch0 = nameAndType.charAt(0);
   Field field = null; Method method = null;
     try {
       // Example: for an instance getter at a site of type (Object, long)Object, findGetter gives
       // (Owner)FieldType, and dropping a long at index 1 yields (Owner, long)FieldType, which
       // bootstrapInvoke14 then casts to the site type.
       MethodHandle result;
       // Any first character other than the four field markers means a method.
       if (ch0 != '\u00e7' && ch0 != '\u00aa' && ch0 != '\u00e9' && ch0 != 'w') {
           method = resolveMethod43(key);
           Class<?> methodClass = method.getDeclaringClass();
           String methodName = method.getName();
           Class<?> methodReturnType = method.getReturnType();
           Class<?>[] methodParams = method.getParameterTypes();
           // The type is rebuilt from the reflected signature, so the lookup targets exactly the
           // member resolveMethod43 matched.
           MethodType methodType = MethodType.methodType(methodReturnType, methodParams);
               if (ch0 == '\u00fc') { 
                   result = caller.findVirtual(methodClass, methodName, methodType); 
               } else if (ch0 == 'K') {
                   result = caller.findStatic(methodClass, methodName, methodType);
               } else {
                   // Every method marker other than the virtual and static ones falls through to
                   // findSpecial, with the caller's own class as the special caller.
                   result = caller.findSpecial(methodClass, methodName, methodType, caller.lookupClass());
           }
       } else {
           field = resolveField43(key);
           Class<?> fieldClass = field.getDeclaringClass();
           String fieldName = field.getName();
           Class<?> fieldType = field.getType();
           if (ch0 == '\u00e7') {
               result = caller.findGetter(fieldClass, fieldName, fieldType);
           } else if (ch0 == '\u00aa') {
               result = caller.findSetter(fieldClass, fieldName, fieldType);
           } else if (ch0 == '\u00e9') {
               result = caller.findStaticGetter(fieldClass, fieldName, fieldType);
           } else {
               // 'w' reaches this branch as the static setter, because the other three field
               // markers were tested first.
               result = caller.findStaticSetter(fieldClass, fieldName, fieldType);
           }
       }
       // the trailing long key of the call site is not passed on to the target
       return MethodHandles.dropArguments(result, type.parameterCount()-1, long.class);
     } catch (Exception ex) {
       // The message carries the exception class, the member found so far or " null " when the key
       // did not resolve, and the exception text.
       StringBuilder msg = new StringBuilder();
       msg.append(ex.getClass().getName()).append(" : ").append((field  != null) ? field.toString()
                                   : (method != null) ? method.toString()
                                   : " null ").append(" : ").append(ex.toString());
       throw new RuntimeException(msg.toString());
     }
 }


  // Unscrambles the name stored for the key's table slot on first use and returns the slot index.
  private static int decodeEntry(long key) {
    // The top 18 bits of the key give the slot index into both tables.
    int index = (int) (key >>> 46);
    // A decoded name is kept, so each slot is unscrambled once and later keys for it return at
    // once.
    if (nameTable[index] != null) {
      return index;
    }
    Object entry = resolvedCache[index];
    // An entry that is already a Class, Method or Field needs no name, as with slot 1, whose cache
    // holds int.class from initTables.
    if (!(entry instanceof String)) {
      return index;
    }
    int shift;
    // Bits 42 to 47 of the key select one of the shift amounts in this fixed table; the value 63
    // takes the default.
    switch ((int) (key >>> 42 & 0x3fL)) {
      case 0: shift = 62; break;
      case 1: shift = 53; break;
      case 2: shift = 12; break;
      case 3: shift = 15; break;
      case 4: shift = 31; break;
      case 5: shift = 63; break;
      case 6: shift = 41; break;
      case 7: shift = 26; break;
      case 8: shift = 37; break;
      case 9: shift = 46; break;
      case 10: shift = 28; break;
      case 11: shift = 56; break;
      case 12: shift = 39; break;
      case 13: shift = 49; break;
      case 14: shift = 18; break;
      case 15: shift = 34; break;
      case 16: shift = 16; break;
      case 17: shift = 61; break;
      case 18: shift = 30; break;
      case 19: shift = 60; break;
      case 20: shift = 58; break;
      case 21: shift = 55; break;
      case 22: shift = 29; break;
      case 23: shift = 27; break;
      case 24: shift = 0; break;
      case 25: shift = 47; break;
      case 26: shift = 6; break;
      case 27: shift = 17; break;
      case 28: shift = 1; break;
      case 29: shift = 42; break;
      case 30: shift = 24; break;
      case 31: shift = 13; break;
      case 32: shift = 14; break;
      case 33: shift = 25; break;
      case 34: shift = 23; break;
      case 35: shift = 19; break;
      case 36: shift = 11; break;
      case 37: shift = 44; break;
      case 38: shift = 10; break;
      case 39: shift = 52; break;
      case 40: shift = 22; break;
      case 41: shift = 48; break;
      case 42: shift = 8; break;
      case 43: shift = 36; break;
      case 44: shift = 59; break;
      case 45: shift = 38; break;
      case 46: shift = 32; break;
      case 47: shift = 3; break;
      case 48: shift = 57; break;
      case 49: shift = 45; break;
      case 50: shift = 5; break;
      case 51: shift = 50; break;
      case 52: shift = 35; break;
      case 53: shift = 21; break;
      case 54: shift = 43; break;
      case 55: shift = 51; break;
      case 56: shift = 7; break;
      case 57: shift = 9; break;
      case 58: shift = 33; break;
      case 59: shift = 4; break;
      case 60: shift = 20; break;
      case 61: shift = 40; break;
      case 62: shift = 54; break;
      default: shift = 2; break;
    }
    // Six 7-bit groups of the key, from bits 35 to 41 down to bits 0 to 6, each have the shift
    // subtracted modulo 128.
    int[] mask = new int[6];
    for (int i = 0; i < 6; i++) {
      int part = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
      // Example: a group of 10 with shift 15 gives -5, which the wrap turns into 123.
      if (part < 0) {
        part += 128;
      }
      mask[i] = part;
    }
    // The six mask values are XORed over the characters in turn, repeating every six characters; a
    // zero mask value stops decoding there and leaves the rest of the text as stored.
    char[] chars = ((String) entry).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int m = mask[i % mask.length];
      if (m == 0) {
        break;
      }
      chars[i] ^= m;
    }
    // Only the decoded text is stored here; resolvedCache keeps the String until a resolver
    // replaces it with the resolved object, which is how the resolvers tell unresolved slots
    // apart.
    nameTable[index] = new String(chars);
    return index;
  }


  /**
   * Returns the Method for a key, resolving and caching it on first use; the decoded template is
   * the owner class key in base 36, char 8, the method name, char 8, then each parameter type key
   * and last the return type key, each followed by char 8.
   */
  private static Method resolveMethod43(long key) {
    int index = decodeEntry(key);
    Object method = resolvedCache[index];
    if (method instanceof String) {
      String methodTemplate = nameTable[index];
      int startParams = methodTemplate.indexOf((char)8);
      String className = methodTemplate.substring(0,startParams);
      // Class keys are base-36 text and go through resolveClass42, so they are decoded and cached
      // in their own slots.
      Class<?> ownerClass = resolveClass42(Long.parseLong(className, 36));
      int classEndIndex = startParams + 1;
      int endParams = methodTemplate.indexOf((char)8, classEndIndex);
      String methodName = methodTemplate.substring(classEndIndex, endParams);

      // number of type entries: the parameter types followed by the return type
      int paramCount = -1;
      // Example: for owner, name, A, B and R, each separated and ended by char 8, the loop counts
      // the three separators after the name, so paramCount is 3: A and B are parameters and R is
      // the return type.
      int matchFrom = endParams + 1;
      do {
          paramCount++;
          endParams++;
      } while ((endParams = methodTemplate.indexOf((char)8, endParams)) > -1);
      Class<?>[] params = new Class<?>[paramCount-1];
      Class<?> returnType = null;
      int startIndex = matchFrom;
      for (int i = 0; i < paramCount; i++) {
          int endIndex  = methodTemplate.indexOf((char)8, startIndex);
          String typeName = methodTemplate.substring(startIndex, endIndex);
          long typeHash = Long.parseLong(typeName, 36);
          // returnType is overwritten each pass, so after the loop it holds the last entry; only
          // the earlier entries go into params.
          returnType = resolveClass42(typeHash);
          if (i < paramCount-1)
              params[i] = returnType;
          startIndex = endIndex + 1;
      } 

      // First pass: the declared methods of the owner and of each superclass, matched exactly on
      // name, return type and parameter types.
      Class<?> searchClass = ownerClass;
      while (true) {
          method = findDeclaredMethod33(searchClass, methodName, returnType, paramCount-1, params);
          if (method != null) {
              resolvedCache[index] = (Method)method;
              return (Method)method;
          }
          if (searchClass.getName().equals("java.lang.Object"))
              break;
          searchClass = searchClass.getSuperclass();
          // getSuperclass is null for interfaces and primitive types; the walk then continues from
          // the class resolved from a fixed key and ends once a class named java.lang.Object has
          // been checked.
          if (searchClass == null) {
              searchClass = resolveClass42(247449372623170L);
          }
      }
      
      // Second pass, reached when the first found nothing: the interfaces of each class on the
      // same chain, each searched depth-first through its superinterfaces.
      searchClass = ownerClass;
      while (true) {
          Class<?>[] interfaces = searchClass.getInterfaces();
          if (interfaces != null) {
              for (int i = 0; i < interfaces.length; i++) {
                  Class<?> interfaceClass = interfaces[i];
                  method = findInterfaceMethod(interfaceClass, methodName, returnType, paramCount-1, params);
                    if (method != null) {
                        resolvedCache[index] = (Method)method;
                        return (Method)method;
            }
        }
          }
          if (searchClass.getName().equals("java.lang.Object"))
              break;
          searchClass = searchClass.getSuperclass();
          if (searchClass == null)
              searchClass = resolveClass42(247449372623170L);
      }

      // Neither pass matched; the message lists owner, return type, name and parameter types.
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException");
      buffer.append(" in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      for (int i = 0; i < paramCount-1; i++) {
          buffer.append(params[i].getName());
          if (i+1 < paramCount-1) buffer.append(", ");
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    // Already resolved: the cache holds the Method from an earlier call.
    return (Method)method;
  }



 /**
  * Field counterpart of resolveMethod43; its template is the owner class key, char 8, the field
  * name, char 8, and the type key running to the end of the text with no trailing separator.
  */
 private static Field resolveField43(long key) {
    int index = decodeEntry(key);
    Object field = resolvedCache[index];
    if (field instanceof String) {
      String fieldTemplate = nameTable[index];
      int startIndex = fieldTemplate.indexOf((char)8);
      String className = fieldTemplate.substring(0,startIndex);
      long classHash = Long.parseLong(className, 36);
      Class<?> ownerClass = resolveClass42(classHash);
      int classEndIndex = startIndex + 1;
      int typeEndIndex = fieldTemplate.indexOf((char)8, classEndIndex);
      String fieldName = fieldTemplate.substring(classEndIndex, typeEndIndex);
      int typeStartIndex = typeEndIndex + 1;
      String typeName = fieldTemplate.substring(typeStartIndex, fieldTemplate.length());
      long typeHash = Long.parseLong(typeName, 36);
      Class<?> fieldClass = resolveClass42(typeHash);
      Class<?> searchClass = ownerClass;
      // For each class on the chain its declared fields are checked before its interfaces, so a
      // field declared in a class wins over one of the same name and type in its interfaces.
      while (true) {
          field = findDeclaredField33(searchClass, fieldName, fieldClass);
          if (field != null) {
              resolvedCache[index] = (Field)field;
              return (Field)field;
          }
          Class<?>[] interfaces = searchClass.getInterfaces();
          if (interfaces != null) {
              for (int i = 0; i < interfaces.length; i++) {
                  Class<?> interfaceClass = interfaces[i];
                  field = findInterfaceField(interfaceClass, fieldName, fieldClass);
                    if (field != null) {
                        resolvedCache[index] = (Field)field;
                        return (Field)field;
            }
        }
          }
            // The error comes only after java.lang.Object's own fields and interfaces have been
            // checked.
            if (searchClass.getName().equals("java.lang.Object")) {
              StringBuffer buffer = new StringBuffer();
              buffer.append("NoSuchFieldException").append(" in ").append(ownerClass.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
              throw new RuntimeException(buffer.toString());
            }
          searchClass = searchClass.getSuperclass();
          if (searchClass == null)
              searchClass = resolveClass42(247449372623170L);
      }
    }
    return (Field)field;
  }


  /**
   * Loads the class for a key with Class.forName on the decoded name and caches it; any failure
   * becomes a RuntimeException carrying the exception text.
   */
  private static Class resolveClass42(long key) {
    Object tmpClass = null;
    Class cl;
    int index = decodeEntry(key);
    tmpClass = resolvedCache[index];
    try {
    if (tmpClass instanceof String) {
      cl = Class.forName(nameTable[index]);
      resolvedCache[index] = cl;
      return cl;
    }
    }
    catch (Exception e) { throw new RuntimeException(e.toString()); }
    // Slots already holding a resolved object, such as the int.class preloaded by initTables, are
    // returned as they are, without loading.
    cl = (Class)tmpClass;
    return cl;
  }




  /**
   * Depth-first search: the type's own declared fields, then each superinterface in getInterfaces
   * order; returns null when nothing matches.
   */
  private static Field findInterfaceField(Class<?> clazz, String name, Class<?> type) {
      Field field = findDeclaredField33(clazz, name, type);
      if (field != null) 
          return field;

      Class<?>[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
              field = findInterfaceField(interfaces[i], name, type);
              if (field != null) 
                  return field;
          }
      }
      return null;
  }

  /**
   * Matches on name and on type identity, so a field whose type is a subclass of the wanted type
   * does not match.
   */
  private static Field findDeclaredField33(Class<?> clazz, String name, Class<?> type) {
      Field[] fields;
       fields = clazz.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
          if (fields[i].getName().equals(name) && fields[i].getType() == type)
              return fields[i];
      }
      return null;
  }


  /**
   * Slots 0, 2, 3 and 4 get a String cache entry and no name, the state decodeEntry treats as not
   * yet decoded; slot 1 gets a resolved class with a name alongside.
   */
  private static void initTables() {
    int i = 0;
    resolvedCache[i] = "";
    nameTable[i++] = null;

    resolvedCache[i] = int.class;
    nameTable[i++] = "java/lang/Integer";

    resolvedCache[i] = "";
    nameTable[i++] = null;


    resolvedCache[i] = "";
    nameTable[i++] = null;
 
    resolvedCache[i] = "";
    nameTable[i++] = null;
 
  }


  /**
   * Method counterpart of findInterfaceField, with the same depth-first order.
   */
  private static Method findInterfaceMethod(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
      Method method = findDeclaredMethod33(clazz, name, returnType, paramCount, params);
      if (method != null) 
          return method;

      Class<?>[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
              method = findInterfaceMethod(interfaces[i], name, returnType, paramCount, params);
              if (method != null) 
                  return method;
          }
      }
      return null;
  }

  /**
   * Returns the first declared method, in getDeclaredMethods order, whose name, return type and
   * each parameter type match by identity and whose parameter count equals paramCount.
   */
  private static Method findDeclaredMethod33(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
      Method[] declMethods = clazz.getDeclaredMethods();
      for (int i = 0; i < declMethods.length; i++) {
          Method method = declMethods[i];
          if (method.getName().equals(name) && method.getReturnType() == returnType) {
              Class<?>[] methodParams = method.getParameterTypes();
              if (methodParams.length == paramCount) {
                  boolean matched = true;
                  for (int j = 0; j < paramCount; j++) { 
                      if (methodParams[j] != params[j]) {
                          matched = false;
                          break;
                      }
                  }
                  if (matched) {
                      return method;
                  }
              }
          }
      }
      return null;
  }

  /**
   * Each slot of resolvedCache holds either a String, meaning not yet resolved, or the resolved
   * Class, Method or Field; nameTable holds the decoded text for the same slot.
   */
  private static final Object[] resolvedCache = new Object[5];
  private static final String[] nameTable = new String[5];

  static {
  // The arrays are declared above this block, and static initializers run in text order, so both
  // exist when initTables fills them.
  initTables();
  }

  /**
   * Links its call site on first use with the bootstrap handle and type (int, long) String, keeps
   * it in slot 0, then calls the target with invokeExact, which needs exactly int, long and a
   * String cast on the result.
   */
  private static String decodeText(int c, final long h) { 
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(0,
          LinkageCell.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            MethodType.methodType(
                    String.class,
                    int.class,
                    long.class)),
          null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(0, null, e);
      }
    }
    try {
       // cell.get() rethrows the LinkageError saved when linking failed, so every later call fails
       // the same way.
       CallSite site = (CallSite) cell.get();
       MethodHandle target = site.getTarget();
       return (String) target.invokeExact(c, h);
    } catch (Throwable thrown) {
        throw LinkageCell.pass(thrown);
    }
  }         
  /**
   * Same as decodeText apart from using slot 2.
   */
  private static String decodeText1(int c, final long h) { 
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(2,
          LinkageCell.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            MethodType.methodType(
                    String.class,
                    int.class,
                    long.class)),
          null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(2, null, e);
      }
    }
    try {
       CallSite site = (CallSite) cell.get();
       MethodHandle target = site.getTarget();
       return (String) target.invokeExact(c, h);
    } catch (Throwable thrown) {
        throw LinkageCell.pass(thrown);
    }
  }         
  /**
   * Same as decodeText apart from using slot 3.
   */
  private static String decodeText2(int c, final long h) { 
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(3,
          LinkageCell.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            MethodType.methodType(
                    String.class,
                    int.class,
                    long.class)),
          null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(3, null, e);
      }
    }
    try {
       CallSite site = (CallSite) cell.get();
       MethodHandle target = site.getTarget();
       return (String) target.invokeExact(c, h);
    } catch (Throwable thrown) {
        throw LinkageCell.pass(thrown);
    }
  }         

   /**
    * The cast to T is unchecked, so any throwable, checked or not, leaves unchanged; the
    * RuntimeException return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
    }
    /**
     * Holds a linked value or the LinkageError from linking it; slots 0, 2 and 3 serve the text
     * sites, 1 the bootstrap handle and 4 the invoke handle.
     */
    private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells =
      new AtomicReferenceArray<LinkageCell>(5);

	  final Object value;
	  
	  final LinkageError error;
      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
       }

	/**
	 * compareAndSet keeps the first cell stored for a slot; a thread that loses the race gets the
	 * winner's cell back, so all callers share one value or one error.
	 */
	static LinkageCell keep(
      int i, Object value, LinkageError error) {
         cells.compareAndSet(i, null, new LinkageCell(value, error));
         return cells.get(i);
      }
      Object get() {
         if (error != null) { throw error; }
         return value;
      }
      
      /**
       * Runs a bootstrap handle with (lookup, name, type) and checks that it returns a CallSite
       * whose target type equals the type in args[2]; Errors pass through and any other Throwable
       * becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle h, Object... args) {
         try {
            Object o = h.invokeWithArguments(args);
            if (! (o instanceof CallSite)) { throw new ClassCastException(); }
            
            CallSite cs = (CallSite) o;
            if (!cs.getTarget() .type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return o;
         } catch (Error ex) { throw ex;
         } catch (Throwable ex) { throw new BootstrapMethodError(ex); }
      }
      /**
       * Runs a bootstrap handle and casts its result to the class in args[2] through an identity
       * handle; the handle must take at least two parameters with a Lookup first.
       */
      static Object constant(MethodHandle h, Object... args) {
         try {
            
            if (h.type().parameterCount() < 2 || h.type() .parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Class<?> c = (Class<?>) args[2];
            MethodHandle cast = MethodHandles.identity(c);
            Object t = h.invokeWithArguments(args);
            return cast.invoke(t);
         } catch (Error ex) { throw ex;
         } catch (Throwable ex) { throw new BootstrapMethodError(ex); }
      }
      /**
       * Uses the exception's cause if that already is a LinkageError; otherwise picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, with
       * IncompatibleClassChangeError for the rest, and sets its cause to the exception's own cause
       * if present, else the exception.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) { return (LinkageError) ex.getCause(); }
         
         LinkageError res = new IncompatibleClassChangeError(ex .getMessage());
         if (ex instanceof IllegalAccessException) {
            res = new IllegalAccessError(ex.getMessage());
         }
         if (ex instanceof NoSuchMethodException) {
            res = new NoSuchMethodError(ex.getMessage());
         }
         if (ex instanceof NoSuchFieldException) {
            res = new NoSuchFieldError(ex.getMessage());
         }
         if (ex.getCause() == null) {
            res.initCause(ex);
         } else {
            res.initCause(ex.getCause());
         }
         return res;
      }
      /**
       * Same unchecked rethrow as rethrow, used by the decodeText variants.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
 }
