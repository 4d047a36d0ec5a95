/*
 * Draws a text label and measures it. An anchor code picks where the text sits across the element,
 * a justify code picks which FontRenderer call draws it, and multiline text is split into lines.
 * getHeight, getWidth and render split the text on separators returned by the decodeString
 * methods. Those methods, and the call sites linked by bootstrap and invokeLinked, go through
 * lazily linked method handles kept in CallLinkage cells. The resolve methods turn a long key into
 * a cached Class, Method or Field through the shared slots and names tables, which the static
 * initializer fills before any resolution runs.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TextLabel2 extends GuiElement implements TextElement
{
    /**
     * Anchor code compared in drawText: StateCodes.STATE_1 centres over the owner,
     * StateCodes.STATE_0 places text at the left with a 2-unit inset, and any other value
     * right-aligns it.
     */
    private int anchor;
    /**
     * Drawing variant: ModeFlags.modeOff and ModeFlags.modeOn select different FontRenderer calls
     * in drawText, and any other value makes drawText draw nothing.
     */
    private int justify;
    /**
     * Text given at construction; setText does not change it, so getDefaultText still returns the
     * first text.
     */
    private String defaultText;
    private String text;
    /**
     * Passed to FontManager on every getFont call, so setFontSize takes effect at the next measure
     * or draw.
     */
    private double fontSize;
    private boolean multiline;
    /**
     * When false, render draws in white instead of the element colour from getColor.
     */
    private boolean useThemeColor;
    /**
     * Element whose x and width place centred text; it starts as the label itself and setOwner can
     * replace it.
     */
    private GuiElement owner;
    /**
     * Resolution table indexed by resolveCell. An entry starts as an encoded String and is
     * replaced by the resolved Class, Method or Field on first use.
     */
    private static final Object[] slots = new Object[5];
    /**
     * Decoded text for each slot; a non-null entry tells resolveCell the slot needs no further
     * decoding.
     */
    private static final String[] names = new String[5];

    /**
     * Builds a single-line label with modeOff justify, white colour and theme colour on; the owner
     * starts as this label.
     */
    public TextLabel2(final String text, final int anchor, final double fontSize) {
        this.justify = ModeFlags.modeOff;
        this.multiline = false;
        this.owner = this;
        this.defaultText = text;
        this.text = text;
        this.anchor = anchor;
        this.fontSize = fontSize;
        this.setColor(Color.WHITE);
        this.useThemeColor = true;
    }
    
    /**
     * Same as the three-argument constructor, except that the caller chooses whether theme
     * colouring is used.
     */
    public TextLabel2(final String text, final int anchor, final double fontSize, final boolean useThemeColor) {
        this.justify = ModeFlags.modeOff;
        this.multiline = false;
        this.owner = this;
        this.defaultText = text;
        this.text = text;
        this.anchor = anchor;
        this.fontSize = fontSize;
        this.setColor(Color.WHITE);
        this.useThemeColor = useThemeColor;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so clone and copy return the same kind of result.
        return super.copy();
    }
    
    public String getText() {
        return this.text;
    }
    
    public int getJustify() {
        return this.justify;
    }
    
    public String getDefaultText() {
        return this.defaultText;
    }
    
    /**
     * Measures the whole text as one string in the current font, whether or not multiline mode is
     * on.
     */
    public double getTextWidth() {
        return this.getFont().measureString(this.text);
    }
    
    public void setAnchor(final int anchor) {
        this.anchor = anchor;
    }
    
    public void setFontSize(final double fontSize) {
        this.fontSize = fontSize;
    }
    
    @Override
    public double getHeight() {
        if (this.isMultiline()) {
            // Splits on the separator returned by decodeString0. String.split drops trailing empty
            // strings, so text made only of separator matches gives an empty array and falls back
            // to the element height.
            final String[] lines = this.getText().split(decodeString0(691, 281783876825466L));
            if (lines.length == 0) {
                return super.getHeight();
            }
            // Starting at -1 and adding lines.length afterwards puts one unit of gap between lines
            // and none after the last: two lines of height 9 give -1 + 18 + 2 = 19.
            double height = -1.0;
            for (final String line : lines) {
                height += this.getFont().getStringHeight(line);
            }
            return height + lines.length;
        }
        else {
            return super.getHeight();
        }
    }
    
    public void setText(final String text) {
        this.text = text;
    }
    
    /**
     * Draws one line. x is used only for the left and right anchors; the centre anchor takes its
     * position from the owner.
     */
    public void drawText(final String text, final double x, double y, final Color color) {
        RenderUtil.setColor(color);
        final FontRenderer fontRenderer = this.getFont();
        if (!this.isMultiline()) {
            // single-line text is centred vertically within the element
            y = y + this.getHeight() / 2.0 - fontRenderer.getStringHeight(text) / 2.0;
        }
        // Centre anchor: the x passed in is ignored, and the text is placed at the middle of the
        // owner's horizontal span.
        if (this.anchor == StateCodes.STATE_1) {
            if (this.justify == ModeFlags.modeOff) {
                fontRenderer.drawCenteredString(text, this.owner.getX() + this.owner.getWidth() / 2.0, y, color);
            }
            else if (this.justify == ModeFlags.modeOn) {
                fontRenderer.drawStringColored(text, this.owner.getX() + this.owner.getWidth() / 2.0, y, color);
            }
        }
        else if (this.anchor == StateCodes.STATE_0) {
            if (this.justify == ModeFlags.modeOff) {
                fontRenderer.drawString(text, x + 2.0, y, color);
            }
            else if (this.justify == ModeFlags.modeOn) {
                fontRenderer.drawStringShadow(text, x + 2.0, y, color);
            }
        }
        else if (this.justify == ModeFlags.modeOff) {
            fontRenderer.drawString(text, x + this.getWidth() - fontRenderer.measureString(text), y, color);
        }
        else if (this.justify == ModeFlags.modeOn) {
            fontRenderer.drawStringShadow(text, x + this.getWidth() - fontRenderer.measureString(text), y, color);
        }
    }
    
    @Override
    public void render(final boolean flag) {
        // Base rendering runs even when the label is hidden; only the text drawing below depends
        // on visibility.
        super.render(flag);
        if (this.isVisible()) {
            // The push and pop bracket the text drawing, so matrix changes made while drawing do
            // not carry into later rendering.
            GL11.glPushMatrix();
            final Color color = this.useThemeColor ? this.getColor() : Color.white;
            if (this.isMultiline()) {
                // Each line starts at the element's y plus the heights of the earlier lines plus
                // one unit each, so lines of height 9 land at y, y+10 and y+20. In this mode
                // drawText does not centre vertically.
                final String[] lines = this.getText().split(decodeString1(689, 281783876825466L));
                double offsetY = 0.0;
                double offsetX = 0.0;
                for (final String s : lines) {
                    this.drawText(s, this.getX() + offsetX, this.getY() + offsetY, color);
                    offsetY += this.getFont().getStringHeight(s) + 1.0;
                }
            }
            else {
                // A single line goes through drawText's vertical centring against getHeight.
                this.drawText(this.text, this.getX(), this.getY(), color);
            }
            GL11.glPopMatrix();
        }
    }
    
    public void setJustify(final int justify) {
        this.justify = justify;
    }
    
    @Override
    public FontRenderer getFont() {
        // Looks up the renderer for the current font size on each call rather than holding one.
        return FontManager.instance.getCache(this.fontSize);
    }
    
    public void setMultiline(final boolean multiline) {
        this.multiline = multiline;
    }
    
    public boolean isMultiline() {
        return this.multiline;
    }
    
    public void setOwner(final GuiElement owner) {
        this.owner = owner;
    }
    
    @Override
    public double getWidth() {
        // In multiline mode the width is that of the widest line in the current font; the
        // element's own width is not used.
        if (this.isMultiline()) {
            double maxWidth = 0.0;
            for (final String s : this.getText().split(decodeString2(690, 281783876825466L))) {
                final double lineWidth = this.getFont().measureString(s);
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
            }
            return maxWidth;
        }
        return super.getWidth();
    }
    
    public double getFontSize() {
        return this.fontSize;
    }
    
    @Override
    public GuiElement copy() {
        return super.copy();
    }

    // Invoked by a linked call site: resolves the target once, relinks the site and performs the call.
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The key is the call's last argument. The resolved handle ignores that argument, so
            // after setTarget later calls through the site reach the member directly and do not
            // come back here.
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the resolved handle's types to the site's declared
            // type, which setTarget requires to match exactly.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call spreads the collected argument array, key included, into the handle.
            // Any throwable leaves unchanged through sneakyThrow.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The initial target is the handle from bootstrapHandleInvoke, whose type invokeType matches
     * invokeLinked's signature. Lookup, site, name and type are bound in front of it, and the
     * call's own arguments are collected into an Object[].
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandleInvoke()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // A failure while building the initial target is wrapped, with the member name and
            // type in the message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // The first character of the name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Four characters select a field handle: instance getter, instance setter, static
            // getter or static setter. Any other character selects a method, looked up as virtual,
            // as static, or otherwise as special.
            if (kind != '\u00d3' && kind != '\u00f4' && kind != 'z' && kind != '\u00d8') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00ea') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == '\u00e1') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    // findSpecial uses the lookup class as the caller, so the call does not
                    // dispatch virtually below that class.
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, lookup.lookupClass());
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00d3') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00f4') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == 'z') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // The call site type carries the long key as its last parameter, so an ignored long is
            // appended there to the member handle. The parameter counts then match for the cast in
            // invokeLinked.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // field and method are both still null if resolving the key itself failed, so the
            // message then shows " null " in place of a member.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // Decodes the table entry selected by the key once and returns its slot index.
    private static int resolveCell(long l) {
        // The top 18 bits of the key give the slot index. A slot already decoded, or already
        // holding a resolved object, is returned without further work.
        int i = (int)(l >>> 46);
        if (names[i] != null)
            return i;
        Object info = slots[i];
        if (!(info instanceof String))
            return i;
        // Six bits starting at bit 42 choose the base through the table below; these overlap the
        // lowest two index bits.
        int length = (int)(l >>> 42 & 63L);
        int base = switch (length) {
            case 0 -> 35;
            case 1 -> 59;
            case 2 -> 39;
            case 3 -> 29;
            case 4 -> 15;
            case 5 -> 46;
            case 6 -> 22;
            case 7 -> 5;
            case 8 -> 42;
            case 9 -> 54;
            case 10 -> 56;
            case 11 -> 4;
            case 12 -> 47;
            case 13 -> 10;
            case 14 -> 21;
            case 15 -> 33;
            case 16 -> 50;
            case 17 -> 55;
            case 18 -> 3;
            case 19 -> 31;
            case 20 -> 34;
            case 21 -> 44;
            case 22 -> 52;
            case 23 -> 60;
            case 24 -> 40;
            case 25 -> 62;
            case 26 -> 8;
            case 27 -> 7;
            case 28 -> 23;
            case 29 -> 53;
            case 30 -> 25;
            case 31 -> 16;
            case 32 -> 43;
            case 33 -> 6;
            case 34 -> 36;
            case 35 -> 19;
            case 36 -> 24;
            case 37 -> 45;
            case 38 -> 1;
            case 39 -> 2;
            case 40 -> 27;
            case 41 -> 58;
            case 42 -> 9;
            case 43 -> 51;
            case 44 -> 14;
            case 45 -> 57;
            case 46 -> 17;
            case 47 -> 38;
            case 48 -> 20;
            case 49 -> 32;
            case 50 -> 26;
            case 51 -> 11;
            case 52 -> 61;
            case 53 -> 37;
            case 54 -> 0;
            case 55 -> 13;
            case 56 -> 63;
            case 57 -> 28;
            case 58 -> 49;
            case 59 -> 41;
            case 60 -> 18;
            case 61 -> 48;
            case 62 -> 30;
            default -> 12;
        };
        // The low 42 bits hold six 7-bit groups, read most significant first. Each group minus the
        // base, wrapped into 0..127, becomes one XOR value: a group of 10 with base 35 gives 10 -
        // 35 + 128 = 103.
        int off = base;
        int[] offs = new int[6];
        for (int z = 0; z < 6; ++z) {
            int num = (int)(l >>> 7 * (5 - z) & 127L) - off;
            if (num < 0)
                num += 128;
            offs[z] = num;
        }
        char[] ch = ((String)info).toCharArray();
        // The six values repeat across the characters. A zero value ends decoding early and leaves
        // the remaining characters unchanged.
        for (int z = 0; z < ch.length; ++z) {
            int num = offs[z % offs.length];
            if (num == 0)
                break;
            ch[z] ^= num;
        }
        // Only names is written. The slot keeps its String, which tells resolveClass,
        // resolveMethod and resolveField that it still needs resolving.
        names[i] = new String(ch);
        return i;
    }
    
    /**
     * Slot 1 is prefilled with int.class and a name, so resolveCell skips decoding it and
     * resolveClass returns int.class directly.
     */
    private static void initTables() {
        slots[0] = "";
        slots[1] = int.class;
        names[1] = "java/lang/Integer";
        slots[2] = "";
        slots[3] = "";
        slots[4] = "";
    }
    
    /**
     * On first use, loads the class by its decoded name with Class.forName and stores the Class in
     * the slot so later calls return it at once. A load failure becomes a RuntimeException
     * carrying only the exception's text.
     */
    private static Class resolveClass(long l) {
        Object info = null;
        int i = resolveCell(l);
        info = slots[i];
        try {
            if (info instanceof String) {
                Class clazz = Class.forName(names[i]);
                slots[i] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)info;
    }
    
    // Entry layout: owner class key, method name, parameter class keys, return class key; separated by '\b'.
    private static Method resolveMethod(long l) {
        Object info = null;
        int i = resolveCell(l);
        info = slots[i];
        if (info instanceof String) {
            String string = names[i];
            int p = string.indexOf('\b');
            // Class keys are base-36 numbers parsed with Long.parseLong.
            Class owner = resolveClass(Long.parseLong(string.substring(0, p), 36));
            int s = ++p;
            int end = string.indexOf('\b', s);
            String mname = string.substring(s, end);
            // Counts the '\b' separators after the method name. Every class key, the return key
            // included, is followed by one, so "O\bm\bP\bR\b" gives count 2, one parameter P and
            // return type R.
            int count = -1;
            p = end;
            do {
                ++p;
                ++count;
            } while ((p = string.indexOf('\b', p)) > -1);
            int argc;
            Class[] parameters = new Class[argc = count - 1];
            Class retType = null;
            s = end + 1;
            // Each key is resolved in order: the first argc fill parameters, and the final one
            // stays in retType.
            for (int z = 0; z < count; ++z) {
                p = string.indexOf('\b', s);
                retType = resolveClass(Long.parseLong(string.substring(s, p), 36));
                if (z < argc)
                    parameters[z] = retType;
                s = p + 1;
            }
            Class type = owner;
            Method found = null;

            // The first pass walks the superclass chain, checking each class's declared methods.
            // When getSuperclass returns null, as for an interface, the walk continues from the
            // class resolved from a fixed key. It stops once a class named java.lang.Object has
            // been checked.
            while (true) {
                if ((found = findMethod(type, mname, retType, argc, parameters)) != null) {
                    slots[i] = found;
                    return found;
                }
                if (type.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((type = type.getSuperclass()) == null) {
                    type = resolveClass(239197795335614L);
                }
            }

            // The second pass repeats the walk but searches each class's interfaces and their
            // superinterfaces recursively.
            type = owner;

            while (true) {
                Class[] iclass = null;
                if ((iclass = type.getInterfaces()) != null) {
                    for (int z = 0; z < iclass.length; ++z) {
                        if ((found = findMethodInInterfaces(iclass[z], mname, retType, argc, parameters)) != null) {
                            slots[i] = found;
                            return found;
                        }
                    }
                }
                if (type.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((type = type.getSuperclass()) == null) {
                    type = resolveClass(239197795335614L);
                }
            }

            // Neither pass matched; the message lists the owner, return type, name and parameter
            // types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName());
            buffer.append(' ').append(mname).append('(');
            for (int z = 0; z < argc; ++z) {
                buffer.append(parameters[z].getName());
                if (z + 1 < argc) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else {
            return (Method)info;
        }
    }
    
    /**
     * Matches only on exact name, identical return type and identical parameter classes in order.
     * getDeclaredMethods lists only the class's own methods, so inherited ones are not seen here.
     */
    private static Method findMethod(Class clazz, String methodName, Class retType, int argc, Class[] parameters) {
        Method[] mlist = clazz.getDeclaredMethods();
        for (int z = 0; z < mlist.length; ++z) {
            if (mlist[z].getName().equals(methodName) && mlist[z].getReturnType() == retType) {
                Class[] cl = mlist[z].getParameterTypes();
                if (cl.length == argc) {
                    int z2;
                    for (z2 = 0; z2 < argc && cl[z2] == parameters[z2]; ++z2) {}
                    if (z2 >= argc) {
                        return mlist[z];
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Depth-first: checks the interface itself, then each superinterface in declaration order, and
     * returns the first match.
     */
    private static Method findMethodInInterfaces(Class clazz, String methodName, Class retType, int argc, Class[] classes) {
        Method m = findMethod(clazz, methodName, retType, argc, classes);
        if (m != null) {
            return m;
        }
        Class[] ilist = clazz.getInterfaces();
        if (ilist != null) {
            for (int z = 0; z < ilist.length; ++z) {
                if ((m = findMethodInInterfaces(ilist[z], methodName, retType, argc, classes)) != null) {
                    return m;
                }
            }
        }
        return null;
    }
    
    // Entry layout: owner class key, field name, field class key; separated by '\b'.
    private static Field resolveField(long l) {
        Object info = null;
        int i = resolveCell(l);
        info = slots[i];
        if (info instanceof String) {
            String string = names[i];
            int p = string.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(string.substring(0, p), 36));
            int s = ++p;
            p = string.indexOf('\b', s);
            String fname = string.substring(s, p);
            s = p + 1;
            // Unlike a method entry, the last key runs to the end of the string with no trailing
            // separator.
            Class type = resolveClass(Long.parseLong(string.substring(s), 36));
            Class classToSearch = owner;
            Field found = null;

            // At each level of the superclass chain, the class's own fields are checked before its
            // interfaces, so a declared field is found ahead of an interface field with the same
            // name and type.
            while (true) {
                if ((found = findField(classToSearch, fname, type)) != null) {
                    slots[i] = found;
                    return found;
                }
                Class[] iclass = classToSearch.getInterfaces();
                if (iclass != null) {
                    for (int z = 0; z < iclass.length; ++z) {
                        if ((found = findFieldInInterfaces(iclass[z], fname, type)) != null) {
                            slots[i] = found;
                            return found;
                        }
                    }
                }
                if (classToSearch.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((classToSearch = classToSearch.getSuperclass()) == null) {
                    classToSearch = resolveClass(239197795335614L);
                }
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName());
            buffer.append(' ').append(fname);
            throw new RuntimeException(buffer.toString());
        } else {
            return (Field)info;
        }
    }
    
    /**
     * Requires the exact name and an identical field type; only fields declared directly in the
     * class are considered.
     */
    private static Field findField(Class clazz, String fieldName, Class typeClass) {
        Field[] flist = clazz.getDeclaredFields();
        for (int z = 0; z < flist.length; ++z) {
            if (flist[z].getName().equals(fieldName) && flist[z].getType() == typeClass) {
                return flist[z];
            }
        }
        return null;
    }
    
    /**
     * Same depth-first interface search as findMethodInInterfaces, applied to fields.
     */
    private static Field findFieldInInterfaces(Class clazz, String fieldName, Class typeClass) {
        Field f = findField(clazz, fieldName, typeClass);
        if (f != null) {
            return f;
        }
        Class[] ilist = clazz.getInterfaces();
        if (ilist != null) {
            for (int z = 0; z < ilist.length; ++z) {
                if ((f = findFieldInInterfaces(ilist[z], fieldName, typeClass)) != null) {
                    return f;
                }
            }
        }
        return null;
    }
    
    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to the type parameter is unchecked, so the original throwable propagates
        // unwrapped. The RuntimeException return type lets callers write throw sneakyThrow(...) to
        // satisfy the compiler.
        throw (T) t;
    }
    
    /**
     * Cell 0 holds the handle that bootstrap uses. The first caller looks it up and stores either
     * the handle or the error, and every later call reuses that outcome.
     */
    private static MethodHandle bootstrapHandleInvoke() {
        TextLabel2.CallLinkage bootstrapSite = TextLabel2.CallLinkage.cells.get(0);
        if (bootstrapSite == null) {
            try {
                bootstrapSite = TextLabel2.CallLinkage.keep(0, MethodHandles.lookup().findStatic(TextLabel2.class, "", invokeType()), null);
            } catch (final ReflectiveOperationException error) {
                // failure converts the reflective exception to a matching LinkageError, so get can
                // rethrow it.
                bootstrapSite = TextLabel2.CallLinkage.keep(0, null, TextLabel2.CallLinkage.failure(error));
            } catch (final LinkageError error2) {
                bootstrapSite = TextLabel2.CallLinkage.keep(0, null, error2);
            }
        }
        return (MethodHandle) bootstrapSite.get();
    }
    
    /**
     * Matches invokeLinked's parameter and return types.
     */
    private static MethodType invokeType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    /**
     * Links cell 1 once by running the site-building handle with a lookup, a name and stringType,
     * then calls the linked target with cell and hash. invokeExact needs the exact (int, long) to
     * String type, which the primitive arguments and the String cast supply.
     */
    private static String decodeString0(final int cell, final long hash) {
        TextLabel2.CallLinkage bootstrapSite = TextLabel2.CallLinkage.cells.get(1);
        if (bootstrapSite == null) {
            try {
                bootstrapSite = TextLabel2.CallLinkage.keep(1, TextLabel2.CallLinkage.site(bootstrapHandleSite(), MethodHandles.lookup(), "", stringType()), null);
            } catch (final LinkageError error) {
                bootstrapSite = TextLabel2.CallLinkage.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite)bootstrapSite.get()).getTarget().invokeExact(cell, hash);
        }
        catch (final Throwable throwable) {
            // Throwables from the target pass through unchanged.
            throw TextLabel2.CallLinkage.pass(throwable);
        }
    }
    
    /**
     * Cell 2 holds the site-building handle shared by all three decodeString methods; its type,
     * siteType, matches bootstrap's signature.
     */
    private static MethodHandle bootstrapHandleSite() {
        TextLabel2.CallLinkage bootstrapSite = TextLabel2.CallLinkage.cells.get(2);
        if (bootstrapSite == null) {
            try {
                bootstrapSite = TextLabel2.CallLinkage.keep(2, MethodHandles.lookup().findStatic(TextLabel2.class, "", siteType()), null);
            } catch (final ReflectiveOperationException error) {
                bootstrapSite = TextLabel2.CallLinkage.keep(2, null, TextLabel2.CallLinkage.failure(error));
            } catch (final LinkageError error2) {
                bootstrapSite = TextLabel2.CallLinkage.keep(2, null, error2);
            }
        }
        return (MethodHandle) bootstrapSite.get();
    }
    
    private static MethodType siteType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType stringType() {
        final Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }
    
    /**
     * Same as decodeString0, but linked in its own cell 3.
     */
    private static String decodeString1(final int cell, final long hash) {
        TextLabel2.CallLinkage bootstrapSite = TextLabel2.CallLinkage.cells.get(3);
        if (bootstrapSite == null) {
            try {
                bootstrapSite = TextLabel2.CallLinkage.keep(3, TextLabel2.CallLinkage.site(bootstrapHandleSite(), MethodHandles.lookup(), "", stringType()), null);
            } catch (final LinkageError error) {
                bootstrapSite = TextLabel2.CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite)bootstrapSite.get()).getTarget().invokeExact(cell, hash);
        }
        catch (final Throwable throwable) {
            throw TextLabel2.CallLinkage.pass(throwable);
        }
    }
    
    /**
     * Same as decodeString0, but linked in its own cell 4.
     */
    private static String decodeString2(final int cell, final long hash) {
        TextLabel2.CallLinkage bootstrapSite = TextLabel2.CallLinkage.cells.get(4);
        if (bootstrapSite == null) {
            try {
                bootstrapSite = TextLabel2.CallLinkage.keep(4, TextLabel2.CallLinkage.site(bootstrapHandleSite(), MethodHandles.lookup(), "", stringType()), null);
            } catch (final LinkageError error) {
                bootstrapSite = TextLabel2.CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite)bootstrapSite.get()).getTarget().invokeExact(cell, hash);
        }
        catch (final Throwable throwable) {
            throw TextLabel2.CallLinkage.pass(throwable);
        }
    }

    // Lazily linked handles and call sites, one cell each; a linkage failure is kept and rethrown on every use.
    private static final class CallLinkage
    {
        /**
         * Five cells: 0 holds the bootstrap handle, 2 the site-building handle, and 1, 3 and 4 the
         * three string call sites.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet keeps the first stored outcome if two threads race. Reading the cell
            // back returns whichever value won, so all callers share one result.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle and checks that it produced a CallSite whose target type
         * equals arguments[2], the requested MethodType. Errors pass through, and anything else
         * becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle handle, final Object... arguments) {
            try {
                final Object site = handle.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires a handle taking at least two arguments with a Lookup first. It invokes the
         * handle and casts the result to the class given in arguments[2] through an identity
         * handle.
         */
        static Object constant(final MethodHandle handle, final Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 ||
                        handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(final ReflectiveOperationException exception) {
            // Reuses a LinkageError cause if there is one. Otherwise the error class is picked by
            // exception type, with later checks taking precedence and IncompatibleClassChangeError
            // as the default. The new error's cause is the exception's own cause, or the exception
            // itself when it has none.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as sneakyThrow, used by the decodeString methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
    
    static {
        // Runs after slots and names are created, because their initializers come earlier in the
        // class; every resolve method depends on both arrays.
        initTables();
    }
}
