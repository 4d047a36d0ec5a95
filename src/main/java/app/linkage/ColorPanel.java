/*
 * Builds a settings panel that stacks the shared settings controls and three full-width buttons in
 * one row, and pushes the accent colour to the ClickGui module's views when that colour changes.
 * The rest of the class links calls at run time. Button captions come from lazily linked call
 * sites kept in CallSiteLink cells. The call-site bootstrap turns a long key into a field or
 * method handle by decoding a cached entry, loading classes by name and walking superclasses and
 * interfaces. The static resolved and decoded arrays are shared caches indexed by slot: an entry
 * starts as a String and is replaced by the Class, Field or Method it names, so later lookups skip
 * the search.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Insets;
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

public class ColorPanel extends BaseView {
   /**
    * Set true when applyTheme reaches a HighlightView while the accent colour is enabled, and
    * cleared when it reaches one while the colour is disabled.
    */
   private boolean syncPending;
   /**
    * Read and written only through the static getLastTick and setLastTick helpers below.
    */
   private long lastTick = 0L;
   private Row container;
   /**
    * Last accent colour pushed to the views. While it is null, the equals check in applyTheme
    * fails, so the next call repaints.
    */
   private Color appliedColor;
   /**
    * One slot per key group, shared by decodeSlot, loadClass, findFieldRef and findMethodRef. A
    * String entry means the slot is not resolved yet.
    */
   private static final Object[] resolved = new Object[5];
   /**
    * Decoded text for each slot, written at most once by decodeSlot and read by the loaders.
    */
   private static final String[] decoded = new String[5];

   public ColorPanel() {
      super(Strings.get(2805), false);
      this.getContent().setBorder(new Border(0.0, 1.0, 5000, 1, new Insets(0, 0, 0, 0)));
      this.container = new Row(false);
      this.container.setBorder(new Border(0.0, 1.0, 5000, 1, new Insets(0, 2, 0, 2)));
      this.setWidth(84.0);
      this.setHeight(2.0E1);
      // The accent colour's owner gets the panel width (84) before any control is sized.
      ClientCore.instance.getSettings().accentColor.getOwner().setWidth(this.getWidth());
      // The row is 5 units narrower than the panel (84 - 5 = 79), and every child below takes this
      // width.
      this.container.setWidth(this.getWidth() - 5.0);

      // Controls are added in the order getControls returns them, each stretched to the row width.
      for (GuiElement control : ClientCore.instance.getSettings().getControls()) {
         this.container.add(control);
         control.setWidth(this.container.getWidth());
      }

      // The load button comes from the settings and is not created here, so every new panel
      // overwrites its size, click handler, caption and listeners.
      Button load = ClientCore.instance.getSettings().loadButton;
      load.setHeight(15.0);
      load.setWidth(this.container.getWidth());
      load.getLabel().setText(stringSite0(2806, 333652285631645L));
      load.setClickHandler(new LoadClickHandler(this));
      // This second setText replaces the caption set two lines above, so the stringSite1 text is
      // the one shown.
      load.getLabel().setText(stringSite1(2807, 333652285631645L));
      load.addListener(new ExpiryNotifier(this, load));
      this.container.add(load);
      // Unlike the load button, the remove and pause buttons are created fresh, each with a
      // caption from its own call site.
      Button remove = new Button(stringSite2(2808, 333652285631645L), true);
      remove.setClickHandler(new RemoveClickHandler(this));
      remove.setHeight(15.0);
      remove.setWidth(this.container.getWidth());
      remove.addListener(new RemoveButtonListener(this, remove));
      this.container.add(remove);
      Button button = new Button(stringSite3(2809, 333652285631645L), true);
      button.setClickHandler(new PauseClickHandler(this));
      button.setHeight(15.0);
      button.setWidth(this.container.getWidth());
      button.addListener(new PauseOnEventListener(this, button));
      this.container.add(button);
      // The row becomes the content only after all its children are added and sized.
      this.setContent(this.container);
   }

   // Resolves the real target on first call, relinks the call site to it and forwards the arguments.
   private static Object bootstrapAndInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The key is always the last argument of a linked call, and it selects the cache slot
         // that names the target.
         long key = ((Long)args[args.length - 1]).longValue();
         MethodHandle mh = resolveHandle(lookup, site, name, type, key);
         // The cast handle is installed as the new target, so later calls skip this method. This
         // first call still has to run the handle itself, below.
         MethodHandle sit = MethodHandles.explicitCastArguments(mh, type);
         site.setTarget(sit);
         // The spreader passes the whole array, key included. The trailing long parameter added by
         // resolveHandle's dropArguments absorbs the key.
         Object result = mh.asSpreader(Object[].class, args.length).invoke(args);
         return result;
      } catch (Throwable thrown) {
         // rethrow lets the original Throwable, checked or not, propagate unwrapped.
         throw rethrow(thrown);
      }
   }

   /**
    * Returns a MutableCallSite whose first target gathers every argument into an Object[] and
    * calls bootstrapAndInvoke with lookup, site, name and type bound in front. That call then
    * relinks the site.
    */
   private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle mh = MethodHandles.explicitCastArguments(
            MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}),
            type
         );
         site.setTarget(mh);
         return site;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
         throw new RuntimeException(sb.toString(), e);
      }
   }

   // The first character of the name selects the kind of handle (field get/set, static or not, or method call).
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // Only the first character of the name is used. The remaining characters play no part in
      // resolution.
      char tag = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle mh;
         // These four tags pick field handles: 'e' gives an instance getter, 204 an instance
         // setter, 209 a static getter and 89 a static setter.
         if (tag == 'e' || tag == 204 || tag == 209 || tag == 89) {
            field = findFieldRef(key);
            Class<?> owner = field.getDeclaringClass();
            String fname = field.getName();
            Class<?> ftype = field.getType();
            if (tag == 'e') {
               mh = lookup.findGetter(owner, fname, ftype);
            } else if (tag == 204) {
               mh = lookup.findSetter(owner, fname, ftype);
            } else if (tag == 209) {
               mh = lookup.findStaticGetter(owner, fname, ftype);
            } else {
               mh = lookup.findStaticSetter(owner, fname, ftype);
            }
         } else {
            // Any other tag means a method. 200 gives findVirtual, 219 gives findStatic, and any
            // other value gives findSpecial with the lookup class as caller.
            method = findMethodRef(key);
            Class<?> owner = method.getDeclaringClass();
            String mname = method.getName();
            MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == 200) {
               mh = lookup.findVirtual(owner, mname, mt);
            } else if (tag == 219) {
               mh = lookup.findStatic(owner, mname, mt);
            } else {
               mh = lookup.findSpecial(owner, mname, mt, lookup.lookupClass());
            }
         }

         // Adds an ignored long parameter at the site's last position so the handle matches the
         // site's shape. For example, a getter (Owner)T becomes (Owner, long)T.
         return MethodHandles.dropArguments(mh, type.parameterCount() - 1, new Class[]{long.class});
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         // The message names the exception class, then the field or method being bound, or " null
         // " if the failure came before either was found.
         sb.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   @Override
   public void setWidth(double width) {
      super.setWidth(width);
   }

   /**
    * Checks only fields declared directly on cls, matching the exact name and type identity.
    * Returns null when none matches, so callers must walk the hierarchy themselves.
    */
   private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
      for (Field f : cls.getDeclaredFields()) {
         if (f.getName().equals(name) && f.getType() == type) {
            return f;
         }
      }

      return null;
   }

   /**
    * Returns the first declared method with equal name, identical return type, the same parameter
    * count and identical types at each position. Inherited methods are not searched.
    */
   private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
      for (Method m : cls.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getReturnType() == retType) {
            Class<?>[] mParams = m.getParameterTypes();
            if (mParams.length == paramCount) {
               boolean match = true;

               for (int i = 0; i < paramCount; i++) {
                  if (mParams[i] != paramTypes[i]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return m;
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the stored value so that a caller can assign and use it in one expression.
    */
   static long setLastTick(ColorPanel module, long value) {
      module.lastTick = value;
      return value;
   }

   static long getLastTick(ColorPanel module) {
      return module.lastTick;
   }

   // Decodes the cache entry selected by the key once and returns its slot.
   private static int decodeSlot(long key) {
      // The top 18 bits select the slot, so any key below 2^46 lands in slot 0.
      int slot = (int)(key >>> 46);
      // Returns early for a slot already decoded, and below for a non-String entry (slot 1 holds
      // int.class from initCaches), so nothing is decoded twice.
      if (decoded[slot] != null) {
         return slot;
      } else {
         Object entry = resolved[slot];
         if (!(entry instanceof String)) {
            return slot;
         } else {
            // Bits 42 to 47 give a value from 0 to 63 that picks the base subtracted from every
            // key field. Value 63 falls to the default.
            int g = (int)(key >>> 42 & 63L);
            int base;
            switch (g) {
               case 0:
                  base = 30;
                  break;
               case 1:
                  base = 62;
                  break;
               case 2:
                  base = 24;
                  break;
               case 3:
                  base = 23;
                  break;
               case 4:
                  base = 41;
                  break;
               case 5:
                  base = 11;
                  break;
               case 6:
                  base = 42;
                  break;
               case 7:
                  base = 5;
                  break;
               case 8:
                  base = 43;
                  break;
               case 9:
                  base = 50;
                  break;
               case 10:
                  base = 57;
                  break;
               case 11:
                  base = 27;
                  break;
               case 12:
                  base = 51;
                  break;
               case 13:
                  base = 9;
                  break;
               case 14:
                  base = 49;
                  break;
               case 15:
                  base = 4;
                  break;
               case 16:
                  base = 32;
                  break;
               case 17:
                  base = 37;
                  break;
               case 18:
                  base = 16;
                  break;
               case 19:
                  base = 3;
                  break;
               case 20:
                  base = 60;
                  break;
               case 21:
                  base = 29;
                  break;
               case 22:
                  base = 7;
                  break;
               case 23:
                  base = 38;
                  break;
               case 24:
                  base = 52;
                  break;
               case 25:
                  base = 10;
                  break;
               case 26:
                  base = 13;
                  break;
               case 27:
                  base = 34;
                  break;
               case 28:
                  base = 58;
                  break;
               case 29:
                  base = 2;
                  break;
               case 30:
                  base = 36;
                  break;
               case 31:
                  base = 0;
                  break;
               case 32:
                  base = 19;
                  break;
               case 33:
                  base = 39;
                  break;
               case 34:
                  base = 20;
                  break;
               case 35:
                  base = 53;
                  break;
               case 36:
                  base = 48;
                  break;
               case 37:
                  base = 61;
                  break;
               case 38:
                  base = 47;
                  break;
               case 39:
                  base = 31;
                  break;
               case 40:
                  base = 15;
                  break;
               case 41:
                  base = 44;
                  break;
               case 42:
                  base = 54;
                  break;
               case 43:
                  base = 14;
                  break;
               case 44:
                  base = 28;
                  break;
               case 45:
                  base = 8;
                  break;
               case 46:
                  base = 40;
                  break;
               case 47:
                  base = 35;
                  break;
               case 48:
                  base = 45;
                  break;
               case 49:
                  base = 21;
                  break;
               case 50:
                  base = 59;
                  break;
               case 51:
                  base = 63;
                  break;
               case 52:
                  base = 55;
                  break;
               case 53:
                  base = 25;
                  break;
               case 54:
                  base = 46;
                  break;
               case 55:
                  base = 12;
                  break;
               case 56:
                  base = 1;
                  break;
               case 57:
                  base = 22;
                  break;
               case 58:
                  base = 18;
                  break;
               case 59:
                  base = 17;
                  break;
               case 60:
                  base = 6;
                  break;
               case 61:
                  base = 26;
                  break;
               case 62:
                  base = 56;
                  break;
               default:
                  base = 33;
            }

            // Six 7-bit fields are read from high to low: i = 0 takes bits 35 to 41, and i = 5
            // takes bits 0 to 6. Each field minus the base is wrapped into 0..127. For a base of
            // 30, a field of 10 becomes 10 - 30 + 128 = 108.
            int[] keys = new int[6];

            for (int i = 0; i < keys.length; i++) {
               int k = (int)(key >>> 7 * (5 - i) & 127L) - base;
               if (k < 0) {
                  k += 128;
               }

               keys[i] = k;
            }

            char[] chars = ((String)entry).toCharArray();

            // Characters are XORed with the six keys in turn (character 6 reuses key 0). The first
            // zero key ends the loop and leaves the remaining characters as stored.
            for (int i = 0; i < chars.length; i++) {
               int k = keys[i % keys.length];
               if (k == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ k);
            }

            // Only the decoded text is cached here. resolved[slot] stays a String until a loader
            // replaces it with the resolved object.
            decoded[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Does nothing while the current accent colour equals the last applied one. Otherwise it visits
    * every component of the ClickGui module.
    */
   public void applyTheme(boolean force) {
      Color current = ClientCore.instance.getSettings().accentColor.getColor();
      if (!current.equals(this.appliedColor)) {
         for (BaseView view : ClientCore.instance.getModules().get(ClickGui.class).getComponents()) {
            // A HighlightView is skipped entirely while the accent colour is disabled. When the
            // colour is enabled, syncPending is set and the view is painted like the others.
            if (view instanceof HighlightView) {
               if (!ClientCore.instance.getSettings().accentColor.isEnabled()) {
                  if (this.syncPending) {
                     this.syncPending = false;
                  }
                  continue;
               }

               this.syncPending = true;
            }

            // With force, hidden views are left unpainted.
            if (force && !view.isVisible()) {
               continue;
            }

            // The colour and the enabled flag are read again from the settings here, not taken
            // from the local current.
            view.applyColor(ClientCore.instance.getSettings().accentColor.getColor(), ClientCore.instance.getSettings().accentColor.isEnabled());
         }

         this.appliedColor = current;
         // With force, the stored colour is cleared again, so the next call repaints even if the
         // colour is unchanged, including views that were skipped for being hidden.
         if (force) {
            this.appliedColor = null;
         }
      }
   }

   /**
    * The decoded text holds an owner key, a field name and a type key, separated by char 8. Both
    * keys are parsed in base 36 and loaded through loadClass.
    */
   private static Field findFieldRef(long key) {
      int slot = decodeSlot(key);
      Object entry = resolved[slot];
      if (entry instanceof String) {
         String s = decoded[slot];
         int pos = s.indexOf(8);
         Class<?> owner = loadClass(Long.parseLong(s.substring(0, pos), 36));
         int next = pos + 1;
         pos = s.indexOf(8, next);
         String fname = s.substring(next, pos);
         next = pos + 1;
         Class<?> ftype = loadClass(Long.parseLong(s.substring(next), 36));
         Class<?> cur = owner;

         Field f;
         // At each class in the chain, the class's own fields are checked first, then its
         // interfaces depth first, before moving to the superclass. The first match is cached in
         // resolved[slot].
         while ((f = findDeclaredField(cur, fname, ftype)) == null) {
            Class<?>[] ifaces = cur.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  f = findFieldInInterfaces(ifaces[i], fname, ftype);
                  if (f != null) {
                     resolved[slot] = f;
                     return f;
                  }
               }
            }

            // Reaching Object without a match ends the search with a RuntimeException naming the
            // owner, type and field name.
            if (cur.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ftype.getName()).append(' ').append(fname);
               throw new RuntimeException(sb.toString());
            }

            cur = cur.getSuperclass();
            // getSuperclass returns null for interfaces. The walk then continues from the class
            // loaded for that key, so the Object check above can still stop it.
            if (cur == null) {
               cur = loadClass(234597966624647L);
            }
         }

         resolved[slot] = f;
         return f;
      } else {
         // After the first resolution, the slot holds the Field itself and is returned without a
         // search.
         return (Field)entry;
      }
   }

   /**
    * A String entry is loaded with Class.forName on its decoded text, and the Class replaces the
    * String. Any other entry is returned as is, so slot 1 yields int.class.
    */
   private static Class loadClass(long key) {
      Object pending = null;
      int slot = decodeSlot(key);
      Object entry = resolved[slot];

      try {
         if (entry instanceof String) {
            Class<?> c = Class.forName(decoded[slot]);
            resolved[slot] = c;
            return c;
         }
      } catch (Exception e) {
         // Only the exception's text is kept. The original exception is not attached as a cause.
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   /**
    * Searches the interface, then each superinterface recursively in declaration order. The first
    * match wins and null means none was found.
    */
   private static Field findFieldInInterfaces(Class<?> iface, String name, Class<?> type) {
      Field f = findDeclaredField(iface, name, type);
      if (f != null) {
         return f;
      } else {
         Class<?>[] supers = iface.getInterfaces();
         if (supers != null) {
            for (int i = 0; i < supers.length; i++) {
               f = findFieldInInterfaces(supers[i], name, type);
               if (f != null) {
                  return f;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same depth-first walk as findFieldInInterfaces, using the full method signature match.
    */
   private static Method findMethodInInterfaces(Class<?> iface, String name, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
      Method m = findDeclaredMethod(iface, name, retType, paramCount, paramTypes);
      if (m != null) {
         return m;
      } else {
         Class<?>[] supers = iface.getInterfaces();
         if (supers != null) {
            for (int i = 0; i < supers.length; i++) {
               m = findMethodInInterfaces(supers[i], name, retType, paramCount, paramTypes);
               if (m != null) {
                  return m;
               }
            }
         }

         return null;
      }
   }

   // The decoded entry holds owner, name, parameter types and finally the return type, separated by '\b'.
   private static Method findMethodRef(long key) {
      int slot = decodeSlot(key);
      Object entry = resolved[slot];
      if (entry instanceof String) {
         String s = decoded[slot];
         int pos = s.indexOf(8);
         Class<?> owner = loadClass(Long.parseLong(s.substring(0, pos), 36));
         int next = pos + 1;
         pos = s.indexOf(8, next);
         String mname = s.substring(next, pos);
         // Counts the type fields after the name. Every type field ends with char 8, so the text
         // owner\bname\bP\bR\b gives count 2 and paramCount 1.
         int count = -1;
         int search = pos;
         do {
            count++;
            search++;
         } while ((search = s.indexOf(8, search)) > -1);

         int paramCount = count - 1;
         Class<?>[] paramTypes = new Class[paramCount];
         Class<?> retType = null;
         next = pos + 1;

         // Each field is loaded in turn. All but the last become parameter types, and the last one
         // left in retType is the return type.
         for (int i = 0; i < count; i++) {
            pos = s.indexOf(8, next);
            retType = loadClass(Long.parseLong(s.substring(next, pos), 36));
            if (i < paramCount) {
               paramTypes[i] = retType;
            }

            next = pos + 1;
         }

         // The first pass checks only declared methods along the superclass chain up to Object.
         Class<?> cur = owner;

         Method m;
         while (true) {
            m = findDeclaredMethod(cur, mname, retType, paramCount, paramTypes);
            if (m != null) {
               resolved[slot] = m;
               return m;
            }

            if (cur.getName().equals("java.lang.Object")) {
               break;
            }

            cur = cur.getSuperclass();
            if (cur == null) {
               // Same fallback as in findFieldRef when an interface has no superclass.
               cur = loadClass(234597966624647L);
            }
         }

         // The second pass restarts at the owner and searches each level's interfaces. Reaching
         // Object here fails with the full signature in the message.
         cur = owner;

         while (true) {
            Class<?>[] ifaces = cur.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  m = findMethodInInterfaces(ifaces[i], mname, retType, paramCount, paramTypes);
                  if (m != null) {
                     resolved[slot] = m;
                     return m;
                  }
               }
            }

            if (cur.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(mname).append('(');

               for (int i = 0; i < paramCount; i++) {
                  sb.append(paramTypes[i].getName());
                  if (i + 1 < paramCount) {
                     sb.append(", ");
                  }
               }

               sb.append(')');
               throw new RuntimeException(sb.toString());
            }

            cur = cur.getSuperclass();
            if (cur == null) {
               cur = loadClass(234597966624647L);
            }
         }
      } else {
         // Slot already resolved to a Method, so it is returned without a search.
         return (Method)entry;
      }
   }

   /**
    * Clearing the stored colour makes the next applyTheme repaint every view.
    */
   public void resetColor() {
      this.appliedColor = null;
   }

   /**
    * Slot 1 is resolved to int.class in advance, and its decoded text is set so decodeSlot returns
    * at once. Slots 0, 2, 3 and 4 start as String entries that must be decoded before use.
    */
   private static void initCaches() {
      resolved[0] = "";
      resolved[1] = int.class;
      decoded[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   static {
      initCaches();
   }

   /**
    * Casts to an unchecked type variable so any Throwable can be thrown without declaring it. The
    * return type lets callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
      throw (T)x;
   }

   /**
    * The first call links a call site through siteBootstrap and keeps it in cell 0, or keeps the
    * LinkageError if linking fails. Every later call reuses that cell.
    */
   private static String stringSite0(int methodIdx, long methodSig) {
      CallSiteLink link = (CallSiteLink)CallSiteLink.cells.get(0);
      if (link == null) {
         try {
            link = CallSiteLink.keep(0, CallSiteLink.linkSite(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            link = CallSiteLink.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String shape from stringSiteType. The int and
         // long arguments and the String cast supply it.
         return (String)((CallSite)link.get()).getTarget().invokeExact(methodIdx, methodSig);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle. A ReflectiveOperationException is turned into the
    * matching LinkageError by failure before it is kept.
    */
   private static MethodHandle siteBootstrap() {
      CallSiteLink link = (CallSiteLink)CallSiteLink.cells.get(1);
      if (link == null) {
         try {
            MethodHandle target = MethodHandles.lookup().findStatic(ColorPanel.class, "", siteBootstrapType());
            link = CallSiteLink.keep(1, target, null);
         } catch (ReflectiveOperationException error) {
            link = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
         } catch (LinkageError error) {
            link = CallSiteLink.keep(1, null, error);
         }
      }

      return (MethodHandle)link.get();
   }

   private static MethodType siteBootstrapType() {
      Class<?>[] p = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, p);
   }

   private static MethodType stringSiteType() {
      Class<?>[] p = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, p);
   }

   /**
    * Same as stringSite0 but on cell 2, so each caption has its own call site.
    */
   private static String stringSite1(int methodIdx, long methodSig) {
      CallSiteLink link = (CallSiteLink)CallSiteLink.cells.get(2);
      if (link == null) {
         try {
            link = CallSiteLink.keep(2, CallSiteLink.linkSite(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            link = CallSiteLink.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(methodIdx, methodSig);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern on cell 3.
    */
   private static String stringSite2(int methodIdx, long methodSig) {
      CallSiteLink link = (CallSiteLink)CallSiteLink.cells.get(3);
      if (link == null) {
         try {
            link = CallSiteLink.keep(3, CallSiteLink.linkSite(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            link = CallSiteLink.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(methodIdx, methodSig);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern on cell 4.
    */
   private static String stringSite3(int methodIdx, long methodSig) {
      CallSiteLink link = (CallSiteLink)CallSiteLink.cells.get(4);
      if (link == null) {
         try {
            link = CallSiteLink.keep(4, CallSiteLink.linkSite(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            link = CallSiteLink.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(methodIdx, methodSig);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Cell 5 caches the handle that bootstrapCallSite wraps as each site's first target. Its type
    * matches bootstrapAndInvoke's parameters.
    */
   private static MethodHandle invokeBootstrap() {
      CallSiteLink link = (CallSiteLink)CallSiteLink.cells.get(5);
      if (link == null) {
         try {
            MethodHandle target = MethodHandles.lookup().findStatic(ColorPanel.class, "", invokeBootstrapType());
            link = CallSiteLink.keep(5, target, null);
         } catch (ReflectiveOperationException error) {
            link = CallSiteLink.keep(5, null, CallSiteLink.failure(error));
         } catch (LinkageError error) {
            link = CallSiteLink.keep(5, null, error);
         }
      }

      return (MethodHandle)link.get();
   }

   private static MethodType invokeBootstrapType() {
      Class<?>[] p = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, p);
   }

   // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
   private static final class CallSiteLink {
      /**
       * Six cells, indexed 0 to 5 by stringSite0, siteBootstrap, stringSite1, stringSite2,
       * stringSite3 and invokeBootstrap.
       */
      static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteLink(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs a value only into an empty cell. If two threads link at once, the
       * first stored link wins and both return it.
       */
      static CallSiteLink keep(int idx, Object target, LinkageError error) {
         cells.compareAndSet(idx, null, new CallSiteLink(target, error));
         return (CallSiteLink)cells.get(idx);
      }

      /**
       * A stored error is thrown on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with lookup, name and type. The result must be a CallSite whose target
       * type equals the requested type in metaInfo[2]. Errors pass through and anything else is
       * wrapped in BootstrapMethodError.
       */
      static Object linkSite(MethodHandle bsm, Object... metaInfo) {
         try {
            Object result = bsm.invokeWithArguments(metaInfo);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(metaInfo[2])) {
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

      /**
       * Requires a bootstrap with at least two parameters and Lookup first. Its result is passed
       * through identity for the class in metaInfo[2], which checks it against that type.
       */
      static Object linkConstant(MethodHandle bsm, Object... metaInfo) {
         try {
            if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)metaInfo[2]).invoke(bsm.invokeWithArguments(metaInfo));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause when there is one. Otherwise the exception maps to
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError as the default, and the cause chain is kept.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(e.getMessage());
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
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by the stringSite methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T)t;
      }
   }
}
