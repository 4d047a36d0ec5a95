/*
 * Keeps a lower and upper numeric bound as a setting whose live values are held by its config.
 * Each factory builds a RangeConfig, seeds the config's lower and upper values, stores the pair
 * and links the config back to the new stat. All reads (getMin, getMax, the format methods, roll,
 * toJson) rebuild the pair from the config, and applyValue and loadFromJson write into it.
 * Description prefixes and JSON keys come from private accessors, each of which links a call site
 * once in a shared atomic slot table and then invokes it with an index and a long key.
 * linkCallSite has the dispatch shape the bootstrap forwards to: it resolves a field or method
 * through a lazily decoded symbol table, retargets the site and runs the call.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Bounds are an array of two RangeBound values: index 0 is the lower bound and index 1 the upper
 * bound, as computeValue builds it.
 */
public class RangedStat extends Value<RangeBound[], RangeConfig> {
   public RangedStat(Object holder, String name, RangeConfig config) {
      super(holder, name, config);
   }

   public double getMin() {
      // computeValue builds a fresh pair on every call, so the result always reflects the owner's
      // current lower value rather than the array stored through setValue.
      return this.computeValue()[0].doubleValue();
   }

   public double getMax() {
      return this.computeValue()[1].doubleValue();
   }

   public String formatMin() {
      return this.getOwner().getFormatter().format(this.computeValue()[0]);
   }

   public String formatMax() {
      return this.getOwner().getFormatter().format(this.computeValue()[1]);
   }

   /**
    * Draws a uniform value in [lower, upper) from the per-instance Random. For example, lower 2,
    * upper 6 and nextDouble 0.25 give 2 + 4 * 0.25 = 3. If upper is below lower, the result falls
    * in (upper, lower].
    */
   public double roll() {
      double lower = this.computeValue()[0].doubleValue();
      // computeValue is called again here, so the upper bound is read from the owner separately
      // from the lower bound read on the line above.
      return lower + (this.computeValue()[1].doubleValue() - lower) * this.random.nextDouble();
   }

   /**
    * The step is fixed at 0.1 and the config's key is the stat's name. The description is a
    * decoded prefix followed by descriptionSuffix. The config constructor takes maximum before
    * minimum.
    */
   public static RangedStat createDefault(Object holder, String name, String displayName, String descriptionSuffix, double minimum, double lower, double upper, double maximum) {
      RangeConfig config = new RangeConfig(maximum, minimum, 0.1D, displayName, defaultPrefix(2294, 310327372760912L) + descriptionSuffix, name);
      // Scale 7.0 is applied the same way in every factory. Lower and upper are pushed into the
      // config before the stat exists, because computeValue reads them back from there.
      config.setScale(7.0D);
      config.setUpperValue(upper);
      config.setLowerValue(lower);
      RangedStat stat = new RangedStat(holder, name, config);
      stat.setValue(new RangeBound[]{new RangeBound(lower), new RangeBound(upper)});
      // Links the config to this stat so the two refer to each other. This is done after the
      // initial value has been stored.
      config.setSetting(stat);
      return stat;
   }

   /**
    * Same as createDefault, except that the caller supplies the step and a different decoded
    * prefix is put in front of the description.
    */
   public static RangedStat createSimple(Object holder, String name, String displayName, String descriptionSuffix, double minimum, double lower, double upper, double maximum, double step) {
      RangeConfig config = new RangeConfig(maximum, minimum, step, displayName, simplePrefix(2295, 310327372760912L) + descriptionSuffix, name);
      config.setScale(7.0D);
      config.setUpperValue(upper);
      config.setLowerValue(lower);
      RangedStat stat = new RangedStat(holder, name, config);
      stat.setValue(new RangeBound[]{new RangeBound(lower), new RangeBound(upper)});
      config.setSetting(stat);
      return stat;
   }

   /**
    * Here the caller gives the config key separately from the stat name and a full description, so
    * no decoded prefix is added.
    */
   public static RangedStat createFromParts(Object holder, String name, String key, String displayName, String description, double minimum, double lower, double upper, double maximum, double step) {
      RangeConfig config = new RangeConfig(maximum, minimum, step, displayName, description, key);
      config.setScale(7.0D);
      config.setUpperValue(upper);
      config.setLowerValue(lower);
      RangedStat stat = new RangedStat(holder, name, config);
      stat.setValue(new RangeBound[]{new RangeBound(lower), new RangeBound(upper)});
      config.setSetting(stat);
      return stat;
   }

