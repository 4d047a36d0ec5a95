/*
 * Links call sites at run time to the fields and methods that packed long keys describe.
 * bootstrap2 installs a MutableCallSite whose first target collects the call's arguments and sends
 * them to invokeBootstrap. That method resolves the member through resolveHandle2, swaps the
 * site's target for the resolved handle so later calls go straight to it, and then performs the
 * first call itself. Member descriptions live in the shared constants and decodedStrings arrays.
 * Each slot is decoded once and then overwritten with its resolved Class, Method or Field.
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

public class DynamicLinker extends BaseAccessor {
   /**
    * The slot index is taken from a key's top bits (key >>> 46). A slot holds a String until
    * resolution replaces it with the Class, Method or Field it describes.
    */
   private static final Object[] constants;
   /**
    * Runs parallel to constants and stays null until decodeSlot2 fills a slot. A non-null entry is
    * what makes later decodes return at once.
    */
   private static final String[] decodedStrings;
   /**
    * Built per instance from the name siteString returns and the int type. lookupIndex and store
    * read and write through its getInt and setInt.
    */
   private final Accessor delegate = newFieldRef(siteString(2537, 309720640312639L), true, int.class);

   private int lookupIndex(Object name) {
      return delegate.getInt(name);
   }

   private void store(Object name, int index) {
      delegate.setInt(name, index);
   }

   /**
    * Scans only the methods declared on this class, not inherited ones. A method matches only when
    * its name, its return type, its parameter count and each parameter type are identical by
    * reference. Returns the first match in getDeclaredMethods order, or null.
    */
   private static Method matchMethod(Class ownerName, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = ownerName.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] params = method.getParameterTypes();
            if (params.length == paramCount) {
               boolean match = true;

               int j;
               for(j = 0; j < paramCount; ++j) {
                  if (params[j] != paramTypes[j]) {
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
    * Uses the same exact-match scan for fields declared directly on the class. Returns null when
    * none match, leaving the superclass and interface search to callers.
    */
   private static Field matchField(Class className, String name, Class fieldType) {
      Field[] fields = className.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field f = fields[i];
         if (f.getName().equals(name) && f.getType() == fieldType) {
            return f;
         }
      }

      return null;
   }

   // The first character of the site name selects the kind of member handle (getter, setter, virtual, static, special).
   private static MethodHandle resolveHandle2(MethodHandles.Lookup l, MutableCallSite cs, String name, MethodType mt, long key) {
      char callType = name.charAt(0);
      Method m = null;
      Field f = null;

      try {
         java.lang.invoke.MethodHandle handle;
         // Four first characters select a field handle. Every other character selects a method
         // handle, so any unrecognised character falls through to findSpecial.
         if (callType != 204 && callType != 76 && callType != 237 && callType != 246) {
            m = resolveMethod2(key);
            Class declarer = m.getDeclaringClass();
            String methodName = m.getName();
            MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (callType == 211) {
               handle = l.findVirtual(declarer, methodName, type);
            } else if (callType == 236) {
               handle = l.findStatic(declarer, methodName, type);
            } else {
               // The lookup class itself is passed as the special caller, which findSpecial
               // accepts only when the lookup has private access to that class.
               handle = l.findSpecial(declarer, methodName, type, l.lookupClass());
            }
         } else {
            f = resolveField2(key);
            Class declarer = f.getDeclaringClass();
            String fieldName = f.getName();
            Class type = f.getType();
            if (callType == 204) {
               handle = l.findGetter(declarer, fieldName, type);
            } else if (callType == 76) {
               handle = l.findSetter(declarer, fieldName, type);
            } else if (callType == 237) {
               handle = l.findStaticGetter(declarer, fieldName, type);
            } else {
               handle = l.findStaticSetter(declarer, fieldName, type);
            }
         }

         // The site type carries the key as its last argument, and dropping a long there lets the
         // member handle accept and ignore it. For example, a site type (Object,int,long) with a
         // resolved virtual handle (Object,int) becomes (Object,int,long).
         return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // Any failure, including the RuntimeException thrown when a member is not found, is
         // rethrown with the exception class, the field or method resolved so far (or null) and
         // the original message.
         StringBuilder summary = new StringBuilder();
         summary.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(summary.toString());
      }
   }

   /**
    * Runs only on the first call through a site, and the key is the last collected argument. After
    * the target is replaced, the resolved handle is invoked once with the same arguments so this
    * first call still returns its real result.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup l, MutableCallSite cs, String name, MethodType mt, Object[] args) {
      try {
         long key = (Long)args[args.length - 1];
         MethodHandle mh = resolveHandle2(l, cs, name, mt, key);
         // setTarget rejects any handle whose type differs from the site's, so the handle is first
         // cast to mt.
         cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
         // All arguments are spread, including the trailing key, which fills the long parameter
         // that dropArguments added.
         return mh.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable t) {
         // Checked throwables are rethrown unchanged rather than wrapped.
         throw sneakyThrow(t);
      }
   }

   /**
    * The initial target collects all mt.parameterCount() arguments into an Object[] and prepends
    * the lookup, the site, the name and the type. This way invokeBootstrap receives the whole
    * context on first use, and no member is resolved before then.
    */
   private static CallSite bootstrap2(MethodHandles.Lookup l, String name, MethodType mt) {
      MutableCallSite cs = new MutableCallSite(mt);

      try {
         MethodHandle bsm = invokeBootstrapHandle();
         MethodHandle fixedMh = MethodHandles.insertArguments(bsm.asCollector(Object[].class, mt.parameterCount()), 0, new Object[]{l, cs, name, mt});
         // The collector handle takes an Object[] and returns Object, so it must be cast to mt
         // before the site will accept it.
         fixedMh = MethodHandles.explicitCastArguments(fixedMh, mt);
         cs.setTarget(fixedMh);
         return cs;
      } catch (Exception e) {
         String context = "";
         throw new RuntimeException(context + " : " + name + " : " + mt.toString(), e);
      }
   }

   // Decodes the string stored in the slot selected by the key's top bits, once, and returns the slot index.
   private static int decodeSlot2(long key) {
      // Returns immediately if the slot was already decoded or holds a non-String that has already
      // been resolved.
      int cindex = (int)(key >>> 46);
      if (decodedStrings[cindex] != null) {
         return cindex;
      } else {
         Object c = constants[cindex];
         if (!(c instanceof String)) {
            return cindex;
         } else {
            // Bits 42 to 47 select an offset from the table. Values 0 to 62 have explicit cases
            // and 63 takes the default.
            int op = (int)(key >>> 42 & 63L);
            int shift = switch (op) {
               case 0 -> 3;
               case 1 -> 14;
               case 2 -> 7;
               case 3 -> 45;
               case 4 -> 21;
               case 5 -> 25;
               case 6 -> 41;
               case 7 -> 12;
               case 8 -> 5;
               case 9 -> 61;
               case 10 -> 32;
               case 11 -> 58;
               case 12 -> 37;
               case 13 -> 1;
               case 14 -> 16;
               case 15 -> 28;
               case 16 -> 38;
               case 17 -> 40;
               case 18 -> 36;
               case 19 -> 39;
               case 20 -> 63;
               case 21 -> 8;
               case 22 -> 24;
               case 23 -> 19;
               case 24 -> 26;
               case 25 -> 53;
               case 26 -> 9;
               case 27 -> 20;
               case 28 -> 46;
               case 29 -> 34;
               case 30 -> 59;
               case 31 -> 54;
               case 32 -> 6;
               case 33 -> 23;
               case 34 -> 30;
               case 35 -> 4;
               case 36 -> 51;
               case 37 -> 13;
               case 38 -> 57;
               case 39 -> 44;
               case 40 -> 15;
               case 41 -> 33;
               case 42 -> 43;
               case 43 -> 29;
               case 44 -> 60;
               case 45 -> 50;
               case 46 -> 17;
               case 47 -> 55;
               case 48 -> 35;
               case 49 -> 52;
               case 50 -> 31;
               case 51 -> 0;
               case 52 -> 2;
               case 53 -> 22;
               case 54 -> 27;
               case 55 -> 48;
               case 56 -> 49;
               case 57 -> 11;
               case 58 -> 42;
               case 59 -> 18;
               case 60 -> 10;
               case 61 -> 47;
               case 62 -> 62;
               default -> 56;
            };
            int v = shift;
            int[] seed = new int[6];

            // Six 7-bit fields are read from bits 35, 28, 21, 14, 7 and 0, and each is reduced by
            // the offset modulo 128. For example, a field of 5 with an offset of 9 gives 5 - 9 +
            // 128 = 124.
            for(int i = 0; i < 6; ++i) {
               int b = (int)(key >>> 35 - i * 7 & 127L);
               int sb = b - v;
               if (sb < 0) {
                  sb += 128;
               }

               seed[i] = sb;
            }

            char[] chars = ((String)c).toCharArray();

            // Each character is XORed with seed[x mod 6]. A zero seed entry ends decoding early
            // and leaves the rest of the characters as stored.
            for(int x = 0; x < chars.length; ++x) {
               int d = seed[x % seed.length];
               if (d == 0) {
                  break;
               }

               chars[x] = (char)(chars[x] ^ d);
            }

            decodedStrings[cindex] = new String(chars);
            return cindex;
         }
      }
   }

   // Resolves and caches the method described by a slot: owner class, name, then parameter and return type ids.
   private static Method resolveMethod2(long key) {
      int cindex = decodeSlot2(key);
      Object s = constants[cindex];
      int i0;
      if (s instanceof String) {
         String str = decodedStrings[cindex];
         // Entries are split by character code 8. The first part is a base-36 id, which is fed
         // back to resolveClass2 as a key.
         int stridx = str.indexOf(8);
         long cId = Long.parseLong(str.substring(0, stridx), 36);
         Class owner = resolveClass2(cId);
         i0 = stridx + 1;
         stridx = str.indexOf(8, i0);
         String name = str.substring(i0, stridx);
         // Counts the separators after the name, and every type id must be followed by one,
         // including the last. For example, ids A, B and R, each followed by a separator, give
         // count 3 and paramCount 2, with parameters A and B and return type R.
         int count = -1;
         int ps = stridx;

         do {
            ++count;
            ++ps;
         } while((ps = str.indexOf(8, ps)) > -1);

         int paramCount = count - 1;
         Class returnType = null;
         Class[] paramTypes = new Class[paramCount];
         int count2 = 0;

         for(i0 = stridx + 1; count2 < count; ++count2) {
            stridx = str.indexOf(8, i0);
            long cId0 = Long.parseLong(str.substring(i0, stridx), 36);
            // Every id is written to returnType, so it ends holding the last id, while earlier ids
            // are also copied into paramTypes.
            returnType = resolveClass2(cId0);
            if (count2 < paramCount) {
               paramTypes[count2] = returnType;
            }

            i0 = stridx + 1;
         }

         // The first pass climbs the superclass chain from the owner to java.lang.Object and
         // checks only declared methods.
         Class current = owner;

         while(true) {
            Method found = matchMethod(current, name, returnType, paramCount, paramTypes);
            if (found != null) {
               // Overwriting the slot makes later calls take the else branch and return the Method
               // without parsing.
               constants[cindex] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // A null superclass, as for interfaces, is replaced by the class this fixed key
            // resolves to, and the walk continues from there.
            if (current == null) {
               current = resolveClass2(264288986767559L);
            }
         }

         // The second pass checks the interfaces of each class in the same chain, searching their
         // superinterfaces depth first.
         Class searched = owner;

         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method found = findMethodDeep(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (found != null) {
                     constants[cindex] = found;
                     return found;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass2(264288986767559L);
            }
         }

         // When nothing matches, the message lists the owner, return type, name and parameter
         // types.
         StringBuffer bf = new StringBuffer();
         bf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while(i < paramCount) {
            bf.append(paramTypes[i].getName());
            if (++i < paramCount) {
               bf.append(", ");
            }
         }

         bf.append(')');
         throw new RuntimeException(bf.toString());
      } else {
         return (Method)s;
      }
   }

   // Resolves and caches the field described by a slot: owner class, name and field type id.
   private static Field resolveField2(long key) {
      int cindex = decodeSlot2(key);
      Object s = constants[cindex];
      int i0;
      if (s instanceof String) {
         String str = decodedStrings[cindex];
         // The layout is class id, name, then type id. Unlike method entries, the type id runs to
         // the end of the string with no trailing separator.
         i0 = str.indexOf(8);
         long cId = Long.parseLong(str.substring(0, i0), 36);
         Class owner = resolveClass2(cId);
         int stridx = i0 + 1;
         i0 = str.indexOf(8, stridx);
         String name = str.substring(stridx, i0);
         stridx = i0 + 1;
         long cId0 = Long.parseLong(str.substring(stridx), 36);
         Class fieldType = resolveClass2(cId0);
         Class current = owner;

         // Each class checks its own fields and then its interfaces before moving to its
         // superclass, so an interface field can be found before one on a superclass.
         while(true) {
            Field found = matchField(current, name, fieldType);
            if (found != null) {
               constants[cindex] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(i0 = 0; i0 < interfaces.length; ++i0) {
                  found = findFieldDeep(interfaces[i0], name, fieldType);
                  if (found != null) {
                     constants[cindex] = found;
                     return found;
                  }
               }
            }

            // The not-found error is raised only after java.lang.Object's own fields and
            // interfaces have also been checked.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass2(264288986767559L);
            }
         }
      } else {
         return (Field)s;
      }
   }

   /**
    * Loads the class named by the slot's decoded text with Class.forName and caches the Class in
    * the slot. A slot already holding a non-String, such as the preset int.class, is returned
    * directly. Load failures become a RuntimeException carrying only the original exception's
    * text.
    */
   private static Class resolveClass2(long key) {
      Object obj = null;
      int cindex = decodeSlot2(key);
      Object rep = constants[cindex];

      try {
         if (rep instanceof String) {
            obj = Class.forName(decodedStrings[cindex]);
            constants[cindex] = obj;
            return (Class)obj;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      obj = rep;
      return (Class)obj;
   }

   /**
    * Searches an interface and all its superinterfaces depth first and returns the first declared
    * match. An interface reachable by several paths is scanned on each path.
    */
   private static Method findMethodDeep(Class className, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method m = matchMethod(className, name, returnType, paramCount, paramTypes);
      if (m != null) {
         return m;
      } else {
         Class[] interfaces = className.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method mm = findMethodDeep(interfaces[i], name, returnType, paramCount, paramTypes);
               if (mm != null) {
                  return mm;
               }
            }
         }

         return null;
      }
   }

   /**
    * Slot 1 is preset with a resolved class and its decoded text. For that slot, decodeSlot2
    * returns at its first check and resolveClass2 returns the class without loading it.
    */
   private static void initConstants() {
      Object[] slots = constants;
      slots[0] = "";
      slots[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      slots[2] = "";
      slots[3] = "";
      slots[4] = "";
   }

   /**
    * Does the same depth-first interface search as findMethodDeep, but for fields matched by name
    * and exact type.
    */
   private static Field findFieldDeep(Class className, String name, Class fieldType) {
      Field f = matchField(className, name, fieldType);
      if (f != null) {
         return f;
      } else {
         Class[] interfaces = className.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field ff = findFieldDeep(interfaces[i], name, fieldType);
               if (ff != null) {
                  return ff;
               }
            }
         }

         return null;
      }
   }

   /**
    * The delegate field initialiser, and with it siteString, runs only after this super call
    * returns.
    */
   public DynamicLinker() {
      super(Strings.get(2536));
   }

   /**
    * This static bridge lets other code in the package reach a given instance's private
    * lookupIndex.
    */
   static int lookupIndexOf(DynamicLinker linker, Object name) {
      return linker.lookupIndex(name);
   }

   /**
    * This static bridge lets other code in the package reach a given instance's private store.
    */
   static void storeValue(DynamicLinker linker, Object name, int index) {
      linker.store(name, index);
   }

   static {
      // Both arrays must exist before initConstants writes to them. Their length of five bounds
      // the slot index a key's top bits may select.
      constants = new Object[5];
      decodedStrings = new String[5];
      initConstants();
   }

   /**
    * The unchecked cast lets a checked Throwable escape a method that declares none. The return
    * type exists only so callers can write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Builds a call site of type (int,long)String once, through bootstrapHandle, caches it in cell
    * 0, and calls its target with the index and key. A linkage failure is cached as well, so later
    * calls rethrow the same error instead of retrying.
    */
   private static String siteString(int constantIndex, long key) {
      LinkageCell cell = LinkageCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exactly (int,long)String, and site has already checked that the
         // target type matches.
         return (String)((CallSite)cell.get()).getTarget().invokeExact(constantIndex, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Finds a static method of this class with the bootstrap type once and caches it in cell 1. A
    * reflection failure is cached as the matching LinkageError that failure returns.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell cell = LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * The signature is (Lookup, String, MethodType) returning CallSite.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The signature is (int, long) returning String, which is the type siteString invokes exactly.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Does the same lazy lookup as bootstrapHandle for cell 2, using invokeBootstrapType.
    */
   private static MethodHandle invokeBootstrapHandle() {
      LinkageCell cell = LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * The signature is (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object.
    */
   private static MethodType invokeBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a resolved value or the LinkageError from resolving it, stored in a shared array
    * of three slots.
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int index, Object value, LinkageError error) {
         // compareAndSet keeps the first cell stored at an index, and the reread returns that
         // winner. Racing threads therefore all use the same value or error.
         cells.compareAndSet(index, null, new LinkageCell(value, error));
         return cells.get(index);
      }

      /**
       * Rethrows the stored error on every call, so a failed resolution is never retried.
       */
      Object get() {
         if (error != null) {
            throw error;
         } else {
            return value;
         }
      }

      /**
       * Accepts only a CallSite whose target type equals args[2], the requested type. Errors pass
       * through unchanged and anything else is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Requires at least two parameters with a Lookup first. The result passes through
            // identity(type), so invoke casts it to the Class in args[2] and fails if it does not
            // fit.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Class type = (Class)args[2];
               MethodHandle identity = MethodHandles.identity(type);
               Object constant = bootstrap.invokeWithArguments(args);
               return identity.invoke(constant);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise the exception is mapped to the closest
       * LinkageError subtype, IncompatibleClassChangeError by default, and chained to the original
       * cause, or to the exception itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError translated = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               translated = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               translated = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               translated = new NoSuchFieldError(exception.getMessage());
            }

            translated.initCause(exception.getCause() == null ? exception : exception.getCause());
            return translated;
         }
      }

      /**
       * Rethrows any throwable without wrapping, using the same unchecked cast as sneakyThrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
