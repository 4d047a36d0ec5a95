package app.linkage;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class PlayerHighlight extends Module {

    private BooleanSetting teamCheck = BooleanSetting.createLabeled(this, decodeString0(672, 298757406332372L), false, decodeString1(673, 298757406332372L));
    private BooleanSetting throughWallsCheck = BooleanSetting.createLabeled(this, decodeString2(674, 298757406332372L), false, decodeString3(675, 298757406332372L));
    private ColorSetting hiddenColor = ColorSetting.create(this, decodeString4(676, 298757406332372L), new Color(255, 0, 0));
    private BooleanSetting colorByVisibility = BooleanSetting.createLabeled(this, decodeString5(677, 298757406332372L), true, decodeString6(678, 298757406332372L));
    private ColorSetting visibleColor = ColorSetting.create(this, decodeString7(679, 298757406332372L), new Color(255, 255, 0));

    private boolean rendering;
    private Entity trackedEntity;
    
    private int renderPass;
    
    public PlayerHighlight() {
        super(Strings.get(670), 0xFF00FF00, Category.amber, Strings.get(671));
        this.addSettings(teamCheck, throughWallsCheck.setChildren(hiddenColor, colorByVisibility.setChildren(visibleColor)), hiddenColor, colorByVisibility, visibleColor);
    }
    
    @Override
    public void onRenderTick(PlayerTickEvent tickEvent) {
        if (tickEvent.getPlayer().hasBinding(Binding.SELF)) return;
        RenderEvent event = (RenderEvent) tickEvent.getForgeEvent();
        if (!this.rendering) return;
        if (Client.getInstance().isPaused()) return;
        
        tickEvent.getForgeEvent().setCanceled(true);
        event.setHidden(false);
        event.setOverlayHidden(false);
        event.setFogHidden(false);
    }
    public void onEntityRenderPre(PositionEvent event) {
        if (!this.rendering) return;
        if (Client.getInstance().isPaused()) return;
        Entity localPlayer = Client.getPlayer();
        if (event.getEntity().equals(localPlayer)) return;
        event.setCanceled(true);
    }
    public void onPlayerRenderPre(EventHandler event) {
        if (ClientCore.instance.getSettings().matches(event.getEntityPlayer()) && this.teamCheck.getValue()) return;
        if (this.throughWallsCheck.getValue()) {
            if (this.trackedEntity != null) {
                this.trackedEntity.setGlowing(false);
                this.trackedEntity = null;
            }
            return;
        }
        if (event.getEntityPlayer().hasBinding(Binding.PLAYER) && !event.getEntityPlayer().hasBinding(Binding.SELF)) {
            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);             GL11.glPolygonOffset(1f, -1100000);
        }
    }
    @Override
    public void onHandRender(EntityFireAction event) {
        if (this.rendering) {
            if (Client.getInstance().isPaused()) return;
            ((HandRenderEvent) event.getForgeEvent()).setMode(0);
        }
    }
    @Override
	public void onModelRender(EntityEvent event) {
        if (!event.getEntity().hasBinding(Binding.PLAYER) || event.getEntity().hasBinding(Binding.SELF)) return;
        if (!this.throughWallsCheck.getValue()) return;
        
        if (this.rendering) {
            if (this.renderPass == 1) {
                RenderUtil.setColor(this.colorByVisibility.getValue() ? this.visibleColor.getColor() : this.hiddenColor.getColor());
            }
            
            if (this.renderPass == 2) {
                RenderUtil.setColor(this.hiddenColor.getColor());
            }
        }
    }

    public void onEntityRenderPost(EventListener event) {
        if (ClientCore.instance.getSettings().matches(event.getEntityPlayer()) && this.teamCheck.getValue()) return;
        ChamsModule chams = ClientCore.instance.getModules().get(ChamsModule.class);
        
        if (rendering || renderPass == 3 || (chams.isEnabled() && chams.isVisible()))
            return;
        
        if (!this.throughWallsCheck.getValue()) {
            if (event.getEntityPlayer().hasBinding(Binding.PLAYER) && !event.getEntityPlayer().hasBinding(Binding.SELF)) {
                GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL); GL11.glPolygonOffset(1.0F, 1100000);
            }
            return;
        }

        
        if (!event.getEntityPlayer().isRenderable()) return;
        if (!event.getRenderer().isReady()) return;
        if (event.getEntityPlayer().hasBinding(Binding.SELF)) return;
        
        if (Build.getVersion() == 13) {
            event.setCanceled(true);
        }
        
        Entity entityPlayer = event.getEntityPlayer();
        double x = entityPlayer.getPrevX() + (entityPlayer.getX() - entityPlayer.getPrevX()) * event.getPartialTicks() - Client.getCamera().getX();
        double y = entityPlayer.getPrevY() + (entityPlayer.getY() - entityPlayer.getPrevY()) * event.getPartialTicks() - Client.getCamera().getY();
        double z = entityPlayer.getPrevZ() + (entityPlayer.getZ() - entityPlayer.getPrevZ()) * event.getPartialTicks() - Client.getCamera().getZ();
        float yaw = entityPlayer.getPrevYaw() + (entityPlayer.getYaw() - entityPlayer.getPrevYaw()) * event.getPartialTicks();

        GL11.glPushMatrix();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        TextureBinder.enable();
        
        RenderUtil.setColor(this.colorByVisibility.getValue() ? this.visibleColor.getColor() : this.hiddenColor.getColor());
        
        ArrayList savedEntries = null;
        if (Build.getVersion() > 13) {
            savedEntries = Lists.newArrayList(event.getRenderer().getEntries());
            event.getRenderer().getEntries().clear();
        }
        try {
            this.rendering = true;
            this.renderPass = 1;
            event.getRenderer().renderEntity(entityPlayer, x, y, z, yaw, event.getPartialTicks());
        } catch (Exception e) {
            // a failed pass is skipped
        }
        this.rendering = false;

        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        if (Build.getVersion() == 13) {
            this.renderPass = 3;
            GL11.glPushMatrix();
            GL11.glEnable(GL11.GL_LIGHTING);
            event.getRenderer().renderEntity(entityPlayer, x, y, z, yaw, event.getPartialTicks());
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glPopMatrix();
        }
        this.rendering = true;
        RenderUtil.setColor(this.hiddenColor.getColor());
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        
        try {
            this.renderPass = 2;
            event.getRenderer().renderEntity(entityPlayer, x, y, z, yaw, event.getPartialTicks());
            
        } catch (Exception exception) {
            // a failed pass is skipped
        } 
        this.rendering = false;
        if (Build.getVersion() > 13) event.getRenderer().setEntries(savedEntries);
        
        
        
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDepthMask(true);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        TextureBinder.disable();
        GL11.glPopMatrix();
        this.renderPass = -1;
        if (!entityPlayer.isGlowing()) {
            this.trackedEntity = entityPlayer;
            entityPlayer.setGlowing(true);
        }
    }
    private static final Object[] linkCache = new Object[5];
    private static final String[] stringCache = new String[5];
    
    

    
    static {
    	initStrings();
    }

    private static void initStrings() {
    	Object[] linkElements = linkCache;
    	linkElements[0] = "";
    	linkElements[1] = int.class;
    	stringCache[1] = "java/lang/Integer";
    	linkElements[2] = "";
    	linkElements[3] = "";
    	linkElements[4] = "";
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = MethodHandles.insertArguments(invokeLinkedHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, mutableCallSite, string, methodType});
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        } catch (Exception b) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(string).append(" : ").append(methodType.toString()).toString(), b);
        }
        return mutableCallSite;
    }
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String string, MethodType methodType, long l) {
	     MethodHandle methodHandle = null;
	     Method method = null;
	     Field field = null;
	     char c = string.charAt(0);
	     try {
	         if (c == 249 || c == 255 || c == 238 || c == 82) {
	             field = resolveField(l);
	             Class owner = field.getDeclaringClass();
	             String fieldName = field.getName();
	             Class fieldType = field.getType();
	             if (c == 249) {
	                 methodHandle = lookup.findGetter(owner, fieldName, fieldType);
	             } else if (c == 255) {
	                 methodHandle = lookup.findSetter(owner, fieldName, fieldType);
	             } else if (c == 238) {
	                 methodHandle = lookup.findStaticGetter(owner, fieldName, fieldType);
	             } else {
	                 methodHandle = lookup.findStaticSetter(owner, fieldName, fieldType);
	             }
	         } else {
	             method = resolveMethod(l);
	             Class owner = method.getDeclaringClass();
	             String methodName = method.getName();
	             MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
	             if (c == 212) {
	                 methodHandle = lookup.findVirtual(owner, methodName, signature);
	             } else if (c == 67) {
	                 methodHandle = lookup.findStatic(owner, methodName, signature);
	             } else {
	                 methodHandle = lookup.findSpecial(owner, methodName, signature, lookup.lookupClass());
	             }
	         }
	         return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
	     } catch (Exception exception) {
	         StringBuilder stringBuilder = new StringBuilder();
	         stringBuilder.append(exception.getClass().getName()).append(" : ");
	         stringBuilder.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
	         stringBuilder.append(exception.toString());
	         throw new RuntimeException(stringBuilder.toString());
	     }
	 }
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String string, MethodType type, Object[] objectArray) {
        long l = (Long)objectArray[objectArray.length - 1];
        MethodHandle methodHandle = resolveHandle(lookup, callSite, string, type, l);
        callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
        MethodHandle methodHandle2 = methodHandle.asSpreader(Object[].class, objectArray.length);
        try {
            Object object = methodHandle2.invoke(objectArray);
            return object;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
    
    // Decodes the cached entry for the key's slot once and returns the slot index.
    private static int decodeIndex(long key) {
        int cacheIndex = (int)(key >>> 46);
        if (stringCache[cacheIndex] != null) return cacheIndex;
        if (linkCache[cacheIndex] instanceof String) {
            int xor = 0;
            switch ((int) (key >>> 42 & 0x3f)) {
                case 0: xor = 62; break;
                case 1: xor = 38; break;
                case 2: xor = 32; break;
                case 3: xor = 56; break;
                case 4: xor = 61; break;
                case 5: xor = 30; break;
                case 6: xor = 6; break;
                case 7: xor = 18; break;
                case 8: xor = 49; break;
                case 9: xor = 29; break;
                case 10: xor = 27; break;
                case 11: xor = 10; break;
                case 12: xor = 11; break;
                case 13: xor = 63; break;
                case 14: xor = 16; break;
                case 15: xor = 53; break;
                case 16: xor = 25; break;
                case 17: xor = 52; break;
                case 18: xor = 20; break;
                case 19: xor = 44; break;
                case 20: xor = 42; break;
                case 21: xor = 5; break;
                case 22: xor = 28; break;
                case 23: xor = 43; break;
                case 24: xor = 3; break;
                case 25: xor = 36; break;
                case 26: xor = 12; break;
                case 27: xor = 51; break;
                case 28: xor = 0; break;
                case 29: xor = 1; break;
                case 30: xor = 55; break;
                case 31: xor = 8; break;
                case 32: xor = 2; break;
                case 33: xor = 41; break;
                case 34: xor = 4; break;
                case 35: xor = 31; break;
                case 36: xor = 19; break;
                case 37: xor = 23; break;
                case 38: xor = 50; break;
                case 39: xor = 47; break;
                case 40: xor = 9; break;
                case 41: xor = 35; break;
                case 42: xor = 57; break;
                case 43: xor = 59; break;
                case 44: xor = 58; break;
                case 45: xor = 15; break;
                case 46: xor = 54; break;
                case 47: xor = 26; break;
                case 48: xor = 39; break;
                case 49: xor = 17; break;
                case 50: xor = 60; break;
                case 51: xor = 21; break;
                case 52: xor = 24; break;
                case 53: xor = 7; break;
                case 54: xor = 45; break;
                case 55: xor = 14; break;
                case 56: xor = 33; break;
                case 57: xor = 46; break;
                case 58: xor = 13; break;
                case 59: xor = 34; break;
                case 60: xor = 22; break;
                case 61: xor = 40; break;
                case 62: xor = 48; break;
                default: xor = 37; break;
            }
            int[] keys = new int[6];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = (int)(key >>> 7 * (5 - i) & 0x7fL) - xor;
                if (keys[i] < 0) { keys[i] = keys[i] + 128; }
            }
            char[] chars = ((String)linkCache[cacheIndex]).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int keyChar = keys[i % keys.length];
                if (keyChar == 0) break;
                chars[i] = (char)(chars[i] ^ keyChar);
            }
            stringCache[cacheIndex] = new String(chars);
        }
        return cacheIndex;
    }

	private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        for (Field candidate : owner.getDeclaredFields()) {
            if (candidate.getName().equals(name) && candidate.getType() == type) {
                return candidate;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        for (Method candidate : owner.getDeclaredMethods()) {
            if (candidate.getName().equals(name) && candidate.getReturnType() == returnType) {
                Class<?>[] types = candidate.getParameterTypes();
                if (types.length == parameterCount) {
                    boolean match = true;
                    for (int i = 0; i < parameterCount; i++) {
                        if (types[i] != parameterTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static Field resolveField(long key) {
        int cacheIndex = decodeIndex(key);
        Field field = null;
        if (linkCache[cacheIndex] instanceof String) {
            String className = stringCache[cacheIndex];
            int index = className.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(className.substring(0, index), 36));
            int nameStart = index + 1;
            int nameEnd = className.indexOf(8, nameStart);
            String fieldName = className.substring(nameStart, nameEnd);
            int typeStart = nameEnd + 1;
            Class<?> fieldType = resolveClass(Long.parseLong(className.substring(typeStart), 36));
            Class<?> currentClass = owner;
            while (true) {
                field = findDeclaredField(currentClass, fieldName, fieldType);
                if (field != null) {
                    break;
                }
                Class<?>[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            linkCache[cacheIndex] = field;
                            return field;
                        }
                    }
                }
                String currentName = currentClass.getName();
                if (currentName.equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    currentClass = resolveClass(252628490090265L);
                }
            }
            linkCache[cacheIndex] = field;
        } else {
            field = (Field) linkCache[cacheIndex];
        }
        return field;
    }

    private static Field findField(Class<?> owner, String name, Class<?> type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Class<?> resolveClass(long key) {
        int cacheIndex = decodeIndex(key);
        Class clazz = null;
        try {
                if (linkCache[cacheIndex] instanceof String) {
                    clazz = Class.forName(stringCache[cacheIndex]);
                    linkCache[cacheIndex] = clazz;
                    return clazz;
                }
            }
         catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        clazz = (Class)linkCache[cacheIndex];
        return clazz;
    }

    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long key) {
        int cacheIndex = decodeIndex(key);
        Method method = null;
        if (linkCache[cacheIndex] instanceof String) {
            int nameEnd = stringCache[cacheIndex].indexOf(8);
            Class<?> clazz = resolveClass(Long.parseLong(stringCache[cacheIndex].substring(0, nameEnd), 36));
            int nameStart = nameEnd + 1;
            nameEnd = stringCache[cacheIndex].indexOf(8, nameStart);
            String methodName = stringCache[cacheIndex].substring(nameStart, nameEnd);
            Class<?> result = null;
            // each parameter type and the trailing return type end with a separator
            int count = 0;
            int position = nameEnd;
            while ((position = stringCache[cacheIndex].indexOf(8, position + 1)) > -1) {
                count++;
            }
            int parameterCount = count - 1;
            Class<?>[] parameterTypes = new Class[parameterCount];
            int i = 0;
            nameStart = nameEnd + 1;
            while (i < count) {
                nameEnd = stringCache[cacheIndex].indexOf(8, nameStart);
                result = resolveClass(Long.parseLong(stringCache[cacheIndex].substring(nameStart, nameEnd), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = result;
                }
                nameStart = nameEnd + 1;
                i++;
            }
            Class<?> currentClass = clazz;
            while (true) {
                method = findDeclaredMethod(currentClass, methodName, result, parameterCount, parameterTypes);
                if (method != null) {
                    linkCache[cacheIndex] = method;
                    return method;
                }
                String currentName = currentClass.getName();
                if (currentName.equals("java.lang.Object")) break;
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    currentClass = resolveClass(252628490090265L);
                }
            }
            currentClass = clazz;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = currentClass.getInterfaces()) != null) {
                    for (i = 0; i < interfaces.length; i++) {
                        method = findMethod(interfaces[i], methodName, result, parameterCount, parameterTypes);
                        if (method != null) {
                            linkCache[cacheIndex] = method;
                            return method;
                        }
                    }
                }
                String currentName = currentClass.getName();
                if (currentName.equals("java.lang.Object")) break;
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    currentClass = resolveClass(252628490090265L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(result.getName()).append(' ').append(methodName).append('(');
            i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method)linkCache[cacheIndex];
    }
    
    private static String decodeString0(int index, long rawLong) {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(0, null, linkageError);
        } 
        } 
      try {
        return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, rawLong);
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      } 
      }
    
    private static MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(PlayerHighlight.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException reflectiveOperationException) {
          linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(1, null, linkageError);
        } 
        } 
      return (MethodHandle)linkage.get();
      }
    
    private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, parameters);
      }
    
    private static MethodType stringType() {
      Class<?>[] parameters = new Class[2];
      parameters[0] = int.class;
      parameters[1] = long.class;
      return MethodType.methodType(String.class, parameters);
      }
    
    private static String decodeString1(int index, long rawLong) {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(2, null, linkageError);
        } 
        } 
      try {
        return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, rawLong);
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      } 
      }
    
    private static String decodeString2(int index, long rawLong) {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(3, null, linkageError);
        } 
        } 
      try {
        return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, rawLong);
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      } 
      }
    
    private static String decodeString3(int index, long rawLong) {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(4, null, linkageError);
        } 
        } 
      try {
        return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, rawLong);
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      } 
      }
    
    private static String decodeString4(int index, long rawLong) {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(5, null, linkageError);
        } 
        } 
      try {
        return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, rawLong);
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      } 
      }
    
    private static String decodeString5(int index, long rawLong) {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(6, null, linkageError);
        } 
        } 
      try {
        return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, rawLong);
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      } 
      }
    
    private static String decodeString6(int index, long rawLong) {
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(7, null, linkageError);
        } 
        } 
      try {
        return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, rawLong);
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      } 
      }
    
    private static String decodeString7(int index, long rawLong) {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(8, null, linkageError);
        } 
        } 
      try {
        return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, rawLong);
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      } 
      }
    
    private static MethodHandle invokeLinkedHandle() {
      Linkage linkage = Linkage.cells.get(9);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(9, MethodHandles.lookup().findStatic(PlayerHighlight.class, "", invokeLinkedType()), null);
        } catch (ReflectiveOperationException reflectiveOperationException) {
          linkage = Linkage.keep(9, null, Linkage.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
          linkage = Linkage.keep(9, null, linkageError);
        } 
        } 
      return (MethodHandle)linkage.get();
      }
    
    private static MethodType invokeLinkedType() {
      Class<?>[] parameters = new Class[5];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = MutableCallSite.class;
      parameters[2] = String.class;
      parameters[3] = MethodType.class;
      parameters[4] = Object[].class;
      return MethodType.methodType(Object.class, parameters);
      }
    
    private static final class Linkage {
      final Object value;
      
      final LinkageError error;
      
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
      
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      
      static Linkage keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }
      
      Object get() {
        if (this.error != null)
          throw this.error; 
        return this.value;
      }
      
      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object made = bootstrap.invokeWithArguments(arguments);
          if (!(made instanceof CallSite))
            throw new ClassCastException(); 
          if (!((CallSite)made).getTarget().type().equals(arguments[2]))
            throw new WrongMethodTypeException(); 
          return made;
        } catch (Error error) {
          throw error;
        } catch (Throwable throwable) {
          throw new BootstrapMethodError(throwable);
        } 
        }
      
      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
            throw new BootstrapMethodError(); 
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
          throw error;
        } catch (Throwable throwable) {
          throw new BootstrapMethodError(throwable);
        } 
        }
      
      static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
        if (reflectiveOperationException.getCause() instanceof LinkageError)
          return (LinkageError)reflectiveOperationException.getCause(); 
        LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
        if (reflectiveOperationException instanceof IllegalAccessException)
          linkageError = new IllegalAccessError(reflectiveOperationException.getMessage()); 
        if (reflectiveOperationException instanceof NoSuchMethodException)
          linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage()); 
        if (reflectiveOperationException instanceof NoSuchFieldException)
          linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage()); 
        linkageError.initCause((reflectiveOperationException.getCause() == null) ? reflectiveOperationException : reflectiveOperationException.getCause());
        return linkageError;
        }
      
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T)throwable;
      }
    }
}
