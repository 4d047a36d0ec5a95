/*
 * Moves stacks from the main inventory rows into the hotbar, driven by module settings, a worker
 * task and a queue of clicks, with a reflective linking layer underneath. onEnable checks that
 * some hotbar slot needs filling and some inventory stack qualifies, simulates the inventory key
 * and starts runTask. runTask waits for the inventory screen, picks source slots, sleeps a rolled
 * delay between steps and queues ClickAction2 objects, which onUpdate drains and executes. Once
 * runTask sets finished, the next onUpdate closes the screen and disables the module. The static
 * half resolves classes, fields and methods from keyed descriptors in lookupCache and lookupNames,
 * then binds them to call sites that relink to the resolved handle after their first call.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class InventoryRefiller extends Module {
   /**
    * These are the three choices behind modeSetting. checkSlot, runTask and hasCandidates pass
    * true to ItemValidator.isValid when primaryMode or tertiaryMode is active, and false when
    * secondaryMode is active.
    */
   private Mode primaryMode;
   private Mode secondaryMode;
   private Mode tertiaryMode;
   private ModeManager modeSetting;
   /**
    * This is the item list that checkSlot matches hotbar stacks against. The constructor nests it
    * under matchExisting.
    */
   private ItemPanel hotbarItems;
   /**
    * runTask captures this once the inventory screen appears. Every queued click reads its window
    * id, and the click loop stops when the player's current screen no longer equals it.
    */
   private ScreenWrapper screen;
   private BooleanSetting stepByRow;
   private BooleanSetting shuffleSlots;
   private BooleanSetting matchExisting;
   private RangedStat clickDelay;
   /**
    * runTask fills this queue and onUpdate empties it. runTask also polls it to learn when every
    * queued click has run, so both sides touch it.
    */
   private Queue<ClickAction2> pendingClicks;
   /**
    * runTask sets this when it ends normally or finds nothing to do. onUpdate reads and clears it,
    * then closes the screen and disables the module.
    */
   private boolean finished;
   /**
    * Adds 0 to 9 ms of extra delay, used only before the single-click path in runTask.
    */
   private Random random;

   /**
    * Builds every setting and registers them through addSettings at the end. Each label comes from
    * a readText method, and each of those methods links its own call site.
    */
   public InventoryRefiller() {
      super(Strings.get(499), Strings.get(500));
      this.primaryMode = new Mode(readText0(501, 325804953366962L));
      this.secondaryMode = new Mode(readText1(502, 325804953366962L));
      this.tertiaryMode = new Mode(readText2(503, 325804953366962L));
      this.modeSetting = ModeManager.create(this, readText3(504, 325804953366962L), this.primaryMode, new Mode[]{this.primaryMode, this.secondaryMode, this.tertiaryMode});
      this.hotbarItems = ItemPanel.create(this, readText4(505, 325804953366962L), readText5(506, 325804953366962L), ItemPanel.GREEN, Collections.emptyList());
      this.stepByRow = BooleanSetting.create(this, readText6(507, 325804953366962L), false);
      this.shuffleSlots = BooleanSetting.create(this, readText7(508, 325804953366962L), false);
      this.matchExisting = BooleanSetting.createLabeled(this, readText8(509, 325804953366962L), false, readText9(510, 325804953366962L));
      // RangedStat receives these five numbers. runTask casts each roll() result to long and
      // sleeps that many milliseconds around a click.
      this.clickDelay = RangedStat.createSimple(this, readText10(511, 325804953366962L), readText11(512, 325804953366962L), readText12(513, 325804953366962L), 0.0D, 75.0D, 125.0D, 200.0D, 5.0D);
      this.pendingClicks = new ConcurrentLinkedQueue<>();
      this.random = new Random();
      // Nests hotbarItems under matchExisting, which is the setting that makes findHotbarSlots
      // consult checkSlot and this item list.
      this.matchExisting.setChildren(this.hotbarItems);
      this.addSettings(this.stepByRow, this.shuffleSlots, this.matchExisting, this.hotbarItems, this.clickDelay, this.modeSetting);
   }

   /**
    * Returns true when a hotbar stack should be replaced. A stack that passes ItemValidator for
    * the active mode is kept. A stack matching hotbarItems is kept only if it is the first of its
    * item class in seen, and it is then recorded there. Example: two matching stacks of one item
    * class in hotbar slots 0 and 4 give false for slot 0 and true for slot 4. Any stack matching
    * neither test also gives true.
    */
   private boolean checkSlot(Response response, ReflectiveWrapper stack, List<ReflectiveWrapper> seen) {
      if (ItemValidator.isValid(stack, this.modeSetting.getMode().equals(this.tertiaryMode) || this.modeSetting.getMode().equals(this.primaryMode))) {
         return false;
      } else if (this.hotbarItems.matches(stack)) {
         if (!this.isDuplicate(stack, seen)) {
            seen.add(stack);
            return false;
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * When finished is set, closes any open screen, clears the flag and disables the module, so the
    * next enable starts with finished false. Otherwise it executes the queued clicks in the order
    * runTask added them. runTask's final wait loop only ends after this drain has emptied the
    * queue.
    */
   public void onUpdate(UpdateEvent event) {
      if (this.finished) {
         if (!Player.getScreen().isNull()) {
            Player.getPlayerEntity().closeScreen();
         }

         this.finished = false;
         this.setEnabled(false);
      } else {
         while(!this.pendingClicks.isEmpty()) {
            this.pendingClicks.poll().execute();
         }

      }
   }

   /**
    * Returns true when seen holds another stack whose item handle is an instance of the runtime
    * class of this stack's item handle. The inner loop skips entries equal to the stack itself, so
    * a stack never counts as its own duplicate. An empty seen list gives false.
    */
   private boolean isDuplicate(ReflectiveWrapper stack, List<ReflectiveWrapper> seen) {
      Iterator<ReflectiveWrapper> iterator = seen.iterator();

      while(true) {
         ReflectiveWrapper other;
         do {
            do {
               if (!iterator.hasNext()) {
                  return false;
               }

               other = iterator.next();
            } while(stack.equals(other));
         } while(!stack.getItem().getHandle().getClass().isInstance(other.getItem().getHandle()));

         return true;
      }
   }

   /**
    * Only records the click. Nothing reaches the game until onUpdate polls the entry and calls
    * execute.
    */
   private void enqueueClick(int windowId, int slot, int button, int mode) {
      this.pendingClicks.add(new ClickAction2(windowId, slot, button, mode));
   }

   @Override
   public void runTask() {
      // Polls for the inventory screen that onEnable's simulated key press should open, sleeping
      // 10 ms before each check. attempts is raised before the test, so at most five checks happen
      // and the sixth pass breaks without checking.
      try {
         int attempts = 0;

         while(true) {
            Thread.sleep(10L);
            ++attempts;
            if (attempts > 5) {
               break;
            }

            if (Player.getScreen().hasBinding(Binding.INVENTORY_SCREEN)) {
               this.screen = new ScreenWrapper(Player.getScreen().getHandle());
               break;
            }
         }

         // If the screen never appeared, setting finished makes the next onUpdate disable the
         // module.
         if (!Player.getScreen().hasBinding(Binding.INVENTORY_SCREEN)) {
            this.finished = true;
         } else {
            List<Integer> candidates = new ArrayList<>();
            List<Integer> selected = new ArrayList<>();
            int rowStep = 0;
            // These are the target hotbar indices, in order 0 to 8. The size of this list caps how
            // many stacks get moved.
            List<Integer> hotbarSlots = this.findHotbarSlots();

            // Walks the inventory either slot by slot or column by column.
            int slot = 9;
            // Scans container slots 9 to 35. A slot becomes a candidate when its stack is
            // non-null, non-empty and passes ItemValidator for the active mode.
            while(slot < 36) {
               ReflectiveWrapper stack = this.screen.getContainer().getSlots().get(slot).getStack();
               if (!stack.isNull() && !stack.getItem().isEmpty() && ItemValidator.isValid(stack, this.modeSetting.getMode().equals(this.tertiaryMode) || this.modeSetting.getMode().equals(this.primaryMode))) {
                  candidates.add(slot);
               }

               // With stepByRow on, the walk goes down columns. It visits 9, 18 and 27, and after
               // the third step 36 becomes 36 + 1 - 27 = 10, giving 10, 19, 28 and so on. After 35
               // the step lands on 44, which is mapped to 36 so the loop ends instead of
               // restarting at 44 + 1 - 27 = 18.
               if (this.stepByRow.getValue()) {
                  slot += 9;
                  if (++rowStep == 3) {
                     slot = slot == 44 ? 36 : slot + 1 - 27;
                     rowStep = 0;
                  }
                  continue;
               }

               ++slot;
            }

            // When no slot qualifies there is nothing to move, so the task ends at once.
            if (candidates.isEmpty()) {
               this.finished = true;
            } else {
               // Shuffling happens before the list is trimmed, so it changes which candidates get
               // moved, not only the order.
               if (this.shuffleSlots.getValue()) {
                  Collections.shuffle(candidates);
               }

               // Takes the first candidates up to the number of target slots. Example: 3 hotbar
               // targets and 7 candidates select 3 candidates; 5 targets and 2 candidates select
               // both.
               for(int position = 0; position < hotbarSlots.size() && position < candidates.size(); ++position) {
                  selected.add(candidates.get(position));
               }

               // index pairs the n-th selected candidate with the n-th entry of hotbarSlots. It
               // never runs past hotbarSlots, because selected is never longer than that list.
               int index = 0;
               for (Integer candidate : selected) {
                  // Stops as soon as the captured screen is null or no longer the player's current
                  // screen. Setting finished lets onUpdate close and disable.
                  if (this.screen.isNull() || !Player.getScreen().equals(this.screen)) {
                     this.finished = true;
                     return;
                  }

                  boolean swap = false;
                  int hotbarSlot = 0;
                  // A swap happens only when matchExisting is on and the paired hotbar slot
                  // already holds a non-empty stack. In every other case the single-click path is
                  // taken.
                  if (this.matchExisting.getValue()) {
                     hotbarSlot = hotbarSlots.get(index);
                     ReflectiveWrapper current = Player.getPlayerEntity().getInventory().getStack(hotbarSlot);
                     if (!current.isNull() && !current.getItem().isEmpty()) {
                        swap = true;
                     }
                  }

                  if (swap) {
                     // Swap the stack into the occupied hotbar slot and put the old one back.
                     this.enqueueClick(this.screen.getContainer().getWindowId(), candidate, 0, 0);
                     Thread.sleep((long)this.clickDelay.roll());
                     // In this container, hotbar index h is slot 36 + h; for example, hotbar index
                     // 2 is slot 38. Each of the three mode-0 clicks is followed by its own rolled
                     // delay.
                     this.enqueueClick(this.screen.getContainer().getWindowId(), 36 + hotbarSlot, 0, 0);
                     Thread.sleep((long)this.clickDelay.roll());
                     this.enqueueClick(this.screen.getContainer().getWindowId(), candidate, 0, 0);
                     Thread.sleep((long)this.clickDelay.roll());
                  } else {
                     // This path sleeps the rolled delay plus 0 to 9 ms, then queues one click
                     // with mode 1 instead of the three-click exchange.
                     Thread.sleep((long)this.clickDelay.roll() + this.random.nextInt(10));
                     this.enqueueClick(this.screen.getContainer().getWindowId(), candidate, 0, 1);
                  }

                  ++index;
               }

               // Waits in 5 ms steps until onUpdate has executed every queued click. Setting
               // finished earlier would send onUpdate into its close-and-disable branch, which
               // does not drain the queue.
               while(!this.pendingClicks.isEmpty()) {
                  Thread.sleep(5L);
               }

               this.finished = true;
            }
         }
      } catch (Exception ignored) {
      }

   }

   @Override
   public void onEnable() {
      // Disables the module immediately when no hotbar slot is a target or no inventory stack
      // qualifies, so runTask only starts with work to do.
      if (this.findHotbarSlots().size() == 0) {
         this.setEnabled(false);
      } else {
         if (!this.hasCandidates()) {
            this.setEnabled(false);
         } else {
            // Marks the inventory key as pressed, fires one press and releases it. The game is
            // expected to open the inventory screen, which runTask then polls for.
            int keyCode = Player.getState().inventoryKey().getKeyCode();
            KeyBinds.setPressed(keyCode, true);
            KeyBinds.press(keyCode);
            KeyBinds.setPressed(keyCode, false);
            this.startTask(0L, false);
         }
      }

   }

   /**
    * Applies the same test as runTask's scan, but to player inventory indices 9 to 35. The loop
    * keeps going after a match, and only the yes or no result is used.
    */
   private boolean hasCandidates() {
      boolean found = false;

      for(int slot = 9; slot < 36; ++slot) {
         ReflectiveWrapper stack = Player.getPlayerEntity().getInventory().getStack(slot);
         if (!stack.isNull() && !stack.getItem().isEmpty() && ItemValidator.isValid(stack, this.modeSetting.getMode().equals(this.tertiaryMode) || this.modeSetting.getMode().equals(this.primaryMode))) {
            found = true;
         }
      }

      return found;
   }

   /**
    * Collects hotbar indices 0 to 8 that should receive a stack. A slot whose handle is null
    * always counts. With matchExisting on, checkSlot decides, and seen is shared across the nine
    * slots so only the first stack of each matching item class is kept. With it off, a stack
    * counts only if its string form contains the text returned by readText13.
    */
   private List<Integer> findHotbarSlots() {
      List<ReflectiveWrapper> seen = new ArrayList<>();
      List<Integer> slots = new ArrayList<>();
      Object[] items = Player.getPlayerEntity().getInventory().getRawItems();

      for(int slot = 0; slot < 9; ++slot) {
         ReflectiveWrapper stack = new ReflectiveWrapper(items[slot]);
         if (stack.isNull()) {
            slots.add(slot);
         } else if (this.matchExisting.getValue()) {
            if (this.checkSlot(stack.getItem(), stack, seen)) {
               slots.add(slot);
            }
         } else if (stack.toString().contains(readText13(514, 325804953366962L))) {
            slots.add(slot);
         }
      }

      return slots;
   }

   /**
    * For each index this holds a String until resolution, then the resolved Class, Field or
    * Method. The sibling array lookupNames holds the decoded descriptor text for the same index.
    */
   private static final Object[] lookupCache = new Object[5];
   private static final String[] lookupNames = new String[5];

   static {
      // Runs when the class initialises, so both tables are filled before any resolve call can
      // read them.
      initTables();
   }

/**
 * Resolves a Field from a descriptor made of three parts separated by char 8: the owner key in
 * base 36, the field name and the type key in base 36. For each class it checks the declared
 * fields first, then its interfaces depth first, and then moves to the superclass, stopping after
 * java.lang.Object. The Field found is cached in lookupCache. If nothing matches, it throws a
 * RuntimeException naming the owner, type and field.
 */
private static Field resolveField(long key) {
    int index = InventoryRefiller.ensureDecoded(key);
    Object cached = lookupCache[index];
    if (!(cached instanceof String)) {
        return (Field)cached;
    }
    String descriptor = lookupNames[index];
    int end = descriptor.indexOf(8);
    // The key is parsed in radix 36, where "z" is 35 and "10" is 36.
    Class owner = InventoryRefiller.resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
    int start = end + 1;
    end = descriptor.indexOf(8, start);
    String name = descriptor.substring(start, end);
    start = end;
    end = start + 1;
    Class type = InventoryRefiller.resolveClass(Long.parseLong(descriptor.substring(end), 36));
    Class current = owner;
    do {
        Field field;
        if ((field = InventoryRefiller.findDeclaredField(current, name, type)) != null) {
            lookupCache[index] = field;
            return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
            int position = 0;
            while (position < interfaces.length) {
                field = InventoryRefiller.findInheritedField(interfaces[position], name, type);
                if (field != null) {
                    lookupCache[index] = field;
                    return field;
                }
                ++position;
            }
        }
        if (current.getName().equals("java.lang.Object")) break;
        if ((current = current.getSuperclass()) != null) continue;
        // When getSuperclass returns null, as it does for interfaces and primitives, the walk
        // continues from the class resolved by this fixed key instead of ending.
        current = InventoryRefiller.resolveClass(242808632571923L);
    } while (true);
    StringBuffer buffer = new StringBuffer();
    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
    throw new RuntimeException(buffer.toString());
}

/**
 * Looks only at fields declared directly on owner. The type is compared by identity, so a field
 * whose type is a subtype or supertype does not match.
 */
private static Field findDeclaredField(Class owner, String name, Class type) {
    for (Field field : owner.getDeclaredFields()) {
        if (!field.getName().equals(name) || field.getType() != type) continue;
        return field;
    }
    return null;
}

/**
 * Searches owner and then each superinterface recursively, depth first. The first match found is
 * returned.
 */
private static Field findInheritedField(Class owner, String name, Class type) {
    Field field;
    Class[] interfaces;
    if ((field = InventoryRefiller.findDeclaredField(owner, name, type)) != null) {
        return field;
    }
    if ((interfaces = owner.getInterfaces()) != null) {
        int position = 0;
        while (position < interfaces.length) {
            field = InventoryRefiller.findInheritedField(interfaces[position], name, type);
            if (field != null) {
                return field;
            }
            ++position;
        }
    }
    return null;
}

/**
 * A String in the slot means the class is not loaded yet: it is loaded by its decoded name, and
 * the Class replaces the String in the slot. Any other content is returned as is; slot 1, for
 * instance, yields Integer.TYPE without loading anything. A load failure becomes a
 * RuntimeException carrying the original exception's text.
 */
private static Class resolveClass(long key) {
    int index = InventoryRefiller.ensureDecoded(key);
    Object cached = lookupCache[index];
    try {
        if (cached instanceof String) {
            Class clazz = Class.forName(lookupNames[index]);
            lookupCache[index] = clazz;
            return clazz;
        }
    } catch (Exception exception) {
        throw new RuntimeException(exception.toString());
    }
    return (Class)cached;
}

/**
 * The descriptor holds the owner key, the name, and then type keys that each end in char 8. The
 * counting loop gives one token per type. Example: three type keys a, b and r after the name give
 * tokenCount 3, two parameters a and b, and return type r. The result is cached like a field, and
 * a failed search throws with the full signature in the message.
 */
private static Method resolveMethod(long key) {
    int index = InventoryRefiller.ensureDecoded(key);
    Object cached = lookupCache[index];
    if (!(cached instanceof String)) {
        return (Method)cached;
    }
    String descriptor = lookupNames[index];
    int end = descriptor.indexOf(8);
    Class owner = InventoryRefiller.resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
    int start = end + 1;
    String name = descriptor.substring(start, start = descriptor.indexOf(8, start));
    int tokenCount = -1;
    int position = start;
    do {
        ++tokenCount;
    } while ((position = descriptor.indexOf(8, ++position)) > -1);
    // The last type in the descriptor is the return type, the others are the parameters.
    Class[] parameterTypes = new Class[tokenCount - 1];
    Class returnType = null;
    int offset = start + 1;
    int token = 0;
    while (token < tokenCount) {
        position = descriptor.indexOf(8, offset);
        // returnType is overwritten with each resolved type in turn, so after the loop it holds
        // the last one.
        returnType = InventoryRefiller.resolveClass(Long.parseLong(descriptor.substring(offset, position), 36));
        if (token < parameterTypes.length) {
            parameterTypes[token] = returnType;
        }
        offset = position + 1;
        ++token;
    }
    Class current = owner;
    // The first pass checks only declared methods up the superclass chain. A method on a class
    // therefore wins over one reachable only through an interface, which the second pass from
    // owner looks for.
    do {
        Method method;
        if ((method = InventoryRefiller.findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes)) != null) {
            lookupCache[index] = method;
            return method;
        }
        if (current.getName().equals("java.lang.Object")) break;
        if ((current = current.getSuperclass()) != null) continue;
        current = InventoryRefiller.resolveClass(242808632571923L);
    } while (true);
    current = owner;
    do {
        Method method;
        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null) {
            int interfaceIndex = 0;
            while (interfaceIndex < interfaces.length) {
                method = InventoryRefiller.findInheritedMethod(interfaces[interfaceIndex], name, returnType, parameterTypes.length, parameterTypes);
                if (method != null) {
                    lookupCache[index] = method;
                    return method;
                }
                ++interfaceIndex;
            }
        }
        if (current.getName().equals("java.lang.Object")) break;
        if ((current = current.getSuperclass()) != null) continue;
        current = InventoryRefiller.resolveClass(242808632571923L);
    } while (true);
    StringBuffer buffer = new StringBuffer();
    buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
    position = 0;
    while (position < parameterTypes.length) {
        buffer.append(parameterTypes[position].getName());
        if (++position < parameterTypes.length) {
            buffer.append(", ");
        }
    }
    buffer.append(')');
    throw new RuntimeException(buffer.toString());
}

/**
 * A match needs the exact name, the identical return type, the same parameter count and identical
 * parameter types in order. For a method with no parameters, the inner loop returns at its first
 * test.
 */
private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    for (Method method : owner.getDeclaredMethods()) {
        if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
        Class[] declaredTypes = method.getParameterTypes();
        if (declaredTypes.length != parameterCount) continue;
        int position = 0;
        while (true) {
            if (position >= parameterCount) {
                return method;
            }
            if (declaredTypes[position] != parameterTypes[position]) break;
            ++position;
        }
    }
    return null;
}

