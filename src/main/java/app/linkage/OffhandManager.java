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

public class OffhandManager extends Module {
   private final int bowlItemId = 281;
   private final int stewItemId = 282;
   private final int brownMushroomId = 39;
   private final int redMushroomId = 40;
   private final int playerHeadId = 397;
   private BooleanSetting mainToggle;
   private BooleanSetting refillSetting;
   private BooleanSetting swapSetting;
   private BooleanSetting pauseSetting;
   private BooleanSetting offhandSetting;
   private BooleanSetting stickySetting;
   private BooleanSetting headSetting;
   private Mode bowlMode;
   private Mode totemMode;
   private Mode noneMode;
   private ModeManager modeSetting;
   private NumberSetting cooldownSetting;
   private NumberSetting rangeSetting;
   private NumberSetting slotSetting;
   private Timer timer;
   private boolean pendingRotation;
   private int targetSlot;
   private static final Object[] linkCache = new Object[5];
   private static final String[] linkNames = new String[5];

   static {
      initCache();
   }

   public OffhandManager() {
      super(Strings.get(607), -1, 16711819, Category.coral, Strings.get(608));
      this.mainToggle = BooleanSetting.createLabeled(this, linkedText(0, 609, 301861336280148L), false, linkedText(2, 610, 301861336280148L));
      this.refillSetting = BooleanSetting.createLabeled(this, linkedText(3, 611, 301861336280148L), false, linkedText(4, 612, 301861336280148L));
      this.swapSetting = BooleanSetting.createLabeled(this, linkedText(5, 613, 301861336280148L), false, linkedText(6, 614, 301861336280148L));
      this.pauseSetting = BooleanSetting.createLabeled(this, linkedText(7, 615, 301861336280148L), false, linkedText(8, 616, 301861336280148L));
      this.offhandSetting = BooleanSetting.createLabeled(this, linkedText(9, 617, 301861336280148L), false, linkedText(10, 618, 301861336280148L));
      this.stickySetting = BooleanSetting.createLabeled(this, linkedText(11, 619, 301861336280148L), false, linkedText(12, 620, 301861336280148L));
      this.stickySetting.setEnabled(true);
      this.headSetting = BooleanSetting.createLabeled(this, linkedText(13, 621, 301861336280148L), false, linkedText(14, 622, 301861336280148L));
      this.bowlMode = new Mode(linkedText(15, 623, 301861336280148L));
      this.totemMode = new Mode(linkedText(16, 624, 301861336280148L));
      this.noneMode = new Mode(linkedText(17, 625, 301861336280148L));
      this.modeSetting = ModeManager.create(this, linkedText(18, 626, 301861336280148L), this.totemMode, new Mode[]{this.totemMode, this.bowlMode, this.noneMode});
      this.cooldownSetting = NumberSetting.create(this, linkedText(19, 627, 301861336280148L), linkedText(20, 628, 301861336280148L), linkedText(21, 629, 301861336280148L), 50.0D, 500.0D, 1000.0D, 50.0D, linkedText(22, 630, 301861336280148L));
      this.rangeSetting = NumberSetting.create(this, linkedText(23, 631, 301861336280148L), linkedText(24, 632, 301861336280148L), linkedText(25, 633, 301861336280148L), 1.0D, 17.0D, 20.0D, 1.0D);
      this.slotSetting = NumberSetting.create(this, linkedText(26, 634, 301861336280148L), linkedText(27, 635, 301861336280148L), "", 1.0D, 6.0D, 9.0D, 1.0D, linkedText(28, 636, 301861336280148L));
      this.timer = new Timer();
      this.targetSlot = -1;
      this.mainToggle.setChildren(this.modeSetting);
      this.offhandSetting.setEnabled(true);
      this.offhandSetting.setChildren(this.stickySetting, this.slotSetting);
      this.addSettings(this.mainToggle, this.modeSetting, this.offhandSetting, this.stickySetting, this.slotSetting, this.headSetting, this.refillSetting, this.rangeSetting, this.cooldownSetting);
   }