   /**
    * Unlike the other factories, this one links the config to the stat before storing the initial
    * value, and it also sets a label on the config.
    */
   public static RangedStat createLabeled(Object holder, String name, String displayName, String descriptionSuffix, double minimum, double lower, double upper, double maximum, double step, String label) {
      RangeConfig config = new RangeConfig(maximum, minimum, step, displayName, labeledPrefix(2296, 310327372760912L) + descriptionSuffix, name);
      config.setScale(7.0D);
      config.setUpperValue(upper);
      config.setLowerValue(lower);
      RangedStat stat = new RangedStat(holder, name, config);
      config.setSetting(stat);
      stat.setValue(new RangeBound[]{new RangeBound(lower), new RangeBound(upper)});
      config.setLabel(label);
      return stat;
   }

   @Override
   public JsonObject toJson() {
      JsonObject json = super.toJson();
      json.remove(removedKey(2297, 310327372760912L));
      json.addProperty(lowerWriteKey(2298, 310327372760912L), this.computeValue()[0]);
      json.addProperty(upperWriteKey(2299, 310327372760912L), this.computeValue()[1]);
      return json;
   }

   @Override
   public boolean loadFromJson(JsonObject json) {
      if (!json.get(pathKey(2300, 310327372760912L)).getAsString().equalsIgnoreCase(this.getPath())) {
         return false;
      } else if (!json.has(presenceKey(2301, 310327372760912L)))
      {
         return false;
      } else {
         double lower = json.get(lowerReadKey(2302, 310327372760912L)).getAsDouble();
         double upper = json.get(upperReadKey(2303, 310327372760912L)).getAsDouble();
         // Goes through applyValue so the owner's lower and upper values change, which is what
         // every later read sees.
         this.applyValue(new RangeBound[]{new RangeBound(lower), new RangeBound(upper)});
         return true;
      }
   }

   @Override
   public void applyValue(RangeBound[] bounds) {
      if (this.getValue() == null) {
         this.setValue(bounds);
      }

      this.getOwner().setLowerValue(bounds[0].doubleValue());
      this.getOwner().setUpperValue(bounds[1].doubleValue());
   }

   /**
    * Each stat has its own generator, used only by roll.
    */
   private Random random = new Random();

   @Override
   public RangeBound[] computeValue() {
      return new RangeBound[]{new RangeBound(this.getOwner().getLowerValue().doubleValue()), new RangeBound(this.getOwner().getUpperValue().doubleValue())};
   }

@Override
public void applyText(java.lang.String text)  {}

