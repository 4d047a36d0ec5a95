/*
 * Keeps an ordered, duplicate-free list of modules, sets each one's registered flag as it joins or
 * leaves, seeds the list with four defaults from ClientCore's module manager, and saves or
 * restores it as a JSON array of module names. The rest of the class links members at run time: a
 * long key selects a slot in two five-entry tables, decodeMemberIndex turns the slot's text into a
 * descriptor, and resolveClass, resolveField and resolveMethod turn descriptors into reflective
 * objects cached in that slot. bootstrap builds call sites whose first call resolves a method
 * handle and retargets the site, and LinkageCell caches each linked site or handle, or its linking
 * error.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ListenerRegistry {
   /**
    * Live list in insertion order; register keeps it free of duplicates, and getItems hands out
    * this same list rather than a copy.
    */
   private List<Module> items = new ArrayList<Module>();
   /**
    * Per slot, a String marks a slot not yet resolved, and a Class, Field or Method is the cached
    * result that replaces it after the first lookup.
    */
   private static final Object[] resolvedMembers = new Object[5];
   /**
    * Per slot, the decoded descriptor text; it stays null until decodeMemberIndex has run for that
    * slot.
    */
   private static final String[] memberNames = new String[5];

   static {
     // The tables must be filled before any key lookup, and the static initializer guarantees this
     // order.
     initTables();
   }

   /**
    * Requires ClientCore.instance to be set already; the four defaults are registered in this
    * order, and register skips any module that is already listed.
    */
   public ListenerRegistry() {
      ModuleManager modules = ClientCore.instance.getModules();
      this.register(modules.getModule(FirstDefaultModule.class));
      this.register(modules.getModule(SecondDefaultModule.class));
      this.register(modules.getModule(ThirdDefaultModule.class));
      this.register(modules.getModule(FourthDefaultModule.class));
   }

   /**
    * Parses a descriptor of owner key, '\b', field name, '\b', type key, with both keys in base 36
    * (for example "a1" parses to 10*36+1 = 361). It then checks the owner's declared fields, then
    * its interfaces recursively, then moves up the superclass chain, caching the first match. If
    * nothing matches once java.lang.Object has been searched, it throws a RuntimeException that
    * names the owner, the type and the field.
    */
   private static Field resolveField(long key) {
      int index = decodeMemberIndex(key);
      Object cached = resolvedMembers[index];
      if(cached instanceof String) {
         String descriptor = memberNames[index];
         int end = descriptor.indexOf('\b');
         // The type text runs to the end of the descriptor with no trailing separator, unlike in
         // resolveMethod.
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf('\b', start);
         String name = descriptor.substring(start, end);
         start = end + 1;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(start), 36));
         Class current = owner;
         while(true) {
            Field found = findDeclaredField(current, name, fieldType);
            if(found != null) {
               resolvedMembers[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                  if(inherited != null) {
                     resolvedMembers[index] = inherited;
                     return inherited;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // When there is no superclass, as for an interface, the walk goes on from the class
            // behind this fixed key so that it can still reach the java.lang.Object check.
            if(current == null) {
               current = resolveClass(211152912483955L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Slot 1 is stored as already resolved, and because its name text is already set,
    * decodeMemberIndex returns at once for it. Slots 0, 2, 3 and 4 hold String markers, so they
    * count as unresolved.
    */
   private static void initTables() {
      ListenerRegistry.resolvedMembers[3] = "";
      ListenerRegistry.resolvedMembers[1] = int.class;
      ListenerRegistry.memberNames[1] = "java/lang/Integer";
      ListenerRegistry.resolvedMembers[0] = "";
      ListenerRegistry.resolvedMembers[2] = "";
      ListenerRegistry.resolvedMembers[4] = "";
   }

   /**
    * Depth-first search over the interface graph: the type's own declared fields come first, then
    * each superinterface in getInterfaces order. Returns null if nothing matches.
    */
   private static Field findFieldInHierarchy(Class<?> type, String name, Class<?> fieldType) {
      Field found = findDeclaredField(type, name, fieldType);
      if(found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * On first use, loads the class by its decoded name and caches it. A failure is rethrown as a
    * RuntimeException that keeps only the original exception's toString, not the exception itself
    * as a cause.
    */
   private static Class resolveClass(long key) {
      int index = decodeMemberIndex(key);
      Object cached = resolvedMembers[index];
      try {
         if(cached instanceof String) {
            Class loaded = Class.forName(memberNames[index]);
            resolvedMembers[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * Works like findFieldInHierarchy but for methods: the type's declared methods first, then each
    * superinterface depth-first. Returns null if nothing matches.
    */
   private static Method findMethodInHierarchy(Class<?> type, String name, Class<?> returnType, int argCount, Class<?>[] argTypes) {
      int i = 0;
      Method found = findDeclaredMethod(type, name, returnType, argCount, argTypes);
      if(found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if(interfaces != null) {
            for(; i < interfaces.length; ++i) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, argCount, argTypes);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Clears the flag even when the module was not in the list, and removes only its first
    * occurrence.
    */
   public void unregister(Module module) {
      this.items.remove(module);
      module.setRegistered(false);
   }

   /**
    * Writes the names in list order, so modules A then B give an array ["A","B"] stored under the
    * property name that decodeString returns.
    */
   public JsonObject toJson() {
      JsonObject object = new JsonObject();
      JsonArray array = new JsonArray();
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         Module module = (Module)iterator.next();
         array.add(new JsonPrimitive(module.getName()));
      }

      object.add(decodeString(2815, 290032231003796L), array);
      return object;
   }

   public List<Module> getItems() {
      return this.items;
   }

   /**
    * Looks only at methods declared on this exact class. Name, return type, parameter count and
    * each parameter type must all match, with types compared by identity, and the first match in
    * getDeclaredMethods order wins.
    */
   private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int argCount, Class<?>[] argTypes) {
      Method[] methods = type.getDeclaredMethods();

      Method method;
      for(int i = 0; i < methods.length; ++i) {
         method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if(parameterTypes.length == argCount) {
               int j = 0;

               while(true) {
                  if(j >= argCount) {
                     return method;
                  }

                  // A mismatch at any position leaves this candidate and goes on with the outer
                  // loop.
                  if(parameterTypes[j] != argTypes[j]) {
                     break;
                  }

                  ++j;
               }
            }
         }
      }

      method = null;
      return method;
   }

   /**
    * The first char of the call-site name picks the access kind. Codes 219, 101, 111 and 36 give
    * an instance getter, instance setter, static getter or static setter for a field; 114 gives a
    * virtual method, 226 a static one, and any other code a special call with the lookup class as
    * caller.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
     int position = 0;
     char kind = name.charAt(position);
     MethodHandle handle;
     Field field = null;
     Method method = null;
     try {
       if(kind == 219 || kind == 101 || kind == 111 || kind == 36) {
         field = resolveField(key);
         Class declaringClass = field.getDeclaringClass();
         String fieldName = field.getName();
         Class fieldType = field.getType();
         if(kind == 219) {
           handle = lookup.findGetter(declaringClass, fieldName, fieldType);
         } else if(kind == 101) {
           handle = lookup.findSetter(declaringClass, fieldName, fieldType);
         } else if(kind == 111) {
           handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
         } else {
           handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
         }
       } else {
         method = resolveMethod(key);
         Class declaringClass = method.getDeclaringClass();
         String methodName = method.getName();
         MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
         if(kind == 114) {
           handle = lookup.findVirtual(declaringClass, methodName, methodType);
         } else if(kind == 226) {
           handle = lookup.findStatic(declaringClass, methodName, methodType);
         } else {
           handle = lookup.findSpecial(declaringClass, methodName, methodType, lookup.lookupClass());
         }
       }

       // Call sites pass the key as a trailing long that the member does not take, so it is
       // dropped. For example, a getter typed (Owner)T on a site typed (Owner,long)T gets the long
       // inserted at position 2-1 = 1.
       return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
     } catch (Exception e) {
       StringBuilder message = new StringBuilder();
       // The message names the exception class, whichever member had been resolved, and the
       // exception text, so a failed lookup can be traced to its descriptor.
       message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
       throw new RuntimeException(message.toString());
     }
   }

   /**
    * Runs only on a site's first call. The last argument must be the boxed long key.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(lookup, callSite, name, type, ((Long)args[args.length - 1]).longValue());
         // After the retarget, later calls go straight to the member handle and skip this
         // resolution step.
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The first call is still served here, with its arguments spread from the collected
         // array.
         Object result = handle.asSpreader(Object[].class, args.length).invoke(args);
         return result;
      } catch (Throwable thrown) {
         // Lets checked throwables from the member escape unchanged, without being wrapped.
         throw rethrow(thrown);
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite callSite = new MutableCallSite(type);

      try {
         // The site's first target is invokeHandle with lookup, site, name and type bound in
         // front. It gathers all call arguments into one Object[], so any call type can reach
         // bootstrapInvoke.
         MethodHandle target = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, callSite, name, type});
         callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
      } catch (Exception e) {
         throw new RuntimeException((String) "" + " : " + name + " : " + type.toString(), e);
      }

      return callSite;
   }

   /** Decodes the descriptor stored for the key on first use and returns its table index. */
   private static int decodeMemberIndex(final long key) {
     // The top 18 bits select the slot, so they must be below 5, the table length.
     int index = (int) (key >>> 46L);
     if(ListenerRegistry.memberNames[index] != null) {
       return index;
     } else {
       // A slot that already holds a resolved object needs no decoding.
       Object cached = ListenerRegistry.resolvedMembers[index];
       if(!(cached instanceof String)) {
         return index;
       } else {
         byte shift = 0;
         // Bits 42 to 47 pick one of 64 shift amounts from this table.
         switch((int) (key >>> 42L & 63L)) {
           case 0:
             shift = 0;
             break;
           case 1:
             shift = 62;
             break;
           case 2:
             shift = 18;
             break;
           case 3:
             shift = 24;
             break;
           case 4:
             shift = 50;
             break;
           case 5:
             shift = 8;
             break;
           case 6:
             shift = 53;
             break;
           case 7:
             shift = 57;
             break;
           case 8:
             shift = 9;
             break;
           case 9:
             shift = 48;
             break;
           case 10:
             shift = 17;
             break;
           case 11:
             shift = 22;
             break;
           case 12:
             shift = 25;
             break;
           case 13:
             shift = 19;
             break;
           case 14:
             shift = 43;
             break;
           case 15:
             shift = 34;
             break;
           case 16:
             shift = 54;
             break;
           case 17:
             shift = 7;
             break;
           case 18:
             shift = 1;
             break;
           case 19:
             shift = 15;
             break;
           case 20:
             shift = 49;
             break;
           case 21:
             shift = 60;
             break;
           case 22:
             shift = 4;
             break;
           case 23:
             shift = 59;
             break;
           case 24:
             shift = 36;
             break;
           case 25:
             shift = 12;
             break;
           case 26:
             shift = 11;
             break;
           case 27:
             shift = 10;
             break;
           case 28:
             shift = 30;
             break;
           case 29:
             shift = 38;
             break;
           case 30:
             shift = 14;
             break;
           case 31:
             shift = 55;
             break;
           case 32:
             shift = 51;
             break;
           case 33:
             shift = 45;
             break;
           case 34:
             shift = 23;
             break;
           case 35:
             shift = 20;
             break;
           case 36:
             shift = 5;
             break;
           case 37:
             shift = 42;
             break;
           case 38:
             shift = 63;
             break;
           case 39:
             shift = 29;
             break;
           case 40:
             shift = 21;
             break;
           case 41:
             shift = 39;
             break;
           case 42:
             shift = 52;
             break;
           case 43:
             shift = 26;
             break;
           case 44:
             shift = 28;
             break;
           case 45:
             shift = 56;
             break;
           case 46:
             shift = 58;
             break;
           case 47:
             shift = 35;
             break;
           case 48:
             shift = 37;
             break;
           case 49:
             shift = 2;
             break;
           case 50:
             shift = 13;
             break;
           case 51:
             shift = 33;
             break;
           case 52:
             shift = 6;
             break;
           case 53:
             shift = 41;
             break;
           case 54:
             shift = 31;
             break;
           case 55:
             shift = 40;
             break;
           case 56:
             shift = 46;
             break;
           case 57:
             shift = 44;
             break;
           case 58:
             shift = 32;
             break;
           case 59:
             shift = 16;
             break;
           case 60:
             shift = 47;
             break;
           case 61:
             shift = 3;
             break;
           case 62:
             shift = 27;
             break;
           case 63:
             shift = 61;
         }

         int[] keyParts = new int[6];

         // The low 42 bits split into six 7-bit parts, taking part 0 from bits 35 to 41 down to
         // part 5 from bits 0 to 6. Each has the shift subtracted modulo 128; for example, a part
         // of 5 with a shift of 8 gives -3 + 128 = 125.
         for(int part = 0; part < 6; ++part) {
           int value = (int) (key >>> 7 * (5 - part) & 127L) - shift;
           if(value < 0) {
             value += 128;
           }

           keyParts[part] = value;
         }

         char[] chars = ((String) cached).toCharArray();

         // Chars are XORed with the parts in turn, cycling every six chars. A zero part stops
         // decoding and leaves the remaining chars as they are.
         for(int i = 0; i < chars.length; ++i) {
           int mask = keyParts[i % keyParts.length];
           if(mask == 0) {
             break;
           }

           chars[i] = (char) (chars[i] ^ mask);
         }

         // Caching the text means the next call for this slot returns at the first check.
         ListenerRegistry.memberNames[index] = new String(chars);
         return index;
       }
     }
   }

   /**
    * Does nothing unless the property named by decodeString1 exists. Otherwise it unflags and
    * empties the current list, then registers each name from the array named by decodeString2 in
    * order, so repeated names keep only their first position.
    */
   public void fromJson(JsonObject object) {
      if(object.has(decodeString1(2816, 290032231003796L))) {
         for(Module module : this.items) {
            module.setRegistered(false);
         }
         this.items.clear();
         // If that property is not a JSON array, Gson throws here, after the old list has already
         // been cleared.
         Iterator iterator = object.get(decodeString2(2817, 290032231003796L)).getAsJsonArray().iterator();

         while(iterator.hasNext()) {
            JsonElement element = (JsonElement)iterator.next();
            this.register(ClientCore.instance.getModules().findModuleByName(element.getAsString()));
         }
      }

   }

   /**
    * Checks only fields declared on this exact class, with the name and the type both matching
    * exactly.
    */
   private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
      Field[] fields = type.getDeclaredFields();

      Field field;
      for(int i = 0; i < fields.length; ++i) {
         field = fields[i];
         if(field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      field = null;
      return field;
   }

   /**
    * Membership uses the list's contains, and the flag is set only when the module is actually
    * added.
    */
   public void register(Module module) {
      if(!this.items.contains(module)) {
         this.items.add(module);
         module.setRegistered(true);
      }
   }

   /**
    * Parses owner key, '\b', name, then type keys each followed by '\b'. For example,
    * "…\bm\bA\bB\bR\b" gives three types: arguments A and B, and return type R. It checks the
    * declared methods of the whole superclass chain before any interface, caches the first match,
    * and otherwise throws a RuntimeException that spells out the whole signature.
    */
   private static Method resolveMethod(long key) {
      int index = decodeMemberIndex(key);
      Object cached = resolvedMembers[index];
      if(!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String descriptor = memberNames[index];
         int end = descriptor.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf('\b', start);
         String name = descriptor.substring(start, end);
         // the type entries after the name are the argument types followed by the return type
         int typeCount = -1;
         int cursor = end;

         do {
            ++typeCount;
            // Each loop counts one more '\b'-terminated type after the name, so typeCount equals
            // the number of type entries.
            ++cursor;
         } while((cursor = descriptor.indexOf('\b', cursor)) > -1);

         Class[] argTypes = new Class[typeCount - 1];
         Class returnType = null;
         int typeStart = end + 1;

         for(int i = 0; i < typeCount; ++i) {
            int typeEnd = descriptor.indexOf('\b', typeStart);
            // Every parsed type passes through returnType, so after the loop it holds the last
            // entry, the return type.
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if(i < argTypes.length) {
               argTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         Method found;
         while(true) {
            found = findDeclaredMethod(current, name, returnType, argTypes.length, argTypes);
            if(found != null) {
               resolvedMembers[index] = found;
               return found;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(211152912483955L);
            }
         }

         // The second pass repeats the chain walk, this time searching each class's interfaces.
         Class searched = owner;

         StringBuffer message;
         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  found = findMethodInHierarchy(interfaces[i], name, returnType, argTypes.length, argTypes);
                  if(found != null) {
                     resolvedMembers[index] = found;
                     return found;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(211152912483955L);
            }
         }

         message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while(true) {
            if(i >= argTypes.length) {
               message.append(')');
               throw new RuntimeException(message.toString());
            }

            message.append(argTypes[i].getName());
            if(++i < argTypes.length) {
               message.append(", ");
            }
         }
       }
   }

   /**
    * Throws any Throwable without declaring it, by an unchecked generic cast. It never returns
    * normally; the return type lets callers write "throw rethrow(...)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Links slot 0 on first use through the bootstrap handle with call type (int,long)String, then
    * invokes the site with exactly these types. A linking error is cached, so every later call
    * rethrows that same error.
    */
   private static String decodeString(final int tag, final long key) {
     LinkageCell linked = LinkageCell.cells.get(0);
     if(linked == null) {
       try {
         linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), new Object[]{
             MethodHandles.lookup(), "", decodeType()}), null);
       } catch (LinkageError error) {
         linked = LinkageCell.keep(0, null, error);
       }
     }

     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(tag, key);
     } catch (Throwable thrown) {
       throw LinkageCell.pass(thrown);
     }
   }

   /**
    * Finds a static method of this class with type (Lookup,String,MethodType)CallSite and caches
    * it in slot 1. A reflective failure becomes a LinkageError through failure and is cached in
    * its place.
    */
   private static MethodHandle bootstrapHandle() {
     LinkageCell linked = LinkageCell.cells.get(1);
     if(linked == null) {
       try {
         linked = LinkageCell.keep(1, MethodHandles.lookup().
            findStatic(ListenerRegistry.class, "", bootstrapType()), null);
       } catch (ReflectiveOperationException error) {
         linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
       } catch (LinkageError error) {
         linked = LinkageCell.keep(1, null, error);
       }
     }

     return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
     Class lookupType = MethodHandles.Lookup.class;
     Class nameType = String.class;
     Class callType = MethodType.class;
     Class resultType = CallSite.class;
     return MethodType.methodType(resultType, new Class[]{lookupType, nameType, callType});
   }

   private static MethodType decodeType() {
     Class keyType = Long.TYPE;
     Class resultType = String.class;
     Class tagType = int.class;
     return MethodType.methodType(resultType, new Class[]{tagType, keyType});
   }

   /**
    * Same as bootstrapHandle but for slot 2. Its type,
    * (Lookup,MutableCallSite,String,MethodType,Object[])Object, matches bootstrapInvoke's
    * parameter list.
    */
   private static MethodHandle invokeHandle() {
     LinkageCell linked = LinkageCell.cells.get(2);
     if(linked == null) {
       try {
         linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ListenerRegistry.class, "", invokeType()), null);
       } catch (ReflectiveOperationException error) {
         linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
       } catch (LinkageError error) {
         linked = LinkageCell.keep(2, null, error);
       }
     }

     return (MethodHandle) linked.get();
   }

   private static MethodType invokeType() {
     Class lookupType = MethodHandles.Lookup.class;
     Class siteType = MutableCallSite.class;
     Class nameType = String.class;
     Class callType = MethodType.class;
     Class argsType = Object[].class;
     Class resultType = Object.class;
     return MethodType.methodType(resultType, new Class[]{lookupType, siteType, nameType, callType, argsType});
   }

   /**
    * Same linking and call as decodeString, but it keeps its own call site in slot 3.
    */
   private static String decodeString1(final int tag, final long key) {
     LinkageCell linked = LinkageCell.cells.get(3);
     if(linked == null) {
       try {
         linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decodeType()}), null);
       } catch (LinkageError error) {
         linked = LinkageCell.keep(3, null, error);
       }
     }

     try {
       return (String) ((CallSite)linked.get()).getTarget().invokeExact(tag, key);
     } catch (Throwable thrown) {
       throw LinkageCell.pass(thrown);
     }
   }

   /**
    * Same linking and call as decodeString, but it keeps its own call site in slot 4.
    */
   private static String decodeString2(final int tag, final long key) {
     LinkageCell linked = LinkageCell.cells.get(4);
     if(linked == null) {
       try {
         linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decodeType()}), null);
       } catch (LinkageError error) {
         linked = LinkageCell.keep(4, null, error);
       }
     }

     try {
       return (String) ((CallSite)linked.get()).getTarget().invokeExact(tag, key);
     } catch (Throwable thrown) {
       throw LinkageCell.pass(thrown);
     }
   }

   /** Caches a linked call site or handle, or the error raised while linking it. */
   private static final class LinkageCell {
     /**
      * One slot each for decodeString (0), bootstrapHandle (1), invokeHandle (2), decodeString1
      * (3) and decodeString2 (4). Once a slot is filled it is never replaced.
      */
     static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(5);
     final Object value;
     final LinkageError error;

     LinkageCell(Object value, LinkageError error) {
       this.value = value;
       this.error = error;
     }

     /**
      * Stores the cell only while the slot is empty and returns whatever the slot then holds, so
      * threads that race to link all use the first result stored.
      */
     static LinkageCell keep(int cell, Object value, LinkageError error) {
       cells.compareAndSet(cell, null, new LinkageCell(value, error));
       return cells.get(cell);
     }

     /**
      * A cached error is thrown again on every access rather than retrying the link.
      */
     Object get() {
       if(this.error != null) {
         throw this.error;
       } else {
         return this.value;
       }
     }

     /**
      * The bootstrap must return a CallSite whose target type equals arguments[2]. Because
      * WrongMethodTypeException and ClassCastException are not Errors, the second catch wraps
      * them, like any other non-Error, in a BootstrapMethodError.
      */
     static Object site(MethodHandle bootstrap, Object ... arguments) {
       try {
         Object made = bootstrap.invokeWithArguments(arguments);
         if(made instanceof CallSite) {
           if(((CallSite)made).getTarget().type().equals(arguments[2])) {
             return made;
           }

           throw new WrongMethodTypeException();
         } else {
           throw new ClassCastException();
         }
       } catch (Error error) {
         throw error;
       } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
       }
     }

     /**
      * Rejects a bootstrap with fewer than two parameters or one whose first parameter is not
      * Lookup. The result is passed through an identity handle for the class in arguments[2],
      * which converts it to that type.
      */
     static Object constant(MethodHandle bootstrap, Object ... arguments) {
       try {
         if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
           throw new BootstrapMethodError();
         }

         return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
       } catch (Error error) {
         throw error;
       } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
       }
     }

     /**
      * Maps a reflective failure to the matching linkage error: a LinkageError cause is returned
      * as is, and otherwise NoSuchMethod, NoSuchField and IllegalAccess map to their Error forms,
      * with anything else becoming IncompatibleClassChangeError. The cause is set to the original
      * cause, or to the exception itself when there is none.
      */
     static LinkageError failure(ReflectiveOperationException thrown) {
       return (LinkageError)(thrown.getCause() instanceof LinkageError?(LinkageError)thrown.getCause():(thrown instanceof NoSuchMethodException?(new NoSuchMethodError(thrown.getMessage())).initCause(thrown.getCause() != null?thrown.getCause():thrown):(thrown instanceof NoSuchFieldException?(new NoSuchFieldError(thrown.getMessage())).initCause(thrown.getCause() != null?thrown.getCause():thrown):(thrown instanceof IllegalAccessException?(new IllegalAccessError(thrown.getMessage())).initCause(thrown.getCause() != null?thrown.getCause():thrown):(new IncompatibleClassChangeError(thrown.getMessage())).initCause(thrown.getCause() != null?thrown.getCause():thrown)))));
     }

     /**
      * Same unchecked rethrow as rethrow, kept inside this nested class.
      */
     static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
       throw (T)thrown;
     }
   }
}