   private static void initCache() {
      Object[] entries = linkCache;
      entries[0] = "";
      entries[1] = int.class;
      linkNames[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }

   private void fillOffhandSlot() {
      Entity player = Player.getPlayerEntity();
      if (this.modeSetting.getMode() == this.totemMode) {
         ScoredItem bowlSlot = player.getInventory().getSlot(17);
         if (bowlSlot.isPresent() && bowlSlot.getStack().getItem().isStackable() && bowlSlot.getStack().getItem().getId() == bowlItemId) {
            int mushroomSlot = -1;
            int emptySlots = 0;

            for(int slot = 9; slot < 36; ++slot) {
               if (slot != 17) {
                  bowlSlot = player.getInventory().getSlot(slot);
                  if (bowlSlot.isPresent() && !bowlSlot.getStack().isNull()) {
                     if (mushroomSlot == -1) {
                        switch (bowlSlot.getStack().getItem().getId()) {
                           case brownMushroomId:
                           case redMushroomId:
                              mushroomSlot = slot;
                        }
                     }
                  } else {
                     ++emptySlots;
                  }
               }
            }

            boolean ready = mushroomSlot != -1 && emptySlots > 0;
            if (ready) {
               boolean inventoryOpen = Player.getScreen().hasBinding(Binding.INVENTORY_SCREEN);
               Player.getController().clickSlot(0, 17, 0, 0, Player.getPlayerEntity());
               Player.getController().clickSlot(0, 0, 0, 0, Player.getPlayerEntity());
               Player.getController().clickSlot(0, mushroomSlot, 0, 0, Player.getPlayerEntity());
               Player.getController().clickSlot(0, 1, 0, 0, Player.getPlayerEntity());

               for(int click = 0; click < emptySlots; ++click) {
                  ;
               }

               if (!inventoryOpen) {
                  Player.getPlayerEntity().getSelection().select(SlotFactory.forSlot(0));
               }
            }

         }
      }
   }

   public void onPlayerInteract(UpdateEvent event) {
      if (!event.getPlayer().hasBinding(Binding.SELF)) {
         return;
      } else {
         this.refillOffhand();
      }
   }

   @Override
   public void onPlayerTick(MotionEvent event) {
      Entity player = Player.getPlayerEntity();
      if (this.offhandSetting.evaluate() && this.stickySetting.evaluate()) {
         if (event.isPre()) {
            int threshold = this.rangeSetting.getValue().intValue();
            if (player.getHealth() <= threshold && player.isOnGround() && player.isSafe() && this.timer.hasElapsed(this.cooldownSetting.getValue().intValue())) {
               int slot = this.findTotemSlot();
               if (slot != -1 && this.targetSlot == -1) {
                  this.pendingRotation = true;
                  this.targetSlot = slot;
                  event.setRotationPitch(88.9F);
               }
            }
         } else if (this.pendingRotation && this.targetSlot != -1 && this.timer.hasElapsed(this.cooldownSetting.getValue().intValue())) {
            ReflectiveWrapper stack = player.getInventory().getSlot(36 + this.targetSlot).getStack();
            if (!stack.isNull()) {
               player.getSelection().select(SlotFactory.forSlot(this.targetSlot));
               Player.getController().useItem(player, player.getWorld(), stack);
               player.getSelection().select(SlotFactory.forSlot(player.getHeldSlot().getIndex()));
            }

            this.timer.reset();
            this.pendingRotation = false;
            this.targetSlot = -1;
         }
      }
   }

   private boolean isTotem(ReflectiveWrapper stack) {
      if (stack.isNull()) {
         return false;
      }
      if (stack.getItem().hasBinding(Binding.potionItem) && KeyIndex.accepts(stack)) {
         KeyIndex index = new KeyIndex(stack.getItem().getHandle());
         if (index.getSamples(stack) != null) {
            for (Object entry : index.getSamples(stack)) {
               if (new Sample(entry).getId() == Potions.getNone().getId()) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   private void moveItem(int slot, int hotbarSlot) {
      hotbarSlot -= 36;
      Player.getController().clickSlot(Player.getPlayerEntity().getInventory().getWindowId(), slot, hotbarSlot, 2, Player.getPlayerEntity());
   }

   public void onInventoryClick(UpdateEvent event) {
      if (!event.getPlayer().hasBinding(Binding.SELF)) {
         return;
      } else {
         Entity player = Player.getPlayerEntity();
         int threshold = this.rangeSetting.getValue().intValue();
         boolean ready = player.getHealth() <= threshold && this.timer.hasElapsed(this.cooldownSetting.getValue().intValue());
         if (ready && (this.mainToggle.getValue() || this.headSetting.getValue())) {
            for(int slot = 36; slot < 45; ++slot) {
               if (player.getInventory().getSlot(slot).isPresent()) {
                  Response item = player.getInventory().getSlot(slot).getStack().getItem();
                  if (this.mainToggle.getValue() && item.getId() == stewItemId || this.headSetting.getValue() && item.getId() == playerHeadId) {
                     player.getSelection().select(SlotFactory.forSlot(slot - 36));
                     Player.getController().useItem(player, player.getWorld(), player.getInventory().getSlot(slot).getStack());
                     player.getSelection().select(SlotFactory.forSlot(player.getHeldSlot().getIndex()));
                     this.timer.reset();
                     return;
                  }
               }
            }

         }
      }
   }

   private int findTotemSlot() {
      Entity player = Player.getPlayerEntity();
      int found = -1;

      for(int slot = 0; slot < 45; ++slot) {
         if (player.getInventory().getSlot(slot).isPresent() && this.isTotem(player.getInventory().getSlot(slot).getStack())) {
            if (slot < 8) {
               found = slot;
            } else {
               this.moveItem(slot, 36 + this.slotSetting.getValue().intValue() - 1);
               found = this.slotSetting.getValue().intValue() - 1;
            }
            break;
         }
      }

      return found;
   }

   private void refillOffhand() {
      if (!this.pauseSetting.getValue() || Player.getScreen().hasBinding(Binding.INVENTORY_SCREEN)) {
         Entity player = Player.getPlayerEntity();
         if (this.mainToggle.getValue() && this.mainToggle.evaluate() && this.modeSetting.getMode() != this.noneMode) {
            for(int slot = 9; slot < 45; ++slot) {
               boolean hotbar = slot >= 36;
               if (player.getInventory().getSlot(slot).isPresent()) {
                  Response item = player.getInventory().getSlot(slot).getStack().getItem();
                  if (item.isStackable() && item.getId() == bowlItemId) {
                     if (this.modeSetting.getMode() == this.bowlMode) {
                        Player.getController().clickSlot(0, slot, 1, 4, Player.getPlayerEntity());
                        return;
                     }

                     if (this.modeSetting.getMode() == this.totemMode && slot != 17) {
                        if (player.getInventory().getSlot(17).isPresent() && player.getInventory().getSlot(17).getStack().getItem().getId() == bowlItemId) {
                           if (player.getInventory().getSlot(17).getStack().getItem().getId() == bowlItemId) {
                              if (hotbar) {
                                 Player.getController().clickSlot(0, slot, 0, 1, Player.getPlayerEntity());
                              } else {
                                 Player.getController().clickSlot(0, slot, 0, 0, Player.getPlayerEntity());
                                 Player.getController().clickSlot(0, 17, 0, 0, Player.getPlayerEntity());
                              }
                           }
                        } else if (hotbar) {
                           this.moveItem(17, slot);
                        } else {
                           Player.getController().clickSlot(0, slot, 0, 0, Player.getPlayerEntity());
                           Player.getController().clickSlot(0, 17, 0, 0, Player.getPlayerEntity());
                           Player.getController().clickSlot(0, slot, 0, 0, Player.getPlayerEntity());
                        }

                        return;
                     }
                  }
               }
            }
         }

         if (this.mainToggle.getValue() && this.swapSetting.getValue()) {
            this.fillOffhandSlot();
         } else {
            if (this.refillSetting.getValue()) {
               for(int slot = 9; slot < 36; ++slot) {
                  if (player.getInventory().getSlot(slot).isPresent()) {
                     ReflectiveWrapper stack = player.getInventory().getSlot(slot).getStack();
                     Response item = stack.getItem();
                     boolean wanted = this.offhandSetting.getValue() && this.isTotem(stack) || this.mainToggle.getValue() && item.getId() == stewItemId || this.headSetting.getValue() && item.getId() == playerHeadId;
                     if (item.isStackable() && wanted) {
                        for(int target = 36; target < 45; ++target) {
                           ReflectiveWrapper targetStack = player.getInventory().getSlot(target).getStack();
                           if (targetStack.isNull() || targetStack.getItem().isEmpty()) {
                              this.moveItem(slot, target);
                              return;
                           }
                        }
                     }
                  }
               }
            }

         }
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   // The first character of the name selects the kind of member handle to build.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (kind != '\u00fc' && kind != '\u00e2' && kind != 'j' && kind != '\u00cc') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'V') {
               handle = lookup.findVirtual(owner, memberName, memberType);
            } else if (kind == '\u00a4') {
               handle = lookup.findStatic(owner, memberName, memberType);
            } else {
               handle = lookup.findSpecial(owner, memberName, memberType, lookup.lookupClass());
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class memberType = field.getType();
            if (kind == '\u00fc') {
               handle = lookup.findGetter(owner, memberName, memberType);
            } else if (kind == '\u00e2') {
               handle = lookup.findSetter(owner, memberName, memberType);
            } else if (kind == 'j') {
               handle = lookup.findStaticGetter(owner, memberName, memberType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, memberType);
            }
         }
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   private static Object link(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decodes the cached name at the index packed into the key, once.
   private static int decodeEntry(long key) {
      int index = (int) (key >>> 46);
      if (linkNames[index] != null) {
         return index;
      }
      Object entry = linkCache[index];
      if (!(entry instanceof String)) {
         return index;
      }
      int shift;
      switch ((int) (key >>> 42 & 0x3fL)) {
         case 0: shift = 4; break;
         case 1: shift = 39; break;
         case 2: shift = 17; break;
         case 3: shift = 51; break;
         case 4: shift = 45; break;
         case 5: shift = 57; break;
         case 6: shift = 28; break;
         case 7: shift = 27; break;
         case 8: shift = 30; break;
         case 9: shift = 2; break;
         case 10: shift = 63; break;
         case 11: shift = 55; break;
         case 12: shift = 10; break;
         case 13: shift = 52; break;
         case 14: shift = 60; break;
         case 15: shift = 43; break;
         case 16: shift = 33; break;
         case 17: shift = 23; break;
         case 18: shift = 34; break;
         case 19: shift = 21; break;
         case 20: shift = 12; break;
         case 21: shift = 47; break;
         case 22: shift = 36; break;
         case 23: shift = 18; break;
         case 24: shift = 7; break;
         case 25: shift = 13; break;
         case 26: shift = 46; break;
         case 27: shift = 8; break;
         case 28: shift = 11; break;
         case 29: shift = 14; break;
         case 30: shift = 20; break;
         case 31: shift = 58; break;
         case 32: shift = 19; break;
         case 33: shift = 32; break;
         case 34: shift = 37; break;
         case 35: shift = 35; break;
         case 36: shift = 40; break;
         case 37: shift = 29; break;
         case 38: shift = 49; break;
         case 39: shift = 0; break;
         case 40: shift = 1; break;
         case 41: shift = 48; break;
         case 42: shift = 5; break;
         case 43: shift = 38; break;
         case 44: shift = 59; break;
         case 45: shift = 16; break;
         case 46: shift = 44; break;
         case 47: shift = 26; break;
         case 48: shift = 53; break;
         case 49: shift = 9; break;
         case 50: shift = 22; break;
         case 51: shift = 56; break;
         case 52: shift = 24; break;
         case 53: shift = 50; break;
         case 54: shift = 62; break;
         case 55: shift = 54; break;
         case 56: shift = 6; break;
         case 57: shift = 31; break;
         case 58: shift = 15; break;
         case 59: shift = 42; break;
         case 60: shift = 41; break;
         case 61: shift = 3; break;
         case 62: shift = 25; break;
         default: shift = 61; break;
      }
      int offset = shift;
      int[] keys = new int[6];
      for (int position = 0; position < 6; position++) {
         int value = (int) (key >>> 7 * (5 - position) & 0x7fL) - offset;
         if (value < 0) {
            value += 128;
         }
         keys[position] = value;
      }
      char[] chars = ((String) entry).toCharArray();
      for (int position = 0; position < chars.length; position++) {
         int value = keys[position % keys.length];
         if (value == 0) {
            break;
         }
         chars[position] ^= value;
      }
      linkNames[index] = new String(chars);
      return index;
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] parameters) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == count) {
               int position = 0;
               while (true) {
                  if (position >= count) {
                     return method;
                  }
                  if (parameterTypes[position] != parameters[position]) {
                     break;
                  }
                  position++;
               }
            }
         }
      }
      return null;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   private static Field resolveField(long key) {
      int index = decodeEntry(key);
      Object entry = linkCache[index];
      if (entry instanceof String) {
         String spec = linkNames[index];
         int start = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         end++;
         Class type = resolveClass(Long.parseLong(spec.substring(end), 36));
         Class current = owner;
         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               linkCache[index] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int position = 0; position < interfaces.length; position++) {
                  Field inherited = findInterfaceField(interfaces[position], name, type);
                  if (inherited != null) {
                     linkCache[index] = inherited;
                     return inherited;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                     .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }
            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(273099752237732L);
            }
         }
      }
      return (Field) entry;
   }

   private static Class resolveClass(long key) {
      int index = decodeEntry(key);
      Object entry = linkCache[index];
      Class type;
      try {
         if (entry instanceof String) {
            type = Class.forName(linkNames[index]);
            linkCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      type = (Class) entry;
      return type;
   }

   private static Method findInterfaceMethod(Class owner, String name, Class returnType, int count, Class[] parameters) {
      Method method = findDeclaredMethod(owner, name, returnType, count, parameters);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int position = 0; position < interfaces.length; position++) {
            Method inherited = findInterfaceMethod(interfaces[position], name, returnType, count, parameters);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   private static Field findInterfaceField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int position = 0; position < interfaces.length; position++) {
            Field inherited = findInterfaceField(interfaces[position], name, type);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   private static Method resolveMethod(long key) {
      int index = decodeEntry(key);
      Object entry = linkCache[index];
      if (entry instanceof String) {
         String spec = linkNames[index];
         int start = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         int count = -1;
         int position = end;
         do {
            count++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);
         int parameterCount = count - 1;
         Class[] parameters = new Class[parameterCount];
         Class returnType = null;
         int cursor = end + 1;
         for (int part = 0; part < count; part++) {
            int next = spec.indexOf(8, cursor);
            returnType = resolveClass(Long.parseLong(spec.substring(cursor, next), 36));
            if (part < parameterCount) {
               parameters[part] = returnType;
            }
            cursor = next + 1;
         }
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameters);
            if (method != null) {
               linkCache[index] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(273099752237732L);
            }
         }
         Class searched = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int part = 0; part < interfaces.length; part++) {
                  Method method = findInterfaceMethod(interfaces[part], name, returnType, parameterCount, parameters);
                  if (method != null) {
                     linkCache[index] = method;
                     return method;
                  }
               }
            }
            if (searched.getName().equals("java.lang.Object")) {
               break;
            }
            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(273099752237732L);
            }
         }
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
               .append(name).append('(');
         int part = 0;
         while (part < parameterCount) {
            buffer.append(parameters[part].getName());
            if (++part < parameterCount) {
               buffer.append(", ");
            }
         }
         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }
      return (Method) entry;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Each cell holds the lazily linked call site that yields one obfuscated text.
   private static String linkedText(int cell, int id, long key) {
      Linkage linked = Linkage.cells.get(cell);
      if (linked == null) {
         try {
            linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(cell, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(OffhandManager.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType textSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle linkerHandle() {
      Linkage linked = Linkage.cells.get(29);
      if (linked == null) {
         try {
            linked = Linkage.keep(29, MethodHandles.lookup().findStatic(OffhandManager.class, "", linkerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(29, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(29, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType linkerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(30);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