   // Decodes the symbol at the key's index once, caches it and returns the index.
   private static int decodeSymbol(long k) {
      int id = (int)(k >>> 46);
      if(dec_symbols[id] != null)
         return id;
      Object encoded = classes[id];
      if(!(encoded instanceof String))
         return id;
      int shift;
      switch((int)(k >>> 42 & 63L)) {
         case 0 : shift = 37; break;
         case 1 : shift = 18; break;
         case 2 : shift = 62; break;
         case 3 : shift = 32; break;
         case 4 : shift = 13; break;
         case 5 : shift = 24; break;
         case 6 : shift = 60; break;
         case 7 : shift = 38; break;
         case 8 : shift = 17; break;
         case 9 : shift = 29; break;
         case 10 : shift = 11; break;
         case 11 : shift = 63; break;
         case 12 : shift = 49; break;
         case 13 : shift = 1; break;
         case 14 : shift = 51; break;
         case 15 : shift = 20; break;
         case 16 : shift = 40; break;
         case 17 : shift = 16; break;
         case 18 : shift = 45; break;
         case 19 : shift = 21; break;
         case 20 : shift = 41; break;
         case 21 : shift = 2; break;
         case 22 : shift = 15; break;
         case 23 : shift = 22; break;
         case 24 : shift = 8; break;
         case 25 : shift = 3; break;
         case 26 : shift = 28; break;
         case 27 : shift = 14; break;
         case 28 : shift = 35; break;
         case 29 : shift = 54; break;
         case 30 : shift = 5; break;
         case 31 : shift = 39; break;
         case 32 : shift = 9; break;
         case 33 : shift = 4; break;
         case 34 : shift = 26; break;
         case 35 : shift = 46; break;
         case 36 : shift = 30; break;
         case 37 : shift = 50; break;
         case 38 : shift = 25; break;
         case 39 : shift = 31; break;
         case 40 : shift = 53; break;
         case 41 : shift = 57; break;
         case 42 : shift = 52; break;
         case 43 : shift = 7; break;
         case 44 : shift = 19; break;
         case 45 : shift = 27; break;
         case 46 : shift = 0; break;
         case 47 : shift = 55; break;
         case 48 : shift = 61; break;
         case 49 : shift = 10; break;
         case 50 : shift = 34; break;
         case 51 : shift = 59; break;
         case 52 : shift = 6; break;
         case 53 : shift = 58; break;
         case 54 : shift = 44; break;
         case 55 : shift = 47; break;
         case 56 : shift = 33; break;
         case 57 : shift = 56; break;
         case 58 : shift = 23; break;
         case 59 : shift = 43; break;
         case 60 : shift = 42; break;
         case 61 : shift = 48; break;
         case 62 : shift = 36; break;
         default : shift = 12; break;
      }
      // Six 7-bit key parts taken from the low bits, each lowered by the shift.
      int[] key = new int[6];
      for(int i = 0; i < 6; i++) {
         // Each part is reduced by the shift and wrapped into 0..127. For example, a raw part of 5
         // with shift 13 gives -8, which wraps to 120.
         int part = (int)(k >>> 7 * (5 - i) & 127L) - shift;
         if(part < 0)
            part += 128;
         key[i] = part;
      }
      char[] chars = ((String)encoded).toCharArray();
      // Characters are XORed with the six parts in turn. Decoding stops at the first part that is
      // zero, so the characters from that point on stay as they were.
      for(int i = 0; i < chars.length; i++) {
         int part = key[i % key.length];
         if(part == 0)
            break;
         chars[i] ^= part;
      }
      dec_symbols[id] = new String(chars);
      return id;
   }

   /**
    * The decoded text has the form: owner class key in base 36, '\b', method name, '\b', then each
    * parameter type key and finally the return type key, each followed by '\b'. The result
    * replaces the slot in classes, so later calls return the cached Method.
    */
   private static final Method resolveMethod(long k) {
      int id = decodeSymbol(k);
      if(!(classes[id] instanceof String))
         return (Method)classes[id];
      String data = dec_symbols[id];
      int pos = data.indexOf('\b');
      Class type = resolveClass(Long.parseLong(data.substring(0, pos), 36));
      String name = data.substring(pos + 1, pos = data.indexOf('\b', pos + 1));
      int nameEnd = pos;
      int paramCount = -1;
      // Counts the separators after the name, which equals the number of type entries (the
      // parameters plus the return type). paramCount - 1 is therefore the parameter count.
      do
         ++paramCount;
      while((pos = data.indexOf('\b', pos + 1)) > -1);
      Class returnType = null;
      pos = nameEnd;
      int endPos = -1;
      Class[] params = new Class[paramCount - 1];
      // Each entry is resolved as a class. The last one is left in returnType, and the ones before
      // it fill params in order.
      for(int i = 0; i < paramCount; ++i) {
         endPos = data.indexOf('\b', pos + 1);
         returnType = resolveClass(Long.parseLong(data.substring(pos + 1, endPos), 36));
         if(i < paramCount - 1)
            params[i] = returnType;
         pos = endPos;
      }

      // First pass: searches the methods declared on the type and then on each superclass, up to
      // the class named java.lang.Object. When getSuperclass gives null, the search continues from
      // a class resolved from a fixed key.
      Class current = type;
      for(;;) {
         Method m = findMethod(current, name, returnType, paramCount - 1, params);
         if(m != null) {
            classes[id] = m;
            return m;
         }

         if(current.getName().equals("java.lang.Object")) {
            break;
         }

         current = current.getSuperclass();
         if(current == null) {
            current = resolveClass(241208302362793L);
         }

      }

      // Second pass: walks the same class chain, and at each level searches every implemented
      // interface and its superinterfaces, depth first.
      current = type;
      for(;;) {
         Class[] ifaces = current.getInterfaces();
         if(ifaces != null) {
            for(int i = 0; i < ifaces.length; i++) {
               Method m = findInheritedMethod(ifaces[i], name, returnType, paramCount - 1, params);
               if(m != null) {
                  classes[id] = m;
                  return m;
               }
            }

         }

         if(current.getName().equals("java.lang.Object")) {
            break;
         }

         current = current.getSuperclass();
         if(current == null) {
            current = resolveClass(241208302362793L);
         }

      }

      // Neither pass found a match, so the message lists the owner, return type, name and
      // parameter types, and it is thrown unchecked.
      StringBuffer msg = new StringBuffer();
      msg.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      for(int i = 0; i < params.length; i++) {
         msg.append(params[i].getName());
         if(i + 1 < params.length)
            msg.append(", ");

      }

      msg.append(')');
      throw new RuntimeException(msg.toString());
   }

