/*
 * Draws an icon texture with OpenGL at a position, size and colour, with an optional dark shadow
 * pass or a two-colour gradient. Each draw routine saves the blend and 2D-texture enable flags and
 * the matrix, turns on what it needs, draws, and then restores only what it changed. Icons are
 * loaded once per derived name and kept in fontCache; the name, the image bytes and a fallback
 * name come from call sites that are linked at runtime through a small bootstrap and linker. That
 * linker decodes packed long values into class, method and field references, resolves them by
 * reflection, and caches each result in resolvedRefs and refNames so that every reference is
 * looked up at most once.
 */
package app.linkage;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TextRenderer2
{
 /**
  * Per-slot reference cache: a slot starts as a String, and resolveClass, resolveMethod or
  * resolveField replaces it with the Class, Method or Field it resolves to.
  */
 private static final Object[] resolvedRefs = new Object[8];
 /**
  * Decoded descriptor text for each slot of resolvedRefs; a non-null entry tells decodeKeyIndex
  * that the slot is already decoded.
  */
 private static final String[] refNames = new String[8];

 static
 {
  // Must run before any site value is decoded, because decodeKeyIndex and the resolvers read the
  // arrays that this fills.
  initConstants ();
 }

 /**
  * Draws with a shadow by default.
  */
 public static void drawText(Color color, float x, float y, String icon, float size)
 {
  drawScaledText(color, x, y, icon, size, true);
 }

 /**
  * Draws a 32 by 32 unit icon, scaled uniformly by size, whose top-left corner lands at (x, y) in
  * the caller's coordinates.
  */
 public static void drawScaledText(Color color, float x, float y, String icon, float size, boolean shadow) {
   GL11.glPushMatrix();
   // Records the current enable flags so that the end of the method can restore exactly the state
   // it found.
   boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
   boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
   if (!blend) GL11.glEnable(GL11.GL_BLEND); 
   if (!texture) GL11.glEnable(GL11.GL_TEXTURE_2D);

   // The coordinates are divided by size because glScaled multiplies them back. For example, with
   // size 2 and x 100, adjX is 50, which lands at 100 on screen while the icon covers 64 units.
   double factor = 1.0D / size;
   float adjX = (float)((x * factor)), adjY = (float)((y * factor));
   GL11.glScaled(size, size, size);

   Texture iconTexture = loadIcon(icon);

   // The shadow is drawn first so that the coloured pass covers it; its 1 unit offset grows with
   // size, giving 2 units at size 2.
   if (shadow) {
     RenderUtil.setColor(new Color(0, 0, 0, 150));
     Texture.drawTextured(iconTexture, adjX + 1.0F, adjY + 1.0F, 32.0F, 32.0F);
   } 
   RenderUtil.setColor(color);
   Texture.drawTextured(iconTexture, adjX, adjY, 32.0F, 32.0F);

   // Resets the current colour to white so later drawing is not tinted.
   RenderUtil.setColor(Color.white);
   GL11.glScaled(1.0D, 1.0D, 1.0D);

   // Disables only the flags this method turned on, leaving any that were already on enabled for
   // the caller.
   if (!blend) GL11.glDisable(GL11.GL_BLEND); 
   if (!texture) GL11.glDisable(GL11.GL_TEXTURE_2D);
   // Undoes the glScaled call made above.
   GL11.glPopMatrix();
 }

/**
 * Same state handling as drawScaledText, but draws at the given width and height with no scaling
 * of coordinates.
 */
public static void drawShadowedText(Color color, float x, float y, String icon, float scale, float height, boolean shadow) {
  GL11.glPushMatrix();
  boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
  boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
  if (!blend) GL11.glEnable(GL11.GL_BLEND); 
  if (!texture) GL11.glEnable(GL11.GL_TEXTURE_2D); 

  Texture iconTexture = loadIcon(icon);
  
  if (shadow) {
    RenderUtil.setColor(new Color(0, 0, 0, 150));
    Texture.drawTextured(iconTexture, x, y, scale, height);
  } 
    RenderUtil.setColor(color);
    Texture.drawTextured(iconTexture, x, y, scale, height);
  
  RenderUtil.setColor(Color.white);
  if (!blend) GL11.glDisable(GL11.GL_BLEND); 
  if (!texture) GL11.glDisable(GL11.GL_TEXTURE_2D);
  GL11.glPopMatrix();
}

/**
 * Like drawShadowedText, except that the coloured pass goes through Texture.drawGradient, which
 * receives both colours.
 */
public static void drawGradientText(Color colorOne, Color colorTwo, float x, float y, String icon, float scale, float height, boolean shadow) {
  GL11.glPushMatrix();
  boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
  boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
  if (!blend) GL11.glEnable(GL11.GL_BLEND); 
  if (!texture) GL11.glEnable(GL11.GL_TEXTURE_2D); 

  Texture iconTexture = loadIcon(icon);
  
  if (shadow) {
    RenderUtil.setColor(new Color(0, 0, 0, 150));
    Texture.drawTextured(iconTexture, x, y, scale, height);
  } 
    RenderUtil.setColor(colorOne);
    Texture.drawGradient(iconTexture, x, y, scale, height, colorOne, colorTwo);
  
  RenderUtil.setColor(Color.white);
  if (!blend) GL11.glDisable(GL11.GL_BLEND); 
  if (!texture) GL11.glDisable(GL11.GL_TEXTURE_2D);
  GL11.glPopMatrix();
}



 /**
  * Reports whether an icon key has data available or already has a cached texture.
  */
 public static boolean hasFont(final String key)
 {
  // keyIndex is filled lazily from the linked key site; a result of 0 leaves it unset, so the next
  // call queries again.
  if (keyIndex == 0)
  {
   keyIndex = lookupKey(353405782376344L);
  }

  // Builds the cache key the same way as loadIcon, so a key that was loaded earlier is found in
  // fontCache.
  final String name = xorString(key.toLowerCase(), keyIndex);
  return (lookupData(name, 448455032571309L) != null) || fontCache.containsKey(name);
 }

 /**
  * Returns the cached texture for a key, loading and caching it on first use. It returns null if
  * decoding the data throws IOException.
  */
 private static Texture loadIcon(final String key)
 {
  // Unlike hasFont, this refreshes keyIndex on every load.
  keyIndex = reloadKey(353405782376344L);
  final String name = xorString(key.toLowerCase(), keyIndex);
  Texture texture = null;

  if (!fontCache.containsKey(name))
  {
   try
   {
    // Texture data is looked up by the derived name, not by the caller's key.
    final byte[] data = loadData(name, 448455032571309L);

    if (data != null)
    {
     // Only a successful decode is cached, so a key whose data was missing or unreadable is tried
     // again on the next call.
     fontCache.put(name, new Texture(new ByteArrayInputStream(data)));
     texture = fontCache.get(name);
    }
    else
    {
     // When there is no data, loads the icon named by the fallback name site instead, which goes
     // through the same caching.
     texture = loadIcon(lookupName(284, 537010481852563L));
    }
   }
   catch (final IOException e)
   {
    // ignored
   }
  }
  else
  {
   texture = fontCache.get(name);
  }

  return texture;
 }

 /**
  * XOR key shared by hasFont and loadIcon when they derive cache names.
  */
 public static int keyIndex = 0;
 /**
  * Derived icon name to decoded texture. It is a plain HashMap, so it assumes single-threaded
  * access, as the GL calls around it do.
  */
 public static HashMap< String, Texture > fontCache = new HashMap< String, Texture >();
 private static String resourcePrefix = "";

 public static void setResourcePrefix(final String prefix)
 {
  resourcePrefix = prefix;
 }

 public static String getResourcePrefix()
 {
  return resourcePrefix;
 }

 private static void initConstants()
 {
  // String slots hold descriptors that decodeKeyIndex decodes on first use.
  resolvedRefs[0] = "";
  resolvedRefs[1] = "";
  resolvedRefs[2] = "";
  // Slot 3 is pre-resolved to the primitive int type, and its name is set so that decodeKeyIndex
  // returns it without decoding.
  resolvedRefs[3] = Integer.TYPE;
  refNames[3] = "java/lang/Integer";
  resolvedRefs[4] = "";
  resolvedRefs[5] = "";
  resolvedRefs[6] = "";
  resolvedRefs[7] = "";
 }

 // Decodes the reference string at the index packed into the site value and caches it
 private static int decodeKeyIndex(long site)
 {
  // Bits 46 and up of the site value give the slot index.
  int index = (int)(site >>> 46);
  if (refNames[index] != null) return index;

  Object keyRef = resolvedRefs[index];
  // Slots that are already resolved to an object need no text decoding.
  if (!(keyRef instanceof String)) return index;

  // Six bits starting at bit 42 choose a shift value from the table below.
  int s = (int)((site >>> 42) & 0x003F);
  int key = 0;
  switch (s)
  {
   case 0: key = 0x001D; break;
   case 1: key = 0x0016; break;
   case 2: key = 0x0012; break;
   case 3: key = 0x002F; break;
   case 4: key = 0x003B; break;
   case 5: key = 0x003F; break;
   case 6: key = 0x0006; break;
   case 7: key = 0x001F; break;
   case 8: key = 0x001B; break;
   case 9: key = 0x0024; break;
   case 10: key = 0x0007; break;
   case 11: key = 0x000D; break;
   case 12: key = 0x001E; break;
   case 13: key = 0x003A; break;
   case 14: key = 0x0017; break;
   case 15: key = 0x000A; break;
   case 16: key = 0x0022; break;
   case 17: key = 0x0026; break;
   case 18: key = 0x0033; break;
   case 19: key = 0x002C; break;
   case 20: key = 0x0038; break;
   case 21: key = 0x0020; break;
   case 22: key = 0x0032; break;
   case 23: key = 0x0027; break;
   case 24: key = 0x0019; break;
   case 25: key = 0x0001; break;
   case 26: key = 0x000B; break;
   case 27: key = 0x0029; break;
   case 28: key = 0x002A; break;
   case 29: key = 0x0000; break;
   case 30: key = 0x0035; break;
   case 31: key = 0x0036; break;
   case 32: key = 0x0009; break;
   case 33: key = 0x0015; break;
   case 34: key = 0x0014; break;
   case 35: key = 0x0030; break;
   case 36: key = 0x002D; break;
   case 37: key = 0x000E; break;
   case 38: key = 0x0004; break;
   case 39: key = 0x0013; break;
   case 40: key = 0x0031; break;
   case 41: key = 0x0023; break;
   case 42: key = 0x002E; break;
   case 43: key = 0x003C; break;
   case 44: key = 0x0008; break;
   case 45: key = 0x0037; break;
   case 46: key = 0x0028; break;
   case 47: key = 0x0002; break;
   case 48: key = 0x003D; break;
   case 49: key = 0x0018; break;
   case 50: key = 0x0011; break;
   case 51: key = 0x0039; break;
   case 52: key = 0x001C; break;
   case 53: key = 0x0021; break;
   case 54: key = 0x000C; break;
   case 55: key = 0x002B; break;
   case 56: key = 0x000F; break;
   case 57: key = 0x0025; break;
   case 58: key = 0x0034; break;
   case 59: key = 0x0003; break;
   case 60: key = 0x0005; break;
   case 61: key = 0x001A; break;
   case 62: key = 0x0010; break;
   case 63: key = 0x003E; break;
  }

  int[] keys = new int[6];
  for (int i = 0; i < 6; ++i)
  {
   // The lowest 42 bits hold six 7-bit fields, read highest first. Each field minus the shift,
   // wrapped into 0..127, gives one XOR key; for example, field 5 with shift 10 gives 5 - 10 + 128
   // = 123.
   keys[i] = (int)((site >>> (7 * (5 - i))) & 0x7F) - key;
   if (keys[i] < 0) keys[i] += 128;
  }

  char[] deobf = ((String)keyRef).toCharArray();
  for (int i = 0; i < deobf.length; ++i)
  {
   key = keys[i % keys.length];
   // A key of zero stops decoding, so the characters from that point on stay as stored.
   if (key == 0) break;
   deobf[i] = (char)(deobf[i] ^ key);
  }

  refNames[index] = new String(deobf);
  return index;
 }

 /**
  * Throws any Throwable, checked or not, unchanged; the generic cast lets callers write throw
  * rethrow(e) without declaring it.
  */
 private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
 {
  throw (T)e;
 }

 /**
  * XORs each character with the low 16 bits of key; applying it again with the same key gives back
  * the input.
  */
 public static String xorString(final String value, final int key)
 {
  String result = "";

  for (int i = 0; i < value.length(); ++i)
  {
   final char c = value.charAt(i);
   result += String.valueOf((char)(c ^ key));
  }

  return result;
 }

 /**
  * Depth-first search of a class and its superinterfaces for a method whose name, return type and
  * parameter types match exactly; the first match wins.
  */
 private static Method findMethodRecursive(Class<?> clss, String n, Class<?> r, int l, Class<?>[] p)
 {
  Method match = findDeclaredMethod(clss, n, r, l, p);
  if (match != null) return match;

  Class<?>[] ifcs = clss.getInterfaces();
  if (ifcs != null) for (int i = 0; i < ifcs.length; ++i)
  {
   match = findMethodRecursive(ifcs[i], n, r, l, p);
   if (match != null) return match;
  }

  return null;
 }
 /**
  * Same depth-first search through superinterfaces, but for a field with an exact name and type.
  */
 private static Field findFieldRecursive(Class<?> clss, String n, Class<?> r)
 {
  Field match = findDeclaredField(clss, n, r);
  if (match != null) return match;

  Class<?>[] ifcs = clss.getInterfaces();
  if (ifcs != null) for (int i = 0; i < ifcs.length; ++i)
  {
   match = findFieldRecursive(ifcs[i], n, r);
   if (match != null) return match;
  }

  return null;
 }
 /**
  * Turns a site value into a Class, loading it by name the first time and caching the Class in
  * place of the descriptor string.
  */
 private static Class<?> resolveClass(long site)
 {
  int i = decodeKeyIndex(site);
  Object o = resolvedRefs[i];
  try
  {
   if (o instanceof String)
   {
    Class<?> c = Class.forName(refNames[i]);
    resolvedRefs[i] = c;
    return c;
   }
  }
  catch (Exception e)
  {
   // Only the exception's text is kept; its original stack trace is dropped.
   throw new RuntimeException(e.toString());
  }

  // Already-resolved slots, including the pre-set int type, are returned directly.
  return (Class<?>)o;
 }
 private static Method resolveMethod(long site)
 {
  int i = decodeKeyIndex(site);
  Object o = resolvedRefs[i];
  if (o instanceof String)
  {
   // The descriptor has the form owner, name, then types, each ending with char 8; owner and type
   // tokens are base-36 site values, and the last type is the return type.
   String s = refNames[i];
   int index = s.indexOf(8);
   Class<?> owner = resolveClass(Long.parseLong(s.substring(0, index), 36));
   int start = index + 1;
   index = s.indexOf(8, start);
   String mName = s.substring(start, index);

   int depth = -1;
   int pos = index;
   // Counts the type tokens after the name. For owner, name, P1, P2 and R, this gives depth 3 and
   // leaves 2 parameters.
   do { ++pos; ++depth; } while ((pos = s.indexOf(8, pos)) > -1);
   Class<?>[] params = new Class<?>[depth - 1];
   Class<?> result = null;

   start = index + 1;
   for (int x = 0; x < depth; ++x)
   {
    index = s.indexOf(8, start);
    result = resolveClass(Long.parseLong(s.substring(start, index), 36));
    // Every token passes through result, so after the loop result holds the return type.
    if (x < params.length) params[x] = result;

    start = index + 1;
   }

   Method match; Class<?>[] ifcs;

   // First pass: declared methods along the superclass chain up to java.lang.Object.
   for (Class<?> curr = owner; ;)
   {
    match = findDeclaredMethod(curr, mName, result, params.length, params);
    if (match != null)
    {
     resolvedRefs[i] = match;
     return match;
    }
    if (curr.getName().equals("java.lang.Object")) break;
    if ((curr = curr.getSuperclass()) == null)
    {
     // A class with no superclass, such as an interface, continues the search with the class that
     // this fixed site value resolves to.
     curr = resolveClass(321557208200709L);
    }
   }

   // Second pass: the superinterfaces of each class in the chain, so a declared method found in
   // the first pass takes priority over an interface method.
   for (Class<?> curr = owner; curr.getName().equals("java.lang.Object") != true;)
   {
    if ((ifcs = curr.getInterfaces()) != null)
    {
     for (int x = 0; x < ifcs.length; ++x)
     {
      match = findMethodRecursive(ifcs[x], mName, result, params.length, params);
      if (match != null)
      {
       resolvedRefs[i] = match;
       return match;
      }
     }
    }
     if ((curr = curr.getSuperclass()) == null) curr = resolveClass(321557208200709L);
   }

   StringBuffer sb = new StringBuffer();
   sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
   sb.append(result.getName()).append(' ').append(mName).append('(');

   for (int x  = 0; x < params.length; ++x)
   {
    sb.append(params[x].getName());
    if (x + 1 < params.length) sb.append(", ");
   }

   sb.append(')');
   // An unresolved method fails with a RuntimeException that describes the full signature, not
   // with NoSuchMethodException.
   throw new RuntimeException(sb.toString());
  }

  return (Method)o;
 }
 /**
  * Resolves a field descriptor of the form owner, name, type, where the type token runs to the end
  * of the string, and caches the Field in its slot.
  */
 private static Field resolveField(long site)
 {
  int index = decodeKeyIndex(site);
  Object o = resolvedRefs[index];
  if (o instanceof String)
  {
   String s = refNames[index];
   int i = s.indexOf(8);
   Class<?> owner = resolveClass(Long.parseLong(s.substring(0, i), 36));

   int start = i + 1;
   i = s.indexOf(8, start);
   String n = s.substring(start, i);

   start = i + 1;
   Class<?> type = resolveClass(Long.parseLong(s.substring(start), 36));

   Field match; Class<?>[] ifcs;

   // Unlike resolveMethod, each class here is checked for its own fields and then its interfaces
   // before moving on to its superclass.
   for (Class<?> curr = owner; ;)
   {
    match = findDeclaredField(curr, n, type);
    if (match != null)
    {
     resolvedRefs[index] = match;
     return match;
    }

    if ((ifcs = curr.getInterfaces()) != null) 
    for (int x = 0; x < ifcs.length; ++x)
    {
     match = findFieldRecursive(ifcs[x], n, type);
     if (match != null)
     {
      resolvedRefs[index] = match;
      return match;
     }
    }

    if (curr.getName().equals("java.lang.Object")) break;
    if ((curr = curr.getSuperclass()) == null) curr = resolveClass(321557208200709L);
   }

   StringBuffer sb = new StringBuffer();
   sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
   sb.append(type.getName()).append(' ').append(n);
   throw new RuntimeException(sb.toString());
  }

  return (Field)o;
 }
 /**
  * Type matching uses identity, so a field declared with a subtype or a supertype of r is not
  * matched.
  */
 private static Field findDeclaredField(Class<?> clss, String n, Class<?> r)
 {
  Field[] fields = clss.getDeclaredFields();
  for (Field field : fields)
  {
   if (field.getName().equals(n) && field.getType() == r) return field;
  }

  return null;
 }

 /**
  * l must not exceed the length of p; return and parameter types are compared by identity, so
  * boxed and primitive types do not match each other.
  */
 private static Method findDeclaredMethod(Class<?> clss, String n, Class<?> r, int l, Class<?>[] p)
 {
  Method[] methods = clss.getDeclaredMethods();
  for (Method method : methods)
  {
   if (!method.getName().equals(n)) continue;
   if (method.getReturnType() != r) continue;

   Class<?>[] params = method.getParameterTypes();
   if (params.length != l) continue;

   boolean isMatch = true;
   for (int i = 0; i < l; ++i)
   {
    if (params[i] != p[i])
    {
     isMatch = false;
     break;
    }
   }

   if (isMatch) return method;
  }

  return null;
 }

  // Bootstrap for the dynamic call sites: binds the site to the linker with its lookup, name and type
  private static CallSite bootstrap(MethodHandles.Lookup lkp, String refName, MethodType type)
  {
   // The site's first target is the linker with lookup, site, name and type bound in front, and
   // the call's own arguments gathered into one Object array.
   MutableCallSite site = new MutableCallSite(type);
   try
   {
    // explicitCastArguments adapts the linker's Object-returning type to the site's exact type so
    // that invokeExact callers match.
    site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
      .asCollector(Object[].class, type.parameterCount()), 0, lkp, site, refName, type), type));
    return site;
   }
   catch (Exception e)
   {
    throw new RuntimeException(new StringBuilder().append("").append(" : ").append(refName).append(" : ")
      .append(type.toString()).toString(), e);
   }
  }

  private static Object linkAndInvoke(MethodHandles.Lookup lkp, MutableCallSite site, String refName, MethodType type, Object[] args)
  {
   try
   {
    // The last argument of every linked call is the packed site value that names the reference to
    // resolve.
    long offset = ((Long)args[args.length - 1]).longValue();
    MethodHandle target = createHandle(lkp, site, refName, type, offset);
    // Retargets the site so that later calls go straight to the resolved handle and skip the
    // linker.
    site.setTarget(MethodHandles.explicitCastArguments(target, type));

    // Finishes this first call by spreading the collected arguments into the new handle.
    MethodHandle invoker = target.asSpreader(Object[].class, args.length);
    return invoker.invoke(args);
   }
   catch (Throwable e)
   {
    throw rethrow(e);
   }
  }

  private static MethodHandle createHandle(MethodHandles.Lookup l, MutableCallSite s, String n, MethodType t, long offset)
  {
   // The first character of the name picks the handle kind: four marker characters mean instance
   // or static field getters and setters, 'j' a virtual method, 'a' a static method, and anything
   // else a special call from the lookup class.
   char refType = n.charAt(0);
   Field f = null;
   Method m = null;
   MethodHandle mh = null;

   try
   {
    if (refType == '\u00ee' || refType == '\u00f6' ||
      refType == 'z' || refType == '\u00fd')
    {
     f = resolveField(offset);
     Class<?> owner = f.getDeclaringClass();
     String name = f.getName();
     Class<?> type = f.getType();

     if (refType == '\u00ee') mh = l.findGetter(owner, name, type);
     else if (refType == '\u00f6') mh = l.findSetter(owner, name, type);
     else if (refType == 'z') mh = l.findStaticGetter(owner, name, type);
     else mh = l.findStaticSetter(owner, name, type);
    }
    else
    {
     m = resolveMethod(offset);
     Class<?> owner = m.getDeclaringClass();
     String name = m.getName();
     MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

     if (refType == 'j') mh = l.findVirtual(owner, name, type);
     else if (refType == 'a') mh = l.findStatic(owner, name, type);
     else mh = l.findSpecial(owner, name, type, l.lookupClass());
    }

    // Appends an ignored long parameter so that the handle accepts the trailing site value the
    // call site passes.
    return MethodHandles.dropArguments(mh, t.parameterCount() - 1, Long.TYPE);
   }
   catch (Exception e)
   {
    StringBuilder sb = new StringBuilder();
    sb.append(e.getClass().getName()).append(" : ");
    sb.append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ");
    sb.append(e.toString());

    throw new RuntimeException(sb.toString());
   }
  }

  /**
   * Calls the int-returning key site with the given token, linking it into slot 0 on first use.
   */
  private static int lookupKey(final long token)
  {
   LinkageCell linked = LinkageCell.cells.get(0);
   if (linked == null)
   {
    try
    {
     // A link failure is stored in the cell, so each later call rethrows the same error and does
     // not try to link again.
     linked = LinkageCell.keep(0, LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
    }
    catch (LinkageError error)
    {
     linked = LinkageCell.keep(0, null, error);
    }
   }
   try
   {
    // invokeExact needs the exact (long)int shape, which keySiteType supplies and linkSite checks.
    return (int)((CallSite)linked.get()).getTarget().invokeExact(token);
   }
   catch (Throwable thrown)
   {
    throw LinkageCell.pass(thrown);
   }
  }

  /**
   * Slot 1 caches the bootstrap method handle used by all the key, data and name sites.
   */
  private static MethodHandle bootstrapHandle()
  {
   LinkageCell linked = LinkageCell.cells.get(1);
   if (linked == null)
   {
    try
    {
     linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(TextRenderer2.class, "", bootstrapType()), null);
    }
    catch (ReflectiveOperationException error)
    {
     linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
    }
    catch (LinkageError error)
    {
     linked = LinkageCell.keep(1, null, error);
    }
   }
   return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType()
  {
   Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
   return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType keySiteType()
  {
   Class<?>[] parameters = {long.class};
   return MethodType.methodType(int.class, parameters);
  }

  /**
   * Slot 2: the data site, with type (String, long) returning byte[], as used by hasFont.
   */
  private static byte[] lookupData(final String name, final long token)
  {
   LinkageCell linked = LinkageCell.cells.get(2);
   if (linked == null)
   {
    try
    {
     linked = LinkageCell.keep(2, LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", dataSiteType()), null);
    }
    catch (LinkageError error)
    {
     linked = LinkageCell.keep(2, null, error);
    }
   }
   try
   {
    return (byte[])((CallSite)linked.get()).getTarget().invokeExact(name, token);
   }
   catch (Throwable thrown)
   {
    throw LinkageCell.pass(thrown);
   }
  }

  private static MethodType dataSiteType()
  {
   Class<?>[] parameters = {String.class, long.class};
   return MethodType.methodType(byte[].class, parameters);
  }

  /**
   * Slot 3 caches the handle that bootstrap binds into each new call site.
   */
  private static MethodHandle linkerHandle()
  {
   LinkageCell linked = LinkageCell.cells.get(3);
   if (linked == null)
   {
    try
    {
     linked = LinkageCell.keep(3, MethodHandles.lookup().findStatic(TextRenderer2.class, "", linkerType()), null);
    }
    catch (ReflectiveOperationException error)
    {
     linked = LinkageCell.keep(3, null, LinkageCell.failure(error));
    }
    catch (LinkageError error)
    {
     linked = LinkageCell.keep(3, null, error);
    }
   }
   return (MethodHandle)linked.get();
  }

  private static MethodType linkerType()
  {
   Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
     Object[].class};
   return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Slot 4: a second key site, separate from lookupKey's, used by loadIcon.
   */
  private static int reloadKey(final long token)
  {
   LinkageCell linked = LinkageCell.cells.get(4);
   if (linked == null)
   {
    try
    {
     linked = LinkageCell.keep(4, LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
    }
    catch (LinkageError error)
    {
     linked = LinkageCell.keep(4, null, error);
    }
   }
   try
   {
    return (int)((CallSite)linked.get()).getTarget().invokeExact(token);
   }
   catch (Throwable thrown)
   {
    throw LinkageCell.pass(thrown);
   }
  }

  /**
   * Slot 5: a second data site, separate from lookupData's, used by loadIcon.
   */
  private static byte[] loadData(final String name, final long token)
  {
   LinkageCell linked = LinkageCell.cells.get(5);
   if (linked == null)
   {
    try
    {
     linked = LinkageCell.keep(5, LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", dataSiteType()), null);
    }
    catch (LinkageError error)
    {
     linked = LinkageCell.keep(5, null, error);
    }
   }
   try
   {
    return (byte[])((CallSite)linked.get()).getTarget().invokeExact(name, token);
   }
   catch (Throwable thrown)
   {
    throw LinkageCell.pass(thrown);
   }
  }

  /**
   * Slot 6: the name site, which maps an int and a token to a String and supplies loadIcon's
   * fallback name.
   */
  private static String lookupName(final int index, final long token)
  {
   LinkageCell linked = LinkageCell.cells.get(6);
   if (linked == null)
   {
    try
    {
     linked = LinkageCell.keep(6, LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
    }
    catch (LinkageError error)
    {
     linked = LinkageCell.keep(6, null, error);
    }
   }
   try
   {
    return (String)((CallSite)linked.get()).getTarget().invokeExact(index, token);
   }
   catch (Throwable thrown)
   {
    throw LinkageCell.pass(thrown);
   }
  }

  private static MethodType nameSiteType()
  {
   Class<?>[] parameters = {int.class, long.class};
   return MethodType.methodType(String.class, parameters);
  }

  /**
   * A write-once holder for a linked object, or for the error raised while linking it, kept in one
   * slot of cells.
   */
  private static final class LinkageCell
  {
   /**
    * Seven slots, one for each lazily linked item, numbered 0 to 6.
    */
   static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);
   final Object value;
   final LinkageError error;

   static LinkageCell keep(int name, Object value, LinkageError error)
   {
    // compareAndSet keeps the first cell stored, so when threads race, all of them read back the
    // same cell.
    cells.compareAndSet(name, null, new LinkageCell(value, error));
    return cells.get(name);
   }

   Object get()
   {
    // Stored failures are rethrown on every access.
    if (error != null) throw error;
    return value;
   }

   /**
    * Runs the bootstrap and checks that it returned a CallSite whose target type equals args[2],
    * the requested type. Errors pass through unchanged, and any other Throwable is wrapped in a
    * BootstrapMethodError.
    */
   static Object linkSite(MethodHandle bootstrap, Object... args)
   {
    try
    {
     Object result = bootstrap.invokeWithArguments(args);
     if (!(result instanceof CallSite)) throw new ClassCastException();
     if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
     return result;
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

   static Object linkConstant(MethodHandle bootstrap, Object... args)
   {
    try
    {
     if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
     if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();

     Object result = bootstrap.invokeWithArguments(args);
     return MethodHandles.identity((Class<?>)args[2]).invoke(result);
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

   /**
    * Maps a reflective exception to the matching LinkageError subclass, or returns its cause
    * directly if that cause is already a LinkageError.
    */
   static LinkageError failure(ReflectiveOperationException cause)
   {
    if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();

    LinkageError ret = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) ret = new IllegalAccessError(cause.getMessage());
    if (cause instanceof NoSuchMethodException) ret = new NoSuchMethodError(cause.getMessage());
    if (cause instanceof NoSuchFieldException) ret = new NoSuchFieldError(cause.getMessage());
    ret.initCause(cause.getCause() != null ? cause.getCause() : cause);

    return ret;
   }

   /**
    * The same generic rethrow as in the outer class, used to pass on failures from invokeExact.
    */
   static <T extends Throwable> RuntimeException pass(Throwable t) throws T
   {
    throw (T)t;
   }

   LinkageCell(Object value, LinkageError error)
   {
    this.value = value;
    this.error = error;
   }
  }
}