/**
 * Checks owner first, then recurses into each superinterface in declaration order. The first match
 * ends the search.
 */
private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method method;
    Class[] interfaces;
    if ((method = InventoryRefiller.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
        return method;
    }
    if ((interfaces = owner.getInterfaces()) != null) {
        int position = 0;
        while (position < interfaces.length) {
            method = InventoryRefiller.findInheritedMethod(interfaces[position], name, returnType, parameterCount, parameterTypes);
            if (method != null) {
                return method;
            }
            ++position;
        }
    }
    return null;
}

// Decodes the cached name for the given key once and stores it in lookupNames.
private static int ensureDecoded(long key) {
    // Bits 46 and up of key give the table index. The method returns early when the name is
    // already decoded or the slot no longer holds a String.
    int index = (int)(key >>> 46);
    if (lookupNames[index] != null) {
        return index;
    }
    Object encoded = lookupCache[index];
    if (!(encoded instanceof String)) {
        return index;
    }
    // Six bits taken from key pick one of 64 shifts through the switch. Selector 63, which no case
    // lists, falls through to the default.
    int selector = (int)(key >>> 42 & 63L);
    int shift = 0;
    switch (selector) {
        case 0: {
            shift = 11;
            break;
        }
        case 1: {
            shift = 53;
            break;
        }
        case 2: {
            shift = 24;
            break;
        }
        case 3: {
            shift = 52;
            break;
        }
        case 4: {
            shift = 15;
            break;
        }
        case 5: {
            shift = 7;
            break;
        }
        case 6: {
            shift = 20;
            break;
        }
        case 7: {
            shift = 14;
            break;
        }
        case 8: {
            shift = 32;
            break;
        }
        case 9: {
            shift = 62;
            break;
        }
        case 10: {
            shift = 39;
            break;
        }
        case 11: {
            shift = 26;
            break;
        }
        case 12: {
            shift = 60;
            break;
        }
        case 13: {
            shift = 31;
            break;
        }
        case 14: {
            shift = 33;
            break;
        }
        case 15: {
            shift = 37;
            break;
        }
        case 16: {
            shift = 45;
            break;
        }
        case 17: {
            shift = 48;
            break;
        }
        case 18: {
            shift = 0;
            break;
        }
        case 19: {
            shift = 42;
            break;
        }
        case 20: {
            shift = 29;
            break;
        }
        case 21: {
            shift = 28;
            break;
        }
        case 22: {
            shift = 8;
            break;
        }
        case 23: {
            shift = 12;
            break;
        }
        case 24: {
            shift = 13;
            break;
        }
        case 25: {
            shift = 10;
            break;
        }
        case 26: {
            shift = 56;
            break;
        }
        case 27: {
            shift = 50;
            break;
        }
        case 28: {
            shift = 63;
            break;
        }
        case 29: {
            shift = 25;
            break;
        }
        case 30: {
            shift = 16;
            break;
        }
        case 31: {
            shift = 47;
            break;
        }
        case 32: {
            shift = 49;
            break;
        }
        case 33: {
            shift = 40;
            break;
        }
        case 34: {
            shift = 17;
            break;
        }
        case 35: {
            shift = 44;
            break;
        }
        case 36: {
            shift = 23;
            break;
        }
        case 37: {
            shift = 36;
            break;
        }
        case 38: {
            shift = 4;
            break;
        }
        case 39: {
            shift = 58;
            break;
        }
        case 40: {
            shift = 27;
            break;
        }
        case 41: {
            shift = 2;
            break;
        }
        case 42: {
            shift = 38;
            break;
        }
        case 43: {
            shift = 22;
            break;
        }
        case 44: {
            shift = 21;
            break;
        }
        case 45: {
            shift = 9;
            break;
        }
        case 46: {
            shift = 46;
            break;
        }
        case 47: {
            shift = 59;
            break;
        }
        case 48: {
            shift = 3;
            break;
        }
        case 49: {
            shift = 43;
            break;
        }
        case 50: {
            shift = 5;
            break;
        }
        case 51: {
            shift = 30;
            break;
        }
        case 52: {
            shift = 57;
            break;
        }
        case 53: {
            shift = 35;
            break;
        }
        case 54: {
            shift = 6;
            break;
        }
        case 55: {
            shift = 51;
            break;
        }
        case 56: {
            shift = 19;
            break;
        }
        case 57: {
            shift = 34;
            break;
        }
        case 58: {
            shift = 54;
            break;
        }
        case 59: {
            shift = 1;
            break;
        }
        case 60: {
            shift = 41;
            break;
        }
        case 61: {
            shift = 55;
            break;
        }
        case 62: {
            shift = 18;
            break;
        }
        default: {
            shift = 61;
        }
    }
    // Each key comes from a 7-bit field of key, read from bits 35 to 41 down to bits 0 to 6, minus
    // shift and wrapped into 0 to 127. Example: a field value of 5 with shift 11 gives -6, stored
    // as 122.
    int[] keys = new int[6];
    int position = 0;
    while (position < keys.length) {
        int value = (int)(key >>> 7 * (5 - position) & 127L) - shift;
        keys[position] = value < 0 ? value + 128 : value;
        ++position;
    }
    char[] chars = ((String)encoded).toCharArray();
    position = 0;
    // Characters are XORed with the six keys in turn, so the character at position 7 uses keys[1].
    // A zero key stops decoding, and the rest of the text stays as it was.
    while (position < chars.length) {
        int mask = keys[position % keys.length];
        if (mask == 0) break;
        chars[position] = (char)(chars[position] ^ (char)mask);
        ++position;
    }
    // Storing the result here makes later calls return from the first check without decoding
    // again.
    lookupNames[index] = new String(chars);
    return index;
}

   /**
    * The first character of descriptor selects the handle kind. For fields, 't' makes a getter,
    * 246 a setter, 'x' a static getter and 221 a static setter. For methods, 'L' makes a virtual
    * handle, 218 a static one, and any other value a special one invoked from the lookup class.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
      char kind = descriptor.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 't' && kind != 246 && kind != 'x' && kind != 221) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'L') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (kind == 218) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, lookup.lookupClass());
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kind == 't') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (kind == 246) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (kind == 'x') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // Inserts an ignored long parameter at the last position so the handle accepts the
         // trailing key argument every call site passes. Example: a resolved (Object,int)void
         // handle becomes (Object,int,long)void.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception exception) {
         StringBuilder builder = new StringBuilder();
         // The message names the exception class, then the field or method if one was resolved
         // before the failure, then the exception text.
         builder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * The first target collects every call argument into an Object[] and forwards it to linkCall.
    * The lookup, the site, descriptor and type are bound in front of that array, and
    * explicitCastArguments makes the target match the call-site type exactly.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle collector = MethodHandles.insertArguments(linkCallHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, descriptor, type});
         MethodHandle target = MethodHandles.explicitCastArguments(collector, type);
         site.setTarget(target);
         return site;
      } catch (Exception exception) {
         throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), exception);
      }
   }

   /**
    * Reads the key from the last argument and resolves the real handle. It then points the site at
    * that handle, so later calls skip linking, and runs this first call by spreading the same
    * argument array.
    */
   private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long)arguments[arguments.length - 1]).longValue());
         MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(target);
         MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
         return spreader.invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The generic cast lets any throwable, checked or not, pass through unwrapped. The method never
    * returns normally; the return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * The first call links a call site and stores it, or the LinkageError raised while linking, in
    * cell 0. Later calls reuse that cell, and a stored error is thrown again each time.
    * invokeExact needs the target type to be exactly (int,long)String, as stringType builds it.
    */
   private static String readText0(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Caches a handle to the bootstrap method in cell 1. A reflective failure is turned into a
    * LinkageError by failure and stored in its place.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(InventoryRefiller.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the bootstrap signature that CallSiteCache.site checks the produced site against.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * This (int,long)String type is both the call-site type of every readText method and the exact
    * type their invokeExact calls use.
    */
   private static MethodType stringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like readText0 but uses cell 2. Each readText method owns a separate cell, so their
    * call sites link and fail independently.
    */
   private static String readText1(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText2(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText3(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText4(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText5(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText6(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText7(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(8, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText8(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(9, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText9(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(10, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Uses cell 11. The readText cells run 0 and 2 to 13, then 15; cells 1 and 14 hold the two
    * shared method handles.
    */
   private static String readText10(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(11, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText11(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(12, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String readText12(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(13, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Caches in cell 14 a handle to the five-parameter linker that bootstrap wraps with
    * asCollector.
    */
   private static MethodHandle linkCallHandle() {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(14, MethodHandles.lookup().findStatic(InventoryRefiller.class, "", linkCallType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(14, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(14, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Must match linkCall's parameters and return type, or the lookup in linkCallHandle fails.
    */
   private static MethodType linkCallType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same pattern as the other readText methods, using cell 15. findHotbarSlots tests hotbar
    * stacks against its result on every call.
    */
   private static String readText13(int index, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(15, CallSiteCache.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Slot 1 is preset with Integer.TYPE and its name, so ensureDecoded and resolveClass return
    * without decoding or loading. The other four slots hold Strings, which marks them unresolved.
    */
   private static void initTables() {
      Object[] cache = lookupCache;
      cache[0] = "";
      cache[1] = Integer.TYPE;
      lookupNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Each cell holds one entry that stores either a linked value or the LinkageError from linking.
    * Once a cell is set it is never replaced.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(16);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null means that when two threads link the same cell together, only
         // the first entry is kept and both callers get it back.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(cell);
      }

      /**
       * Throws the stored error on every read, so a failed link fails each later call the same
       * way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Accepts only a CallSite whose target type equals arguments[2], the requested MethodType.
       * Errors propagate unchanged, and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)made).getTarget().type().equals(arguments[2])) {
               return made;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup. The result is
       * passed through an identity handle for the class in arguments[2] so it is cast to that
       * type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object result = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(result);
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
       * Reuses the cause when it is already a LinkageError. Otherwise it maps NoSuchFieldException
       * to NoSuchFieldError, NoSuchMethodException to NoSuchMethodError and IllegalAccessException
       * to IllegalAccessError, and anything else to IncompatibleClassChangeError. The new error's
       * cause is the original's cause, or the original itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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
      }

      /**
       * Uses the same generic cast as rethrow, so any throwable leaves the readText methods
       * unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