   /**
    * The decoded text has the form: owner class key in base 36, '\b', field name, '\b', field type
    * key. Unlike methods, each class level is searched for a declared field and then for fields of
    * its interfaces, before moving on to the superclass.
    */
   private static final Field resolveField(long k) {
      int id = decodeSymbol(k);
      if(!(classes[id] instanceof String))
         return (Field)classes[id];
      String data = dec_symbols[id];
      int pos = data.indexOf('\b');
      Class type = resolveClass(Long.parseLong(data.substring(0, pos), 36));
      String name = data.substring(pos + 1, pos = data.indexOf('\b', pos + 1));
      Class fieldType = resolveClass(Long.parseLong(data.substring(pos + 1), 36));
      Class current = type;

      for(;;) {
         Field f = findField(current, name, fieldType);
         if(f != null) {
            classes[id] = f;
            return f;
         }

         Class[] ifaces = current.getInterfaces();
         if(ifaces != null) {
            for(int i = 0; i < ifaces.length; i++) {
               Field inherited = findInheritedField(ifaces[i], name, fieldType);
               if(inherited != null) {
                  classes[id] = inherited;
                  return inherited;
               }
            }
         }

         if(current.getName().equals("java.lang.Object"))
            break;
         current = current.getSuperclass();
         if(current == null) {
            current = resolveClass(241208302362793L);
         }
      }

      StringBuffer msg = new StringBuffer();
      msg.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
      throw new RuntimeException(msg.toString());
   }

   /**
    * A slot still holding a String is loaded by name with Class.forName, and the Class replaces
    * the text in the slot. Any loading failure is rethrown as a RuntimeException that carries only
    * the exception's text.
    */
   private static final Class resolveClass(long k) {
      Class cl = null;
      int id = decodeSymbol(k);
      try {
         if(classes[id] instanceof String) {
            cl = Class.forName(dec_symbols[id]);
            classes[id] = cl;
            return cl;
         }
      } catch(Exception ex) {
         throw new RuntimeException(ex.toString());
      }

      cl = (Class)classes[id];
      return cl;
   }

