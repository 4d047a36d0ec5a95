/*
 * Builds a collapsible panel row holding a slider, a text list bound to a ListProperty, and a
 * content container, and fetches its title and labels through readString0 to readString3. Each
 * reader links a call site once into a fixed Linkage slot and then invokes it with an id and a
 * seed. The rest of the class turns an encoded long into a cached Class, Field or Method and then
 * into a MethodHandle, using resolvedCache and decodedStrings as two parallel five-slot tables
 * that initTables fills in the static initializer. bootstrapCallSite installs a target that, on
 * first call, goes through bootstrapInvoke, which resolves the member and relinks the site to it.
 */
package app.linkage;

import java.awt.Insets;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ControlPanel extends Row {
   /**
    * Created and sized in every constructor call, but added to the row only when toggleActive is
    * true.
    */
   Slider textField;
   KeyAdapter gridView;
   Container toggleButton;

   /**
    * Each slot holds either a String spec that has not been resolved yet or the resolved Class,
    * Field or Method; decodeKey takes the slot index from bits 46 and up, so encoded keys must
    * keep that index below 5.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded spec text per slot, parallel to resolvedCache; a non-null entry makes decodeKey
    * return at once without decoding again.
    */
   private static final String[] decodedStrings = new String[5];

   static {
      // Runs before any constructor or resolver can read the tables, so every slot is set before
      // its first lookup.
      initTables();
   }

   /**
    * Configures the row's own look first, then creates the children in the order slider, list,
    * container, and lays out only after all three exist.
    */
   public ControlPanel(ListProperty list, int panelWidth, boolean toggleActive)
   {
      super(true);
      // The first call to each readString method links its call site; later calls reuse the linked
      // site from its Linkage slot.
      setTitle(readString0(564, 300991379610108L));
      setCollapsed(false);
      setStyle(Style.PANEL);
      setBorder(new Border(0.0, 1.0, 5000, 1, new Insets(0, 0, 0, 0)));
      setWidth(120.0);
      setVisible(true);

      textField = new Slider(10.0, 1.0, "", readString1(565, 300991379610108L), readString2(566, 300991379610108L));
      // The slider's value comes from panelWidth, while its width follows the panel's fixed width
      // of 120 through getWidth().
      textField.setValue(panelWidth);
      textField.setWidth(getWidth());
      textField.setHeight(8.0);
      if (toggleActive) {
         add(textField);
      }

      // The list gets this panel as its parent and the same toggleActive flag; it is stored in a
      // KeyAdapter-typed field.
      gridView = new TextList(this, 64, toggleActive, list);
      gridView.setPlaceholder(readString3(567, 300991379610108L));
      gridView.setWidth(getWidth());
      gridView.setHeight(12.0);
      gridView.setVisible(true);
      add(gridView);

      toggleButton = new Container(true);
      // The property is bound to the container before the container is added, so it already has
      // its target when the row lays out.
      list.setContainer(toggleButton);
      toggleButton.setStyle(Style.CONTENT);
      toggleButton.setWidth(getWidth());
      toggleButton.setHeight(60.0);
      add(toggleButton);

      // Called last so the layout sees every child that was added above.
      updateLayout(1.0);
   }

   /**
    * The initial target collects all call arguments into an Object[] and passes them, with lookup,
    * site, name and type bound in front, to the handle from invokeBootstrapHandle;
    * explicitCastArguments adapts that handle to the site's own type. Any failure is wrapped with
    * the site name and type in the message.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type)
   {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         String detailName = "";
         throw new RuntimeException(detailName + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * The last collected argument is the encoded member key. The resolved handle becomes the site's
    * new target, so later calls skip this method, and it is also invoked once now with the
    * arguments spread back out. createMemberHandle drops a trailing long, so the key passes
    * through without reaching the member.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite caller, String name, MethodType type, Object[] args)
   {
      try {
         // Unboxes a Long; if the last argument is not a Long, the ClassCastException is rethrown
         // unchanged.
         long callsiteId = (long) args[(args.length - 1)];
         MethodHandle target = createMemberHandle(lookup, caller, name, type, callsiteId);
         caller.setTarget(MethodHandles.explicitCastArguments(target, type));
         return target.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow rethrows the original throwable as it is, checked exceptions included, through
         // an unchecked generic cast.
         throw rethrow(thrown);
      }
   }

   @Override
   public void setWidth(double width)
   {
      super.setWidth(width);
   }

   // Decodes the entry selected by the key's upper bits with a rolling XOR key and caches the result.
   private static int decodeKey(long encoded)
   {
      // Bits 46 and up give the slot index; the six bits below them select the mask.
      int index = (int) (encoded >>> 46);
      if (decodedStrings[index] != null) {
         return index;
      }
      Object resolved = resolvedCache[index];
      // A slot that is no longer a String has already been resolved, so the caller reads the
      // cached object directly.
      if(!(resolved instanceof String)) {
         return index;
      }

      int mask;
      // A fixed table maps the six selector bits to the value subtracted from each key group
      // below.
      switch ((int) ((encoded >>> 42) & 63)) {
         case 0: mask = 37; break;
         case 1: mask = 58; break;
         case 2: mask = 9; break;
         case 3: mask = 54; break;
         case 4: mask = 44; break;
         case 5: mask = 35; break;
         case 6: mask = 3; break;
         case 7: mask = 2; break;
         case 8: mask = 24; break;
         case 9: mask = 55; break;
         case 10: mask = 31; break;
         case 11: mask = 30; break;
         case 12: mask = 4; break;
         case 13: mask = 16; break;
         case 14: mask = 13; break;
         case 15: mask = 5; break;
         case 16: mask = 39; break;
         case 17: mask = 26; break;
         case 18: mask = 1; break;
         case 19: mask = 0; break;
         case 20: mask = 22; break;
         case 21: mask = 57; break;
         case 22: mask = 7; break;
         case 23: mask = 18; break;
         case 24: mask = 41; break;
         case 25: mask = 61; break;
         case 26: mask = 17; break;
         case 27: mask = 63; break;
         case 28: mask = 36; break;
         case 29: mask = 47; break;
         case 30: mask = 38; break;
         case 31: mask = 48; break;
         case 32: mask = 19; break;
         case 33: mask = 12; break;
         case 34: mask = 52; break;
         case 35: mask = 33; break;
         case 36: mask = 51; break;
         case 37: mask = 23; break;
         case 38: mask = 6; break;
         case 39: mask = 56; break;
         case 40: mask = 34; break;
         case 41: mask = 40; break;
         case 42: mask = 32; break;
         case 43: mask = 62; break;
         case 44: mask = 53; break;
         case 45: mask = 14; break;
         case 46: mask = 25; break;
         case 47: mask = 27; break;
         case 48: mask = 42; break;
         case 49: mask = 15; break;
         case 50: mask = 8; break;
         case 51: mask = 20; break;
         case 52: mask = 59; break;
         case 53: mask = 45; break;
         case 54: mask = 29; break;
         case 55: mask = 11; break;
         case 56: mask = 46; break;
         case 57: mask = 10; break;
         case 58: mask = 49; break;
         case 59: mask = 50; break;
         case 60: mask = 28; break;
         case 61: mask = 21; break;
         case 62: mask = 60; break;
         default: mask = 43; break;
      }

      // Splits the low 42 bits into six 7-bit groups, high group first, each reduced by the mask
      // and wrapped into 0..127; for example a group of 10 with a mask of 37 gives 10 - 37 + 128 =
      // 101.
      int[] key = new int[6];
      for (int i = 0; i < 6; i++) {
         int b = (int) ((encoded >>> (7 * (5 - i))) & 127) - mask;
         if (b < 0) {
            b += 128;
         }
         key[i] = b;
      }

      char[] d = ((String) resolved).toCharArray();
      // XORs each char with the key element at i mod 6, so the six-value key repeats along the
      // text.
      for (int i = 0; i < d.length; i++) {
         int k = key[i % key.length];
         // A zero key element stops decoding, and the chars from that point on stay as stored.
         if (k == 0) {
            break;
         }
         d[i] ^= k;
      }
      // Storing the result means later calls for this slot return early at the null check above.
      decodedStrings[index] = new String(d);
      return index;
   }

   @Override
   public void setHeight(double height)
   {
      super.setHeight(height);
   }

   /**
    * Slot 1 is set to an already-resolved Class, so resolveClass returns it without calling
    * Class.forName; the other slots hold String specs that are decoded on first use.
    */
   private static void initTables()
   {

      resolvedCache[0] = "^{+";
      resolvedCache[1] = int.class;

      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";

   }

   // region Resolver infrastructure (fields)
   private static Field findDeclaredField(Class owner, String name, Class fieldType)
   {
      Field[] fields = owner.getDeclaredFields();
      for (Field f : fields) {
         if (f.getName().equals(name) && f.getType() == fieldType) {
            return f;
         }
      }
      return null;
   }

   /**
    * Looks in owner and then depth-first through its interfaces, never through superclasses; the
    * first match wins.
    */
   private static Field findFieldRecursive(Class owner, String name, Class fieldType)
   {
      Field f = findDeclaredField(owner, name, fieldType);
      if (f != null) {
         return f;
      }
      Class[] ifxs = owner.getInterfaces();
      if (ifxs != null) {
         for (int i = 0; i < ifxs.length; i++) {
            f = findFieldRecursive(ifxs[i], name, fieldType);
            if (f != null) {
               return f;
            }
         }
      }
      return null;
   }
   // endregion

   // region Resolver infrastructure (methods)
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes)
   {
      Method[] methods = owner.getDeclaredMethods();
      for (Method m : methods) {
         if (!m.getName().equals(name) || m.getReturnType() != returnType) {
            continue;
         }
         Class[] mt = m.getParameterTypes();
         if (mt.length != paramCount) {
            continue;
         }
         boolean match = true;
         for (int i = 0; i < paramCount; i++) {
            if (mt[i] != paramTypes[i]) {
               match = false;
               break;
            }
         }
         if (match) {
            return m;
         }
      }
      return null;
   }

   /**
    * Same interface-only depth-first search as findFieldRecursive, applied to methods.
    */
   private static Method findMethodRecursive(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes)
   {
      Method m = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (m != null) {
         return m;
      }
      Class[] ifxs = owner.getInterfaces();
      if (ifxs != null) {
         for (int i = 0; i < ifxs.length; i++) {
            m = findMethodRecursive(ifxs[i], name, returnType, paramCount, paramTypes);
            if (m != null) {
               return m;
            }
         }
      }
      return null;
   }
   // endregion

   // region Resolvers
   private static Class resolveClass(long encoded)
   {
      int index = decodeKey(encoded);
      Object resolved = resolvedCache[index];
      if (resolved instanceof String) {
         try {
            Class type = Class.forName(decodedStrings[index]);
            resolvedCache[index] = type;
            return type;
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }
      }
      return (Class) resolved;
   }

   /**
    * The decoded spec is owner key in base 36, '\b', field name, '\b', type key in base 36, and
    * each key is resolved again through resolveClass. For example "1a\bcount\b2b" gives owner key
    * 46, field name "count" and type key 2*36+11 = 83.
    */
   private static Field resolveField(long encoded)
   {
      int index = decodeKey(encoded);
      Object resolved = resolvedCache[index];
      if (resolved instanceof String) {
         String spec = decodedStrings[index];
         // If the spec has no '\b', indexOf returns -1 and substring throws
         // StringIndexOutOfBoundsException.
         int pos = spec.indexOf('\b');
         String className = spec.substring(0, pos);
         Class owner = resolveClass(Long.parseLong(className, 36));
         pos += 1;

         int indexOfDelim = spec.indexOf('\b', pos);
         String fieldName = spec.substring(pos, indexOfDelim);
         pos = indexOfDelim + 1;

         String typeName = spec.substring(pos);
         Class fieldType = resolveClass(Long.parseLong(typeName, 36));

         Field result;

         Class tmpCls = owner;
         // Checks owner and then each superclass, first the class's own fields and then its
         // interfaces, until java.lang.Object has been checked; the first match is cached in place
         // of the spec.
         do {
            result = findDeclaredField(tmpCls, fieldName, fieldType);
            if (result != null) {
               resolvedCache[index] = result;
               return result;
            } else {
               Class[] ifxs = tmpCls.getInterfaces();
               if (ifxs != null) {
                  for (int i = 0; i < ifxs.length; i++) {
                     result = findFieldRecursive(ifxs[i], fieldName, fieldType);
                     if (result != null) {
                        resolvedCache[index] = result;
                        return result;
                     }
                  }
               }
            }
            if (tmpCls.getName().equals("java.lang.Object")) {
               break;
            }

            tmpCls = tmpCls.getSuperclass();
            // getSuperclass returns null for interfaces and primitives, so the walk continues from
            // the class resolved by a fixed key.
            if (tmpCls == null) {
               tmpCls = resolveClass(263205160263400L);
            }

         } while (true);

         // The message names the owner, the field type and the field name.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchFieldException in ");
         sb.append(owner.getName());
         sb.append(' ');
         sb.append(fieldType.getName());
         sb.append(' ');
         sb.append(fieldName);
         throw new RuntimeException(sb.toString());
      }
      return (Field) resolved;
   }

   /**
    * The decoded spec is owner key, '\b', method name, '\b', then one base-36 type key per
    * parameter and a final return-type key, each followed by '\b'.
    */
   private static Method resolveMethod(long encoded)
   {
      int index = decodeKey(encoded);
      Object resolved = resolvedCache[index];
      if (resolved instanceof String) {
         String spec = decodedStrings[index];
         int pos = spec.indexOf('\b');
         String className = spec.substring(0, pos);
         Class owner = resolveClass(Long.parseLong(className, 36));
         pos += 1;

         int indexOfDelim = spec.indexOf('\b', pos);
         String methodName = spec.substring(pos, indexOfDelim);
         pos = indexOfDelim + 1;

         Class returnType = null;
         int elements = -1;
         // Counts the '\b' characters after the name's delimiter. For "k\bm\bp1\bp2\br\b" the loop
         // ends with elements at 3, giving two parameter types and the return type r.
         do {
            elements++;
            indexOfDelim += 1;
         } while ((indexOfDelim = spec.indexOf('\b', indexOfDelim)) > -1);

         // A spec with no type keys leaves elements at 0, and the array size of -1 throws
         // NegativeArraySizeException.
         Class paramTypes[] = new Class[elements - 1];
         Method result;

         // Keys are read in order, so every key before the last fills paramTypes and the last one
         // sets returnType.
         for (int i = 0; i < elements; i++) {
            indexOfDelim = spec.indexOf('\b', pos);
            String typeName;
            typeName = spec.substring(pos, indexOfDelim);
            Class type = resolveClass(Long.parseLong(typeName, 36));
            if (i < paramTypes.length) {
               paramTypes[i] = type;
            } else {
               returnType = type;
            }
            pos = indexOfDelim + 1;
         }

         // The first pass checks only the methods declared on owner and its superclasses, so a
         // class method is preferred over any interface method in the hierarchy.
         Class tmpCls = owner;
         do {
            result = findDeclaredMethod(tmpCls, methodName, returnType, paramTypes.length, paramTypes);
            if (result != null) {
               resolvedCache[index] = result;
               return result;
            }
            if (tmpCls.getName().equals("java.lang.Object")) {
               break;
            }

            tmpCls = tmpCls.getSuperclass();
            if (tmpCls == null) {
               tmpCls = resolveClass(263205160263400L);
            }
         } while (true);

         // The second pass searches the interfaces of owner and of each superclass, depth-first.
         tmpCls = owner;

         do {
            Class[] ifxs;
            if ((ifxs = tmpCls.getInterfaces()) != null) {
               for (int i = 0; i < ifxs.length; i++) {
                  result = findMethodRecursive(ifxs[i], methodName, returnType, paramTypes.length, paramTypes);
                  if (result != null) {
                     resolvedCache[index] = result;
                     return result;
                  }
               }
            }
            if (tmpCls.getName().equals("java.lang.Object")) {
               break;
            }

            tmpCls = tmpCls.getSuperclass();
            if (tmpCls == null) {
               tmpCls = resolveClass(263205160263400L);
            }
         } while (true);

         // The message lists owner, return type, name and parameter types in Java-like form.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ");
         sb.append(owner.getName());
         sb.append(' ');
         sb.append(returnType.getName());
         sb.append(' ');
         sb.append(methodName);
         sb.append('(');
         for (int i = 0; i < paramTypes.length; i++) {
            sb.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) {
               sb.append(", ");
            }
         }
         sb.append(')');
         throw new RuntimeException(sb.toString());

      }
      return (Method) resolved;
   }

   /**
    * Turns the encoded key into a field or method and looks up the matching handle with the
    * caller's lookup. The member's own name replaces the call-site name, and access checks come
    * from that lookup.
    */
   private static MethodHandle createMemberHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long encoded)
   {
      MethodHandle target;
      Field field = null;
      Method method = null;
      Class cls;
      // The first character of the call-site name selects the kind of member handle.
      char mode = name.charAt(0);
      try {
         // Four character codes select field access, and the branch below picks a getter, a
         // setter, a static getter or a static setter. Every other code resolves a method.
         if (mode == 199 || mode == 251 || mode == 181 || mode == 204) {
            field = resolveField(encoded);
            cls = field.getDeclaringClass();
            name = field.getName();
            Class valueType = field.getType();

            if (mode == 199) {
               target = lookup.findGetter(cls, name, valueType);
            } else if (mode == 251) {
               target = lookup.findSetter(cls, name, valueType);
            } else if (mode == 181) {
               target = lookup.findStaticGetter(cls, name, valueType);
            } else {
               target = lookup.findStaticSetter(cls, name, valueType);
            }

         } else {
            method = resolveMethod(encoded);
            cls = method.getDeclaringClass();
            name = method.getName();
            MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

            if (mode == 88) {
               target = lookup.findVirtual(cls, name, mtype);
            } else if (mode == 227) {
               target = lookup.findStatic(cls, name, mtype);
            } else {
               // Codes other than the virtual and static ones use findSpecial with the lookup's
               // own class as the special caller.
               target = lookup.findSpecial(cls, name, mtype, lookup.lookupClass());
            }

         }
         // Appends an ignored long parameter at the end so the handle has the call site's shape,
         // which ends with the encoded key.
         return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         // The message includes the resolved member when there is one, and " null " when nothing
         // was resolved.
         sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }
   // endregion

   // region Bootstrap linkage helpers
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int id, Object value, LinkageError error) {
         // Only the first compareAndSet publishes, so concurrent first calls all get the winner's
         // cell. A stored error is also kept, so the same error is thrown on every later get.
         cells.compareAndSet(id, null, new Linkage(value, error));
         return cells.get(id);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals args[2]. Errors pass through unchanged and other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes its
       * result through an identity handle of type args[2] so the value is cast-checked to that
       * type.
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
       * Maps reflection exceptions to the matching LinkageError subclass; later checks override
       * the IncompatibleClassChangeError default, and a cause that is already a LinkageError is
       * returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
         LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            linkage = new IllegalAccessError(e.getMessage());
         }
         if (e instanceof NoSuchMethodException) {
            linkage = new NoSuchMethodError(e.getMessage());
         }
         if (e instanceof NoSuchFieldException) {
            linkage = new NoSuchFieldError(e.getMessage());
         }
         linkage.initCause(e.getCause() == null ? e : e.getCause());
         return linkage;
      }

      /**
       * Throws t unchanged through an unchecked generic cast; the declared RuntimeException return
       * only lets callers write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   private static String readString0(int id, long seed)
   {
      // Uses slot 0; the call site takes (int, long) and returns String, and invokeExact needs
      // exactly that signature, which the cast and the argument types give.
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(0, Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(0, null, e);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw Linkage.pass(t);
      }
   }
   /**
    * Uses slot 1 and caches the looked-up static bootstrap handle, or the LinkageError from a
    * failed lookup.
    */
   private static MethodHandle siteBootstrapHandle()
   {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle target = lookup.findStatic(ControlPanel.class, "", siteBootstrapType());
            linkage = Linkage.keep(1, target, null);
         } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(1, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linkage = Linkage.keep(1, null, e);
         }
      }
      return (MethodHandle) linkage.get();
   }
   private static MethodType siteBootstrapType()
   {
      return MethodType.methodType(CallSite.class,
         new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
         }
      );
   }
   private static MethodType stringSiteType()
   {
      return MethodType.methodType(String.class,
         new Class<?>[] {
            int.class, long.class
         }
      );
   }
   /**
    * Same as readString0 but uses slot 2, so each reader links its own call site.
    */
   private static String readString1(int id, long seed)
   {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(2, Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(2, null, e);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw Linkage.pass(t);
      }
   }
   /**
    * Same pattern, slot 3.
    */
   private static String readString2(int id, long seed)
   {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(3, Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(3, null, e);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw Linkage.pass(t);
      }
   }
   /**
    * Same pattern, slot 4.
    */
   private static String readString3(int id, long seed)
   {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(4, Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(4, null, e);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw Linkage.pass(t);
      }
   }
   /**
    * Uses slot 5; its type matches the parameter list of bootstrapInvoke.
    */
   private static MethodHandle invokeBootstrapHandle()
   {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle target = lookup.findStatic(ControlPanel.class, "", invokeBootstrapType());
            linkage = Linkage.keep(5, target, null);
         } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(5, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linkage = Linkage.keep(5, null, e);
         }
      }
      return (MethodHandle) linkage.get();
   }
   private static MethodType invokeBootstrapType()
   {
      return MethodType.methodType(Object.class,
         new Class<?>[] {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
         }
      );
   }
   // endregion

}
