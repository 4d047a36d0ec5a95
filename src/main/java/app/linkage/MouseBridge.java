/*
 * Gives access to ByteBuffer fields of the LWJGL Mouse class through two accessors whose field
 * names come from encoded strings, and links member references at run time through method handles.
 * Encoded names sit in resolvedEntries; resolveSlot decodes one into resolvedNames, and
 * resolveClass, resolveMethod and resolveField turn that text into a Class, Method or Field that
 * replaces the string in the same slot. bootstrap builds a mutable call site whose first call
 * reaches invokeResolved, which resolves a handle from the trailing id argument, relinks the site
 * to it and runs it. LinkageCell caches lazily built call sites and handles, and caches any
 * linkage failure too.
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
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.input.Mouse;

public class MouseBridge extends BaseAccessor
{

   public MouseBridge()
   {
      // Hands the Mouse class to BaseAccessor, which the two field accessors below are built
      // against.
      super(Mouse.class);
   }

   private static void initTable()
   {
      // Runs from the static block, after resolvedEntries and resolvedNames have been created,
      // because static initializers run in textual order and both arrays are declared above that
      // block.
      Object[] entries = resolvedEntries;
      entries[0] = "";
      // Slot 1 holds a Class from the start and already has a name, so resolveSlot returns early
      // for it and resolveClass returns int.class directly without calling Class.forName.
      entries[1] = int.class;
      resolvedNames[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }

   /**
    * Built once per instance; the field name is produced by decryptFirst, which links its call
    * site on first use.
    */
   private final Accessor lookupBuffer = newFieldRef(decryptFirst(92, 340125212794805L), false, ByteBuffer.class);

   /**
    * Read with a null target in currentBuffer, so it is used like a static field reference.
    */
   private final Accessor defaultBuffer = newFieldRef(decryptSecond(93, 340125212794805L), false, ByteBuffer.class);

   /**
    * Set to a one-element array by the static block only when it is still null, and replaceable at
    * any time through setHandlers.
    */
   private static Holder[] handlers;

   private final ByteBuffer currentBuffer()
   {
      return (ByteBuffer) defaultBuffer.get(null);
   }

   // resolved classes, methods and fields, or their still encoded names
   private static final Object[] resolvedEntries = new Object[5];

   // decoded names
   private static final String[] resolvedNames = new String[5];

   // static initialization

   static
   {
      initTable();
      if (getHandlers() == null)
         setHandlers(new Holder[1]);
   }

   // decryption

   // decodes the entry in the slot given by the key's upper bits and returns that slot
   private static final int resolveSlot(long key)
   {
      // The slot index is the key's top 18 bits, so the key must keep them within the five-slot
      // table or the array access throws.
      int i = (int) (key >>> 46);

      // A slot is decoded at most once; later calls only return its index.
      if (resolvedNames[i] != null)
         return i;

      Object o = resolvedEntries[i];

      // Slots already holding a Class, Method or Field have nothing to decode.
      if (o instanceof String == false)
         return i;

      int shift = 0;

      // Six bits starting at bit 42 pick a per-key offset from 0 to 63, which is subtracted from
      // every key byte below.
      switch ((int) (key >>> 42 & 63))
      {
         case 0:
            shift = 40;
            break;
         case 1:
            shift = 24;
            break;
         case 2:
            shift = 53;
            break;
         case 3:
            shift = 1;
            break;
         case 4:
            shift = 7;
            break;
         case 5:
            shift = 31;
            break;
         case 6:
            shift = 50;
            break;
         case 7:
            shift = 22;
            break;
         case 8:
            shift = 46;
            break;
         case 9:
            shift = 33;
            break;
         case 10:
            shift = 45;
            break;
         case 11:
            shift = 16;
            break;
         case 12:
            shift = 57;
            break;
         case 13:
            shift = 26;
            break;
         case 14:
            shift = 13;
            break;
         case 15:
            shift = 6;
            break;
         case 16:
            shift = 19;
            break;
         case 17:
            shift = 49;
            break;
         case 18:
            shift = 0;
            break;
         case 19:
            shift = 14;
            break;
         case 20:
            shift = 62;
            break;
         case 21:
            shift = 11;
            break;
         case 22:
            shift = 51;
            break;
         case 23:
            shift = 34;
            break;
         case 24:
            shift = 21;
            break;
         case 25:
            shift = 47;
            break;
         case 26:
            shift = 42;
            break;
         case 27:
            shift = 43;
            break;
         case 28:
            shift = 15;
            break;
         case 29:
            shift = 2;
            break;
         case 30:
            shift = 37;
            break;
         case 31:
            shift = 28;
            break;
         case 32:
            shift = 5;
            break;
         case 33:
            shift = 10;
            break;
         case 34:
            shift = 38;
            break;
         case 35:
            shift = 8;
            break;
         case 36:
            shift = 12;
            break;
         case 37:
            shift = 9;
            break;
         case 38:
            shift = 18;
            break;
         case 39:
            shift = 41;
            break;
         case 40:
            shift = 25;
            break;
         case 41:
            shift = 30;
            break;
         case 42:
            shift = 3;
            break;
         case 43:
            shift = 4;
            break;
         case 44:
            shift = 54;
            break;
         case 45:
            shift = 55;
            break;
         case 46:
            shift = 23;
            break;
         case 47:
            shift = 48;
            break;
         case 48:
            shift = 59;
            break;
         case 49:
            shift = 60;
            break;
         case 50:
            shift = 27;
            break;
         case 51:
            shift = 52;
            break;
         case 52:
            shift = 56;
            break;
         case 53:
            shift = 35;
            break;
         case 54:
            shift = 17;
            break;
         case 55:
            shift = 36;
            break;
         case 56:
            shift = 63;
            break;
         case 57:
            shift = 20;
            break;
         case 58:
            shift = 44;
            break;
         case 59:
            shift = 58;
            break;
         case 60:
            shift = 39;
            break;
         case 61:
            shift = 61;
            break;
         case 62:
            shift = 32;
            break;
         default:
            shift = 29;
            break;
      }

      // Splits the low 42 bits into six 7-bit values, most significant first: i0 = 0 reads bits 35
      // to 41 and i0 = 5 reads bits 0 to 6.
      int[] bytes = new int[6];
      for (int i0 = 0; i0 < 6; i0++)
      {
         // Subtraction wraps modulo 128, so a 7-bit value of 3 with an offset of 10 gives 3 - 10 +
         // 128 = 121; results always stay within 0 to 127.
         int b = (int) (key >>> 7 * (5 - i0) & 127) - shift;
         if (b < 0)
            b += 128;
         bytes[i0] = b;
      }

      char[] chars = ((String) o).toCharArray();
      for (int i0 = 0; i0 < chars.length; i0++)
      {
         // The six key values repeat cyclically across the string, so character 7 uses the same
         // value as character 1.
         int c = bytes[i0 % bytes.length];
         // A zero value ends decoding, leaving every later character unchanged.
         if (c == 0)
            break;
         chars[i0] ^= c;
      }

      // Only the decoded text is stored; the slot in resolvedEntries keeps its string until a
      // resolve method replaces it.
      resolvedNames[i] = new String(chars);
      return i;
   }

   // class resolution

   private static final Class resolveClass(long key)
   {
      // Decodes the slot first, so resolvedNames holds the class name whenever the entry is still
      // a string.
      int slot = resolveSlot(key);
      final Object o = resolvedEntries[slot];
      Class resolved;
      try
      {
         if (o instanceof String)
         {
            resolved = Class.forName(resolvedNames[slot]);
            resolvedEntries[slot] = resolved;
            return resolved;
         }
      }
      catch (final Exception e)
      {
         // Only the exception's text is kept in the new RuntimeException, not the exception object
         // as its cause.
         throw new RuntimeException(e.toString());
      }
      // A slot that already holds a Class is returned as is; a slot holding a Method or Field here
      // fails with a ClassCastException.
      resolved = (Class) o;
      return resolved;
   }

   private static final Method findDeclaredMethod(Class clazz, String name, Class ret, int nbParams, Class[] params)
   {
      // Only methods declared directly on the class are checked, whatever their access level.
      Method[] methods = clazz.getDeclaredMethods();
      candidates:
      for (Method method: methods)
      {
         if (method.getName().equals(name) == false) continue;
         // Return and parameter types are compared by identity, so a subtype or boxed type never
         // counts as a match.
         if (method.getReturnType() != ret) continue;
         Class[] pa = method.getParameterTypes();
         if (pa.length != nbParams) continue;
         for (int i0 = 0; i0 < nbParams; i0++)
         {
            // A single differing parameter skips to the next candidate through the labelled loop.
            if (pa[i0] != params[i0]) continue candidates;
         }
         return method;
      }
      return null;
   }

   private static final Method findMethod(Class clazz, String name, Class ret, int nbParams, Class[] params)
   {
      // Searches the class first, then each interface depth-first in declaration order, returning
      // the first match.
      Method result = findDeclaredMethod(clazz, name, ret, nbParams, params);
      if (result != null) return result;
      // search for methods in interfaces
      Class[] ina = clazz.getInterfaces();
      if (ina != null)
         for (int i0 = 0; i0 < ina.length; i0++)
         {
            result = findMethod(ina[i0], name, ret, nbParams, params);
            if (result != null) return result;
         }
      return null;
   }

   private static final Method resolveMethod(long key)
   {
      int slot = resolveSlot(key);
      final Object o = resolvedEntries[slot];
      if (o instanceof String)
      {
         // parse the method string
         String s = resolvedNames[slot];
         // Tokens are separated by char code 8: a base-36 key for the owner class, the method
         // name, then one base-36 type key per parameter and one for the return type, each
         // followed by a separator.
         int pos0 = s.indexOf(8);
         Class clazz = resolveClass(Long.parseLong(s.substring(0, pos0), 36));
         int pos1 = pos0 + 1;
         pos0 = s.indexOf(8, pos1);
         String name = s.substring(pos1, pos0);
         pos1 = pos0;
         int nbParams = -1;
         // Counts the separators after the name, which equals the number of type tokens; with one
         // parameter the tail reads param, separator, return, separator, so nbParams becomes 2.
         do
         {
            nbParams++;
            pos1++;
         } while ((pos1 = s.indexOf(8, pos1)) > -1);
         // One fewer than the token count, because the last token is the return type.
         Class[] params = new Class[nbParams - 1];
         Class ret = null;
         pos1 = pos0 + 1;
         for (int i0 = 0; i0 < nbParams; i0++)
         {
            pos0 = s.indexOf(8, pos1);
            // Each token is resolved in turn; after the loop ret holds the last one, the return
            // type.
            ret = resolveClass(Long.parseLong(s.substring(pos1, pos0), 36));
            if (i0 < nbParams - 1)
               params[i0] = ret;
            pos1 = pos0 + 1;
         }
         // First pass walks the superclass chain through declared methods only, stopping after the
         // class named java.lang.Object has been checked.
         Class search = clazz;
         do
         {
            Method method = findDeclaredMethod(search, name, ret, nbParams - 1, params);
            if (method != null)
            {
               resolvedEntries[slot] = method;
               return method;
            }
            if (search.getName().equals("java.lang.Object")) break;
            search = search.getSuperclass();
            if (search == null)
            {
               // When there is no superclass, the search continues from the class resolved from
               // this fixed key.
               search = resolveClass(254809132903939L);
            }
         } while (true);
         // Second pass walks the same chain again, this time searching each class's interfaces
         // recursively.
         search = clazz;
         do
         {
            Class[] ina = search.getInterfaces();
            if (ina != null)
               for (int i0 = 0; i0 < ina.length; i0++)
               {
                  Method method = findMethod(ina[i0], name, ret, nbParams - 1, params);
                  if (method != null)
                  {
                     resolvedEntries[slot] = method;
                     return method;
                  }
               }
            if (search.getName().equals("java.lang.Object")) break;
            search = search.getSuperclass();
            if (search == null) search = resolveClass(254809132903939L);
         } while (true);
         // Reached only when neither pass matched; the message lists owner, return type, name and
         // parameter types.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException")
            .append(" in ")
            .append(clazz.getName())
            .append(' ')
            .append(ret.getName())
            .append(' ')
            .append(name)
            .append('(');
         int i0 = 0;
         while (i0 < nbParams - 1)
         {
            sb.append(params[i0].getName());
            i0++;
            if (i0 < nbParams - 1) sb.append(", ");
         }
         sb.append(')');
         throw new RuntimeException(sb.toString());
      }
      else
         return (Method) o;
   }

   private static final Field findDeclaredField(Class clazz, String name, Class ft)
   {
      Field[] fields = clazz.getDeclaredFields();
      for (Field field: fields)
      {
         if (field.getName().equals(name) == false) continue;
         if (field.getType() != ft) continue;
         return field;
      }
      return null;
   }

   private static final Field findField(Class clazz, String name, Class ft)
   {
      Field result = findDeclaredField(clazz, name, ft);
      if (result != null) return result;
      // search for fields in interfaces
      Class[] ina = clazz.getInterfaces();
      if (ina != null)
         for (int i0 = 0; i0 < ina.length; i0++)
         {
            result = findField(ina[i0], name, ft);
            if (result != null) return result;
         }
      return null;
   }

   private static final Field resolveField(long key)
   {
      int slot = resolveSlot(key);
      final Object o = resolvedEntries[slot];
      if (o instanceof String)
      {
         // parse the field string
         String s = resolvedNames[slot];
         // Same separator format as methods, but only three tokens: owner class key, field name,
         // and a field type key that runs to the end of the string.
         int pos0 = s.indexOf(8);
         Class clazz = resolveClass(Long.parseLong(s.substring(0, pos0), 36));
         int pos1 = pos0 + 1;
         pos0 = s.indexOf(8, pos1);
         String name = s.substring(pos1, pos0);
         pos1 = pos0 + 1;
         Class ft = resolveClass(Long.parseLong(s.substring(pos1), 36));
         Class search = clazz;
         // Each class is checked directly, then through its interfaces, before moving to its
         // superclass.
         do
         {
            Field field = findDeclaredField(search, name, ft);
            if (field != null)
            {
               resolvedEntries[slot] = field;
               return field;
            }
            // search for fields in interfaces
            Class[] ina = search.getInterfaces();
            if (ina != null)
               for (int i0 = 0; i0 < ina.length; i0++)
               {
                  field = findField(ina[i0], name, ft);
                  if (field != null)
                  {
                     resolvedEntries[slot] = field;
                     return field;
                  }
               }
            // search for fields in the superclass
            if (search.getName().equals("java.lang.Object"))
            {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException")
                  .append(" in ")
                  .append(clazz.getName())
                  .append(' ')
                  .append(ft.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(sb.toString());
            }
            else
            {
               search = search.getSuperclass();
               if (search == null) search = resolveClass(254809132903939L);
               continue;
            }
         } while (true);
      }
      else
         return (Field) o;
   }

   public ByteBuffer bufferFor(Object target)
   {
      // Reads the field through lookupBuffer on the given object.
      return (ByteBuffer) lookupBuffer.get(target);
   }

   /**
    * Package-level static route to the instance's currentBuffer.
    */
   static ByteBuffer bufferOf(MouseBridge accessor)
   {
      return accessor.currentBuffer();
   }

   public static void setHandlers(Holder[] handlers)
   {
      MouseBridge.handlers = handlers;
   }

   public static Holder[] getHandlers()
   {
      return handlers;
   }

   // invocation dispatcher

   private static Object invokeResolved(Lookup lookup, MutableCallSite callSite, String name,
                                        MethodType type, Object[] args)
   {

      try
      {
         // The last argument is always the Long id that selects the member to link, and the caller
         // appends it.
         long id = ((Long) args[args.length - 1]).longValue();

         // Resolving decodes and caches the member, so the id's slot only pays this cost on the
         // first call.
         MethodHandle handle = resolveHandle(lookup, callSite, name, type, id);

         // Relinks the call site so later calls go straight to the member handle and skip this
         // dispatcher.
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));

         // The resolved handle already accepts the trailing id and ignores it, so spreading all of
         // args, id included, matches its arity.
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      }
      catch (Throwable throwable)
      {
         // Rethrows the original throwable unchanged, including checked exceptions, without
         // wrapping.
         throw rethrow(throwable);
      }
   }

   private static CallSite bootstrap(Lookup lookup, String name, MethodType type)
   {
      MutableCallSite callSite = new MutableCallSite(type);
      try
      {
         // Collects every call-site argument into an Object[] and binds the first four parameters
         // of invokeResolved, so the first call on the site lands there.
         MethodHandle handle = MethodHandles.insertArguments(invokeHandle()
            .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
         // explicitCastArguments adapts the generic Object-based handle to the site's exact type,
         // which setTarget requires.
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return callSite;
      }
      catch (Exception e)
      {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String name,
                                             MethodType type, long id)
   {
      // The first character of the call-site name selects the kind of member: codes 202, 236, 72
      // and 246 pick a field getter, setter, static getter and static setter.
      char m = name.charAt(0);

      Field field = null;
      Method method = null;
      try
      {

         MethodHandle mh = null;

         if (m == 202 || m == 236 || m == 72 || m == 246)
         {
            field = resolveField(id);

            Class<?> clazz = field.getDeclaringClass();
            String mname = field.getName();
            Class<?> ft = field.getType();

            if (m == 202) mh = lookup.findGetter(clazz, mname, ft);
            else if (m == 236) mh = lookup.findSetter(clazz, mname, ft);
            else
            if (m == 72) mh = lookup.findStaticGetter(clazz, mname, ft);
            else
               mh = lookup.findStaticSetter(clazz, mname, ft);
         }
         else
         {
            method = resolveMethod(id);
            MethodType mt = null;

            Class<?> clazz = method.getDeclaringClass();
            String mname = method.getName();
            mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

            // Code 223 links a virtual method, 165 a static method, and any other code a special
            // invocation that uses the lookup class as caller.
            if (m == 223) mh = lookup.findVirtual(clazz, mname, mt);
            else if (m == 165) mh = lookup.findStatic(clazz, mname, mt);
            else
               mh = lookup.findSpecial(clazz, mname, mt, lookup.lookupClass());
         }

         // Adds an ignored long parameter at the end so the handle matches a call-site type that
         // ends with the id.
         return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
      }
      catch (Exception e)
      {
         StringBuilder sb = new StringBuilder();
         // The message names the exception class, the field or method being linked (or null if it
         // was not reached), and the original text.
         sb.append(e.getClass().getName())
            .append(" : ")
            .append(
            field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
   {
      // The cast to a type variable is unchecked at run time, so any throwable leaves here
      // undeclared; the RuntimeException return type only lets callers write throw.
      throw (T) throwable;
   }

   /**
    * Holds either a value or a LinkageError for one lazily initialized entry.
    */
   private static final class LinkageCell
   {

      /**
       * Four cells: 0 is decryptFirst's call site, 1 the bootstrap handle, 2 decryptSecond's call
       * site and 3 the invokeResolved handle.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(
         4);

      final Object value;

      final LinkageError error;

      LinkageCell(Object value, LinkageError error)
      {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int bootstrapIndex, Object value, LinkageError error)
      {
         // Only the first writer wins; a racing thread's cell is dropped and every caller gets the
         // stored one, so all threads see the same value or error.
         cells.compareAndSet(bootstrapIndex, null, new LinkageCell(value, error));
         return cells.get(bootstrapIndex);
      }

      Object get()
      {
         // A stored failure is thrown again on every access instead of retrying the link.
         if (error != null) throw error;
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments)
      {
         try
         {
            // Passes the lookup, name and type on to the bootstrap method.
            Object callSite = bootstrap.invokeWithArguments(arguments);
            if ((callSite instanceof CallSite) == false) throw new ClassCastException();
            // The site's target must match the requested type exactly, because callers use
            // invokeExact on it.
            if (((CallSite) callSite).getTarget().type().equals(arguments[2]) == false) throw new WrongMethodTypeException();
            return callSite;
         }
         catch (Error e)
         {
            // Errors pass through unchanged; anything else is wrapped as BootstrapMethodError.
            throw e;
         }
         catch (Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments)
      {
         try
         {
            // Requires at least two parameters with Lookup first, then passes the bootstrap result
            // through an identity handle of the class in arguments[2], which casts it to that
            // type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
               .parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) arguments[2])
               .invoke(bootstrap.invokeWithArguments(arguments));
         }
         catch (Error e)
         {
            throw e;
         }
         catch (Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception)
      {
         // A LinkageError already carried as the cause is returned as is.
         if (exception.getCause() instanceof LinkageError) return (LinkageError) exception
            .getCause();
         // Maps the reflective exception to the matching LinkageError subtype, defaulting to
         // IncompatibleClassChangeError, and keeps the original cause.
         LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
         if (exception instanceof IllegalAccessException) error =
            new IllegalAccessError(exception.getMessage());
         if (exception instanceof NoSuchMethodException) error =
            new NoSuchMethodError(exception.getMessage());
         if (exception instanceof NoSuchFieldException) error =
            new NoSuchFieldError(exception.getMessage());
         error.initCause(exception.getCause() == null ? exception : exception.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
      {
         throw (T) throwable;
      }

   }

   private static final String decryptFirst(int index, long hash)
   {
      // Links the call site on first use and caches it, or caches the failure so later calls throw
      // it again.
      LinkageCell cell = LinkageCell.cells.get(0);
      if (cell == null) try
      {
         cell = LinkageCell.keep(0, LinkageCell
            .site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      }
      catch (LinkageError error)
      {
         cell = LinkageCell.keep(0, null, error);
      }
      try
      {
         // invokeExact needs the exact int, long to String signature, which the String cast and
         // argument types supply.
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
      }
      catch (Throwable throwable)
      {
         throw LinkageCell.pass(throwable);
      }
   }

   private static final MethodHandle bootstrapHandle()
   {
      // Looks up, once, a static method of this class with the bootstrap signature, caching a
      // mapped LinkageError if the lookup fails.
      LinkageCell cell = LinkageCell.cells.get(1);
      if (cell == null) try
      {
         cell = LinkageCell.keep(1, MethodHandles.lookup()
            .findStatic(MouseBridge.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
         cell = LinkageCell.keep(1, null, LinkageCell.failure(exception));
      }
      catch (LinkageError error)
      {
         cell = LinkageCell.keep(1, null, error);
      }
      return (MethodHandle) cell.get();
   }

   private static final MethodType bootstrapType()
   {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
      // Matches the bootstrap signature: lookup, name and type in, call site out.
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static final MethodType decryptType()
   {
      Class<?>[] parameters = { int.class, long.class };
      // Signature of both decrypt call sites: an int and a long in, a String out.
      return MethodType.methodType(String.class, parameters);
   }

   private static final String decryptSecond(int index, long hash)
   {
      // Same pattern as decryptFirst, but with its own cell and so its own call site.
      LinkageCell cell = LinkageCell.cells.get(2);
      if (cell == null) try
      {
         cell = LinkageCell.keep(2, LinkageCell
            .site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      }
      catch (LinkageError error)
      {
         cell = LinkageCell.keep(2, null, error);
      }
      try
      {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
      }
      catch (Throwable throwable)
      {
         throw LinkageCell.pass(throwable);
      }
   }

   private static final MethodHandle invokeHandle()
   {
      // Looks up, once, the static method with invokeResolved's signature; bootstrap collects call
      // arguments into it.
      LinkageCell cell = LinkageCell.cells.get(3);
      if (cell == null) try
      {
         cell = LinkageCell.keep(3, MethodHandles.lookup()
            .findStatic(MouseBridge.class, "", invokeType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
         cell = LinkageCell.keep(3, null, LinkageCell.failure(exception));
      }
      catch (LinkageError error)
      {
         cell = LinkageCell.keep(3, null, error);
      }
      return (MethodHandle) cell.get();
   }

   private static final MethodType invokeType()
   {
      // Must stay in step with invokeResolved's parameter list, or the lookup above fails.
      Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
            MethodType.class, Object[].class };
      return MethodType.methodType(Object.class, parameters);
   }

}