   /**
    * Matches on exact name and exact type identity, so a subtype or a boxed type does not match.
    */
   private static Field findField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();
      for(int i = 0; i < fields.length; i++) {
         if(fields[i].getName().equals(name) && fields[i].getType() == fieldType)
            return fields[i];
      }
      return null;
   }
   /**
    * Return type and each parameter type must be identical, and only methods declared directly on
    * the given type are considered.
    */
   private static Method findMethod(Class type, String name, Class retType, int paramCount, Class[] params) {
      Method[] methods = type.getDeclaredMethods();
      for(int i = 0; i < methods.length; i++) {
         if(methods[i].getName().equals(name) && methods[i].getReturnType() == retType) {
            Class[] types = methods[i].getParameterTypes();
            if(types.length == paramCount) {
               boolean matches = true;
               for(int j = 0; j < paramCount; j++) {
                  if(types[j] != params[j]) {
                     matches = false;
                     break;
                  }
               }

               if(matches) {
                  return methods[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Searches the given type, then recurses into its superinterfaces depth first, returning the
    * first match.
    */
   private static Field findInheritedField(Class type, String name, Class fieldType) {
      Field f = findField(type, name, fieldType);
      if(f != null)
         return f;

      Class[] ifaces = type.getInterfaces();
      if(ifaces != null) {
         for(int i = 0; i < ifaces.length; i++) {
            Field inherited = findInheritedField(ifaces[i], name, fieldType);
            if(inherited != null)
               return inherited;
         }
      }
      return null;
   }

   private static Method findInheritedMethod(Class type, String name, Class retType, int paramCount, Class[] params) {
      Method m = findMethod(type, name, retType, paramCount, params);
      if(m != null)
         return m;

      Class[] ifaces = type.getInterfaces();
      if(ifaces != null) {
         for(int i = 0; i < ifaces.length; i++) {
            Method inherited = findInheritedMethod(ifaces[i], name, retType, paramCount, params);
            if(inherited != null)
               return inherited;
         }
      }
      return null;
   }

   /**
    * Each slot holds encoded text until it is resolved, and afterwards holds the resolved Class,
    * Method or Field. Indexes come from the top bits of the keys, so they must stay below 5.
    */
   private static final Object[] classes = new Object[5];

   /**
    * Caches the decoded text per slot, so each slot's XOR pass runs at most once. A non-null entry
    * also makes decodeSymbol skip decoding.
    */
   private static final String[] dec_symbols = new String[5];

   /**
    * Seeds the tables before any lookup. Slot 1 already holds a resolved class together with
    * cached text, so resolveClass returns it without calling Class.forName.
    */
   private static void lnkInit() {
      classes[0] = "";
      classes[1] = int.class;
      dec_symbols[1] = "java/lang/Integer";
      classes[2] = "";
      classes[3] = "";
      classes[4] = "";
   }

   static {
      lnkInit();
   }

   /**
    * Shape of the dispatcher: lookup, mutable site, operation name, call type and the collected
    * call arguments, returning Object. linkCallSite has exactly this signature.
    */
   private static MethodType dispatchType() {
   Class<?>[] pt = new Class<?>[5];
   pt[0] = java.lang.invoke.MethodHandles.Lookup.class;
   pt[1] = java.lang.invoke.MutableCallSite.class;
   pt[2] = java.lang.String.class;
   pt[3] = java.lang.invoke.MethodType.class;
   pt[4] = java.lang.Object[].class;
   return MethodType.methodType(java.lang.Object.class, pt);
  }

  private static MethodType bootstrapType() {
   Class<?>[] pt = {MethodHandles.Lookup.class, String.class, MethodType.class};
   return MethodType.methodType(CallSite.class, pt);
  }

  private static MethodType symbolType() {
   Class<?>[] pt = {int.class, long.class};
   return MethodType.methodType(String.class, pt);
  }

  /**
   * The new site's first target collects every call argument into an Object[] and passes it, with
   * caller, site, name and type prepended, to the dispatch handle. The result is then cast back to
   * the site's type so that invokeExact callers match it.
   */
  private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String name, MethodType bootstrapType) {
   MutableCallSite ms = new MutableCallSite(bootstrapType);
   try {
    MethodHandle invoker = MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, bootstrapType.parameterCount()), 0, caller, ms, name, bootstrapType);
    ms.setTarget(MethodHandles.explicitCastArguments(invoker, bootstrapType));
    return ms;
   } catch (Exception ex) {
    StringBuilder sb = new StringBuilder();
     sb.append("");
     sb.append(" : ");
     sb.append(name);
     sb.append(" : ");
     sb.append(bootstrapType.toString());
    throw new RuntimeException(sb.toString(), ex);
   }
  }

  private static MethodHandle dispatchHandle() {
   // Slot 0 caches the dispatch handle. A failed lookup is cached as a LinkageError, so every
   // later call throws the same error again instead of retrying.
   CallSiteCell c = CallSiteCell.cells.get(0);
   if(c == null) 
    try {
     c = CallSiteCell.keep(0, MethodHandles.lookup().findStatic(RangedStat.class, "", dispatchType()), null);
    } catch(ReflectiveOperationException ex) {
     c = CallSiteCell.keep(0, null, CallSiteCell.failure(ex));
    } catch (LinkageError le) {
     c = CallSiteCell.keep(0, null, le);
    } 
   return(java.lang.invoke.MethodHandle) c.get();
  }

  private static MethodHandle bootstrapHandle() {
   // Slot 2 caches the bootstrap handle, using the same rules for caching failures as slot 0.
   CallSiteCell c = CallSiteCell.cells.get(2);
   if(c == null)
    try {
     c = CallSiteCell.keep(2, MethodHandles.lookup().findStatic(RangedStat.class, "", bootstrapType()), null);
    } catch(ReflectiveOperationException ex) {
     c = CallSiteCell.keep(2, null, CallSiteCell.failure(ex));
    } catch (LinkageError le) {
     c = CallSiteCell.keep(2, null, le);
    }
   return (MethodHandle) c.get();
  }

  // Links a call site on first use and returns the symbol it resolves to.
  private static String symbolAt(int cell, int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(cell);
   if(c == null)
    try {
     c = CallSiteCell.keep(cell, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(cell, null, le);
    }
   try {
    // invokeExact needs the exact (int, long) to String type. The site check in CallSiteCell.site
    // has already made sure the target has that type.
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 1 belongs to this accessor. The first call links the site and every call returns the
   * string for the given index and key.
   */
  private static String labeledPrefix(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(1);
   if(c == null)
    try {
     c = CallSiteCell.keep(1, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(1, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 3 belongs to this accessor, and it links and invokes in the same way as labeledPrefix.
   */
  private static String simplePrefix(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(3);
   if(c == null)
    try {
     c = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(3, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 4, for the member compared against the setting's path in loadFromJson.
   */
  private static String pathKey(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(4);
   if(c == null)
    try {
     c = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(4, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 5, for the member whose presence loadFromJson requires before it reads any bounds.
   */
  private static String presenceKey(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(5);
   if(c == null)
    try {
     c = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(5, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 6, for the member read as the lower bound when loading.
   */
  private static String lowerReadKey(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(6);
   if(c == null)
    try {
     c = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(6, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 7, for the member read as the upper bound when loading.
   */
  private static String upperReadKey(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(7);
   if(c == null)
    try {
     c = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(7, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 8, for the description prefix used by createDefault.
   */
  private static String defaultPrefix(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(8);
   if(c == null)
    try {
     c = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(8, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 9, for the member that toJson removes from the base class's output.
   */
  private static String removedKey(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(9);
   if(c == null)
    try {
     c = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(9, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 10, for the member that toJson writes the lower bound under.
   */
  private static String lowerWriteKey(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(10);
   if(c == null)
    try {
     c = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(10, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * Slot 11, for the member that toJson writes the upper bound under. Together with the other
   * accessors this fills the 12-slot table.
   */
  private static String upperWriteKey(int index, long key) {
   CallSiteCell c = CallSiteCell.cells.get(11);
   if(c == null)
    try {
     c = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", symbolType()), null);
    } catch (LinkageError le) {
     c = CallSiteCell.keep(11, null, le);
    }
   try {
    return (String) ((CallSite) c.get()).getTarget().invokeExact(index, key);
   } catch (Throwable th) {
    throw CallSiteCell.pass(th);
   }
  }

  /**
   * The long key is the last collected argument. The site is retargeted before this call is run,
   * so later calls through the site go straight to the resolved handle. Any throwable is rethrown
   * unchanged.
   */
  private static Object linkCallSite(java.lang.invoke.MethodHandles.Lookup caller, MutableCallSite ms, String name, MethodType type, Object[] info) {
   try {
    java.lang.invoke.MethodHandle dispatcher = resolveHandle(caller, ms, name, type, ((Long) info[info.length - 1]).longValue());
    ms.setTarget(MethodHandles.explicitCastArguments(dispatcher, type));
    return dispatcher.asSpreader(Object[].class, info.length).invoke(info);
   } catch (Throwable th) {
    throw rethrow(th);
   }
  }

  // The first character of the operation selects the kind of handle; the trailing key argument is dropped.
  private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup caller, MutableCallSite ms, String operation, MethodType type, long lnkKey) {
   // Codes 218, 113, 164 and 209 select a field getter, setter, static getter or static setter.
   // For methods, 108 selects a virtual lookup, 68 a static lookup, and any other code a special
   // lookup bound to the caller's class.
   int op = operation.charAt(Integer.parseInt("0"));
   Field field = null;
   Method method = null;
   java.lang.invoke.MethodHandle handle = null;
   try {
    switch(op) {
     case 218 :
     case 113 :
     case 164 :
     case 209 :
      field = resolveField(lnkKey);
      Class owner = field.getDeclaringClass();
      String fName = field.getName();
      Class fType = (Class) field.getType();
      switch(op) {
       case 218 :
       handle = caller.findGetter(owner, fName, fType);
       break;
       case 113 :
       handle = caller.findSetter(owner, fName, fType);
       break;
       case 164 :
       handle = caller.findStaticGetter(owner, fName, fType);
       break;
       case 209 :
       handle = caller.findStaticSetter(owner, fName, fType);
       break;
      }
      break;
     default :
      method = resolveMethod(lnkKey);
      owner = method.getDeclaringClass();
      String mName = method.getName();
      MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
      switch(op) {
       case 108 :
       handle = caller.findVirtual(owner, mName, methodType);
       break;
       case 68 :
       handle = caller.findStatic(owner, mName, methodType);
       break;
       default :
       handle = caller.findSpecial(owner, mName, methodType, caller.lookupClass());
       break;
      }
      break;
    }
    // The resolved handle does not take the key, so a long parameter that it ignores is added at
    // the last position to match the call site's type.
    return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
   } catch (Exception ex) {
    StringBuilder sb = new StringBuilder();
     sb.append(ex.getClass().getName());
     sb.append(" : ");
    sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
     sb.append(" : ");
     sb.append(ex.toString());
    throw new RuntimeException(sb.toString());
   }
  }

  /**
   * Throws any throwable, checked or not, without wrapping it. The declared RuntimeException
   * return type only lets callers write throw, and the method never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
   throw (T) th;
  }

  /**
   * One immutable cell per slot holds either a value or the LinkageError raised while producing
   * it.
   */
  private static final class CallSiteCell {
   /**
    * Twelve slots: 0 holds the dispatch handle, 2 the bootstrap handle, and the rest hold call
    * sites for the string accessors.
    */
   static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(12);

   final Object value;
   final LinkageError error;

   CallSiteCell(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
   }

   static CallSiteCell keep(int index, Object value, LinkageError error) {
    // If two threads race, only the first cell is stored and both threads get that same cell back,
    // so a slot is never replaced once set.
    cells.compareAndSet(index, null, new CallSiteCell(value, error));
    return cells.get(index);
   }

   Object get() {
    if(error != null) throw error;
    return value;
   }

   /**
    * Runs the bootstrap with lookup, name and type. The result must be a CallSite whose target
    * type equals the requested type (args[2]). Errors pass through unchanged, and any other
    * throwable is wrapped in BootstrapMethodError.
    */
   static Object site(MethodHandle bsm, Object... args) {
    try {
     Object ret = bsm.invokeWithArguments(args);
     if(!(ret instanceof CallSite)) throw new ClassCastException();
     if(!((CallSite) ret).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
     return ret;
    } catch (Error e) {
     throw e;
    } catch (Throwable e) {
     throw new BootstrapMethodError(e);
    }
   }

   static Object constant(MethodHandle bsm, Object... args) {
    try {
     // The bootstrap must take a Lookup first and have at least two parameters. Its result is
     // passed through an identity handle of the requested class, so a result of the wrong type
     // fails with a cast error.
     if(bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
     return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
    } catch (Error e) {
     throw e;
    } catch (Throwable e) {
     throw new BootstrapMethodError(e);
    }
   }

   static LinkageError failure(ReflectiveOperationException re) {
    // A LinkageError cause is returned as it is. Otherwise the exception is mapped to
    // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
    // as the default, and the cause is kept.
    if(re.getCause() instanceof LinkageError) return (LinkageError) re.getCause();

    LinkageError le = new IncompatibleClassChangeError(re.getMessage());
    if(re instanceof IllegalAccessException) le = new IllegalAccessError(re.getMessage());
    if(re instanceof NoSuchMethodException) le = new NoSuchMethodError(re.getMessage());
    if(re instanceof NoSuchFieldException) le = new NoSuchFieldError(re.getMessage());

    le.initCause(re.getCause() == null ? re : re.getCause());

    return le;
   }

   /**
    * Rethrows the throwable unchanged, checked or not, for the accessors' catch blocks. It never
    * returns.
    */
   static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
   }
  }
}
