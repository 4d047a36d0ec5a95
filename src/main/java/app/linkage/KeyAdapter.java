/*
 * Provides a single-line text input for the click GUI: setEnabled holds focus and mirrors it to
 * the ClickGui module and instance, handleCharInput appends typed characters up to maxLength or
 * takes the clipboard text, and update() blinks the cursor, repeats backspace while the key is
 * held and slides the text label left once it overflows. render paints a background shaded by
 * focus, an outline, the child labels and, when unfocused and empty, the placeholder, all inside a
 * scissor rectangle set to the widget's bounds. The cursor's strings come from decodeString0 to
 * decodeString4, each of which links a call site once into a Linkage cell and then invokes it with
 * an id and a key. The private static helpers resolve classes, methods and fields from keyed table
 * entries and turn them into method handles that replace a MutableCallSite's target after its
 * first call.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public class KeyAdapter extends GuiElement implements KeyHandler, Toggleable
{
    /**
     * Child label holding the entered text; update() resizes it from the font each tick and moves
     * its X left when it grows wider than the widget.
     */
    private final TextLabel2 textBox;
    /**
     * Child label used as the cursor; update() toggles its text to blink while focused and clears
     * it when focus is lost.
     */
    private final TextLabel2 cursor;
    /**
     * Limit checked in handleCharInput before each typed character is appended.
     */
    private int maxLength;
    /**
     * cursorTimer paces the blink at 600 ms; backspaceTimer limits held-backspace deletion to one
     * character per 100 ms.
     */
    private final Timer cursorTimer, backspaceTimer;
    private static final int FLAG = 2;
    /**
     * Focus flag; isEnabled() returns it, so "enabled" throughout this class means focused.
     */
    private boolean focused;
    /**
     * Hint text drawn by render only while the field is unfocused and its text is empty.
     */
    private String placeholder;
    private double opacity;
    
    /**
     * Builds the two child labels, attaches a padded border and a Listener, and starts unfocused
     * with an empty placeholder and zero opacity.
     */
    public KeyAdapter(final int maxLength) {
        this.textBox = new TextLabel2("", StateCodes.STATE_0, 1.0);
        this.cursor = new TextLabel2(decodeString0(680, 327115907542803L), StateCodes.STATE_0, 1.0);
        this.cursorTimer = new Timer();
        this.backspaceTimer = new Timer();
        this.placeholder = "";
        this.opacity = 0.0;
        this.focused = false;
        this.maxLength = maxLength;
        // Insets give two units of padding on the left and right and none above or below; init()
        // runs before the border is attached.
        final Border border = new Border(0.0, 0.0, 1, 3, new Insets(0, 2, 0, 2));
        border.init();
        this.setBorder(border);
        this.textBox.setInteractive(false);
        this.add(this.textBox);
        // The cursor's width is set once here from the font measurement; nothing in this class
        // sets it again, so blinking does not resize it.
        this.cursor.setWidth(this.getFont().measureString(decodeString1(681, 327115907542803L)));
        this.cursor.setInteractive(false);
        this.add(this.cursor);
        this.addListener(null, new Listener(this));
    }
    
    /**
     * Uses a limit of 1000 characters.
     */
    public KeyAdapter() {
        this(1000);
    }
    
    public int getMaxLength() {
        return this.maxLength;
    }
    
    public TextLabel2 getTextBox() {
        return this.textBox;
    }
    
    @Override
    public double getOpacity() {
        return this.opacity;
    }
    
    @Override
    public void setEnabled(final boolean focused) {
        this.focused = focused;
        ClientCore.instance.getModules().getModule(ClickGui.class).setFieldFocused(focused);
        ClickGui.instance.setFocusedField(this, focused);
    }
    
    @Override
    public void setOpacity(final double opacity) {
        this.opacity = opacity;
    }
    
    @Override
    public boolean mouseClicked(final int mouseX, final int mouseY, final int button) {
        if (!this.isHovered()) {
            this.setEnabled(false);
        }
        if (this.isHovered() && button == 1) {
            this.textBox.setText("");
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean handleCharInput(final char character, final int keyCode) {
        if (this.isEnabled()) {
            // Escape drops focus and stops further handling of the key.
            if (keyCode == Keyboard.KEY_ESCAPE) {
                this.setEnabled(false);
                return true;
            }
            // Ctrl+V arrives as control character 0x16; with left Control held, the whole text is
            // replaced by the clipboard string, and a failure to read it is only printed.
            if (character == '\u0016' && Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
                final Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    try {
                        this.textBox.setText((String)contents.getTransferData(DataFlavor.stringFlavor));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Section signs, control characters and DEL are swallowed when they come with a
            // non-zero key code; because the paste character is a control character, a paste
            // normally also ends here without appending anything.
            if ((character == '§' || character < ' ' || character == '\u007f') && keyCode != 0) {
                return true;
            }
            final String text = this.textBox.getText();
            // Appends only while under the limit: with maxLength 3 and text "abc", typing 'd'
            // leaves the text unchanged. Backspace and the NUL character are excluded because
            // deletion happens in update().
            if (text.length() < this.maxLength && keyCode != Keyboard.KEY_BACK && character != '\0') {
                this.textBox.setText(text + character);
            }
            return true;
        }
        else {
            return super.handleCharInput(character, keyCode);
        }
    }
    
    @Override
    public void updateLayout(final double scale) {
        super.updateLayout(scale);
        this.textBox.updateLayout(scale);
        this.cursor.updateLayout(scale);
    }
    
    @Override
    public void render(final boolean b) {
        if (this.isVisible()) {
            // Clips all drawing below to the widget's rectangle so text shifted left by update()
            // is cut at the box edge.
            RenderUtil.scissor(this.getX(), this.getY(), this.getWidth(), this.getHeight());
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            Color color;
            // A focused field gets a darker background, an unfocused one a background brightened
            // three times.
            if (this.isEnabled()) {
                color = this.backgroundColor.darker();
            }
            else {
                color = this.backgroundColor.brighter().brighter().brighter();
            }
            RenderUtil.drawRect(color, this);
            // Prefers an explicit border colour and falls back to the default one; both use the
            // current opacity and a width of 4.
            if (this.getBorderColor() != null) {
                RenderUtil.drawOutline(this.getBorderColor(), this.getOpacity(), this, 4);
            }
            else {
                RenderUtil.drawOutline(this.getDefaultBorderColor(), this.getOpacity(), this, 4);
            }
            // Texturing is restored and blending turned off before super.render so the child
            // labels draw their text.
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_BLEND);
            super.render(b);
            // The placeholder needs all three conditions: non-empty hint, no focus and no entered
            // text.
            if (!this.placeholder.isEmpty() && !this.isEnabled() && this.textBox.getText().isEmpty()) {
                this.textBox.drawText(this.placeholder, this.textBox.getX(), this.textBox.getY(), Color.LIGHT_GRAY);
            }
            // Turns the scissor test off so drawing after this widget is not clipped to its
            // bounds.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
    }
    
    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }
    
    public TextLabel2 getTextField() {
        return this.textBox;
    }
    
    public void setPlaceholder(final String placeholder) {
        this.placeholder = placeholder;
    }
    
    @Override
    public boolean isEnabled() {
        return this.focused;
    }
    
    @Override
    public void update() {
        super.update();
        if (this.isEnabled()) {
            // Every 600 ms the cursor text flips between the decoded string and empty, so it is
            // shown for one interval and hidden for the next.
            if (this.cursorTimer.hasElapsed(600L)) {
                this.cursorTimer.reset();
                final String text = this.cursor.getText();
                this.cursor.setText(text.equals(decodeString2(682, 327115907542803L)) ? "" : decodeString3(683, 327115907542803L));
            }
            // Holding backspace deletes one character per 100 ms; the cursor text is set on each
            // deletion so it stays shown while deleting.
            if (Keyboard.isKeyDown(Keyboard.KEY_BACK) && this.backspaceTimer.hasElapsed(100L)) {
                this.cursor.setText(decodeString4(684, 327115907542803L));
                this.backspaceTimer.reset();
                final String text2 = this.textBox.getText();
                // An empty text is left unchanged, so holding backspace on an empty field does
                // nothing.
                if (text2.length() > 0) {
                    this.textBox.setText(text2.substring(0, text2.length() - 1));
                }
            }
        }
        else {
            this.cursor.setText("");
        }
        // With the HUD setting on, text is measured at scale 1.0; otherwise the client's scale is
        // applied.
        final double scale = ClickGui.instance.showHud.getValue() ? 1.0 : ClientCore.instance.getScale();
        // Label width is the font measurement times the label's font size times the chosen scale.
        this.textBox.setWidth(this.getFont().measureString(this.textBox.getText()) * this.textBox.getFontSize() * scale);
        // Only an overflow moves the label: a box 100 wide with text 130 wide gives overflow 30,
        // so the label starts 30 to the left and its right end lines up with the box's right edge.
        final double overflow = this.textBox.getWidth() - this.getWidth();
        if (overflow > 0.0) {
            this.textBox.setX(this.getX() - overflow);
        }
    }
    
    /**
     * Each slot holds either a raw encoded String or, after resolution, the Class, Method or Field
     * built from it.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text for each slot; a non-null entry tells decodeIndex the slot needs no further
     * decoding.
     */
    private static final String[] names = new String[5];
    
    static {
        initTables();
    }
    
    private static void initTables() {
        // Slot 1 is preset to the primitive int class with a non-null name, so decodeIndex returns
        // it at once and resolveClass returns Integer.TYPE without calling Class.forName.
        KeyAdapter.cache[0] = "";
        KeyAdapter.cache[1] = Integer.TYPE;
        KeyAdapter.names[1] = "java/lang/Integer";
        KeyAdapter.cache[2] = "";
        KeyAdapter.cache[3] = "";
        KeyAdapter.cache[4] = "";
    }
    
    // Decodes the table entry selected by the key once and returns its index.
    private static int decodeIndex(final long value) {
        // The top 18 bits of the key select the slot.
        final int n = (int)(value >>> 46);
        // Decoding runs at most once per slot: a stored name, or an entry that is no longer a
        // String, returns the index unchanged.
        if (KeyAdapter.names[n] != null) {
            return n;
        }
        final Object o = KeyAdapter.cache[n];
        if (!(o instanceof String)) {
            return n;
        }
        int n2 = 0;
        // Bits 42 to 47 of the key select, through the mapping below, the shift subtracted from
        // every key value.
        switch ((int)(value >>> 42 & 0x3FL)) {
            case 0: {
                n2 = 62;
                break;
            }
            case 1: {
                n2 = 15;
                break;
            }
            case 2: {
                n2 = 19;
                break;
            }
            case 3: {
                n2 = 22;
                break;
            }
            case 4: {
                n2 = 36;
                break;
            }
            case 5: {
                n2 = 21;
                break;
            }
            case 6: {
                n2 = 52;
                break;
            }
            case 7: {
                n2 = 30;
                break;
            }
            case 8: {
                n2 = 18;
                break;
            }
            case 9: {
                n2 = 0;
                break;
            }
            case 10: {
                n2 = 14;
                break;
            }
            case 11: {
                n2 = 20;
                break;
            }
            case 12: {
                n2 = 5;
                break;
            }
            case 13: {
                n2 = 59;
                break;
            }
            case 14: {
                n2 = 43;
                break;
            }
            case 15: {
                n2 = 11;
                break;
            }
            case 16: {
                n2 = 41;
                break;
            }
            case 17: {
                n2 = 49;
                break;
            }
            case 18: {
                n2 = 37;
                break;
            }
            case 19: {
                n2 = 44;
                break;
            }
            case 20: {
                n2 = 35;
                break;
            }
            case 21: {
                n2 = 32;
                break;
            }
            case 22: {
                n2 = 8;
                break;
            }
            case 23: {
                n2 = 9;
                break;
            }
            case 24: {
                n2 = 13;
                break;
            }
            case 25: {
                n2 = 58;
                break;
            }
            case 26: {
                n2 = 12;
                break;
            }
            case 27: {
                n2 = 56;
                break;
            }
            case 28: {
                n2 = 39;
                break;
            }
            case 29: {
                n2 = 17;
                break;
            }
            case 30: {
                n2 = 42;
                break;
            }
            case 31: {
                n2 = 46;
                break;
            }
            case 32: {
                n2 = 1;
                break;
            }
            case 33: {
                n2 = 50;
                break;
            }
            case 34: {
                n2 = 16;
                break;
            }
            case 35: {
                n2 = 28;
                break;
            }
            case 36: {
                n2 = 33;
                break;
            }
            case 37: {
                n2 = 60;
                break;
            }
            case 38: {
                n2 = 47;
                break;
            }
            case 39: {
                n2 = 3;
                break;
            }
            case 40: {
                n2 = 51;
                break;
            }
            case 41: {
                n2 = 23;
                break;
            }
            case 42: {
                n2 = 34;
                break;
            }
            case 43: {
                n2 = 29;
                break;
            }
            case 44: {
                n2 = 54;
                break;
            }
            case 45: {
                n2 = 63;
                break;
            }
            case 46: {
                n2 = 53;
                break;
            }
            case 47: {
                n2 = 2;
                break;
            }
            case 48: {
                n2 = 7;
                break;
            }
            case 49: {
                n2 = 57;
                break;
            }
            case 50: {
                n2 = 4;
                break;
            }
            case 51: {
                n2 = 31;
                break;
            }
            case 52: {
                n2 = 10;
                break;
            }
            case 53: {
                n2 = 38;
                break;
            }
            case 54: {
                n2 = 48;
                break;
            }
            case 55: {
                n2 = 55;
                break;
            }
            case 56: {
                n2 = 25;
                break;
            }
            case 57: {
                n2 = 26;
                break;
            }
            case 58: {
                n2 = 24;
                break;
            }
            case 59: {
                n2 = 40;
                break;
            }
            case 60: {
                n2 = 6;
                break;
            }
            case 61: {
                n2 = 45;
                break;
            }
            case 62: {
                n2 = 27;
                break;
            }
            default: {
                n2 = 61;
                break;
            }
        }
        final int n3 = n2;
        // Builds six key values from the low 42 bits, seven bits each and highest first, each
        // reduced by the shift modulo 128; a field of 10 with a shift of 15 gives 10 - 15 + 128 =
        // 123.
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            int n4 = (int)(value >>> 7 * (5 - i) & 0x7FL) - n3;
            if (n4 < 0) {
                n4 += 128;
            }
            array[i] = n4;
        }
        // XORs the characters with the key values in turn, repeating every six characters; a key
        // value of zero stops the pass and leaves the remaining characters as they were.
        final char[] charArray = ((String)o).toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            final int n5 = array[i % array.length];
            if (n5 == 0) {
                break;
            }
            charArray[i] ^= (char)n5;
        }
        // The decoded text goes into names, while cache keeps the raw String until a resolver
        // replaces it.
        KeyAdapter.names[n] = new String(charArray);
        return n;
    }
    
    /**
     * Scans only the methods declared by the class itself and returns the first whose name, return
     * type and parameter types all match by identity, or null.
     */
    private static Method findMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(s)) {
                if (declaredMethods[i].getReturnType() == clazz2) {
                    final Class[] parameterTypes = declaredMethods[i].getParameterTypes();
                    if (parameterTypes.length == n) {
                        int j = 0;
                        while (j < n) {
                            if (parameterTypes[j] != array[j]) {
                                break;
                            }
                            ++j;
                        }
                        if (j >= n) {
                            return declaredMethods[i];
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Checks the class, then each of its interfaces depth-first in declaration order; superclasses
     * are not followed here.
     */
    private static Method findMethodInHierarchy(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method method = findMethod(clazz, s, clazz2, n, array);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method method2 = findMethodInHierarchy(interfaces[i], s, clazz2, n, array);
                if (method2 != null) {
                    return method2;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first field declared by the class itself whose name and exact type match, or
     * null.
     */
    private static Field findField(final Class clazz, final String s, final Class clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(s)) {
                if (declaredFields[i].getType() == clazz2) {
                    return declaredFields[i];
                }
            }
        }
        return null;
    }
    
    /**
     * Checks the class, then each of its interfaces depth-first, which reaches constants declared
     * on interfaces; superclasses are not followed.
     */
    private static Field findFieldInHierarchy(final Class clazz, final String s, final Class clazz2) {
        final Field field = findField(clazz, s, clazz2);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field field2 = findFieldInHierarchy(interfaces[i], s, clazz2);
                if (field2 != null) {
                    return field2;
                }
            }
        }
        return null;
    }
    
    /**
     * Turns a keyed slot into a Class: a raw String entry is loaded with Class.forName from its
     * decoded name and cached, so later calls return the stored Class directly.
     */
    private static Class resolveClass(final long n) {
        Class clazz = null;
        final int index = decodeIndex(n);
        final Object o = KeyAdapter.cache[index];
        try {
            if (o instanceof String) {
                clazz = Class.forName(KeyAdapter.names[index]);
                KeyAdapter.cache[index] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            // Any lookup failure surfaces as a RuntimeException carrying only the original
            // exception's text.
            throw new RuntimeException(ex.toString());
        }
        clazz = (Class)o;
        return clazz;
    }
    
    /**
     * Resolves a slot whose decoded text lists, separated by character code 8, a base-36 owner
     * class key, the method name, then base-36 class keys for each parameter and finally the
     * return type. The found Method is cached in the slot.
     */
    private static Method resolveMethod(final long n) {
        final int index = decodeIndex(n);
        final Object o = KeyAdapter.cache[index];
        if (o instanceof String) {
            final String s = KeyAdapter.names[index];
            int start = s.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
            start++;
            final int nameEnd = s.indexOf(8, start);
            final String name = s.substring(start, nameEnd);
            // Counts the type entries after the name; each one must end with a separator. For
            // "owner, name, P1, R", each followed by a separator, count becomes 2.
            int count = -1;
            int pos = nameEnd;
            do {
                ++count;
                ++pos;
            } while ((pos = s.indexOf(8, pos)) > -1);
            // The last type entry is the return type, so the example gives one parameter.
            final int paramCount = count - 1;
            final Class[] params = new Class[paramCount];
            Class returnType = null;
            int from = nameEnd + 1;
            for (int i = 0; i < count; ++i) {
                final int end = s.indexOf(8, from);
                returnType = resolveClass(Long.parseLong(s.substring(from, end), 36));
                // the last entry is the return type
                if (i < paramCount) {
                    params[i] = returnType;
                }
                from = end + 1;
            }
            Class current = owner;
            // First pass: the owner and each superclass up to java.lang.Object, matching only
            // methods each class declares itself.
            while (true) {
                final Method method = findMethod(current, name, returnType, paramCount, params);
                if (method != null) {
                    KeyAdapter.cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // When getSuperclass() returns null, as it does for interfaces, the walk
                    // continues from the class resolved from a fixed key.
                    current = resolveClass(266926479789354L);
                }
            }
            Class searched = owner;
            // Second pass: the interfaces of the owner and of each superclass, searched through
            // findMethodInHierarchy.
            while (true) {
                final Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
                        if (method != null) {
                            KeyAdapter.cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(266926479789354L);
                }
            }
            // Nothing matched in either pass, so the error names the owner, return type, method
            // name and parameter types.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                sb.append(params[i].getName());
                if (++i < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }
    
    /**
     * Resolves a slot whose decoded text holds an owner class key, the field name and a type key;
     * the found Field is cached in the slot.
     */
    private static Field resolveField(final long n) {
        final int index = decodeIndex(n);
        final Object o = KeyAdapter.cache[index];
        if (o instanceof String) {
            final String s = KeyAdapter.names[index];
            int start = s.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
            start++;
            int nameEnd = s.indexOf(8, start);
            final String name = s.substring(start, nameEnd);
            nameEnd++;
            // The type key runs to the end of the string, with no trailing separator.
            final Class type = resolveClass(Long.parseLong(s.substring(nameEnd), 36));
            Class current = owner;
            // Each step checks the class's own fields, then its interfaces, then moves to the
            // superclass.
            while (true) {
                final Field field = findField(current, name, type);
                if (field != null) {
                    KeyAdapter.cache[index] = field;
                    return field;
                }
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field field2 = findFieldInHierarchy(interfaces[i], name, type);
                        if (field2 != null) {
                            KeyAdapter.cache[index] = field2;
                            return field2;
                        }
                    }
                }
                // java.lang.Object's own fields are still checked before this error is thrown.
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(266926479789354L);
                }
            }
        }
        return (Field)o;
    }
    
    /**
     * Runs on a call site's first invocation: the trailing argument is the long key, the resolved
     * handle becomes the site's target, and the current call goes through that handle with all
     * collected arguments.
     */
    private static Object dispatch(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType type, final Object[] args) {
        try {
            final MethodHandle handle = resolveHandle(lookup, site, s, type, (Long)args[args.length - 1]);
            // explicitCastArguments adapts the handle to the site's exact type, so later calls
            // skip this method and go straight to the resolved member.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Creates a MutableCallSite whose first target is dispatch with the lookup, the site itself,
     * the name and the type bound in front, and all call arguments collected into an Object[].
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, s, type), type));
            return site;
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
    }
    
    // The first character of the name selects a field accessor or a method lookup.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType type, final long key) {
        // Other characters resolve a method: one value selects findVirtual, another findStatic,
        // and any remaining value findSpecial with the lookup's own class as the caller.
        final char kind = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'Q' && kind != '\u00e8' && kind != '\u00f8' && kind != '\u00fb') {
                method = resolveMethod(key);
                final Class owner = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00d5') {
                    handle = lookup.findVirtual(owner, name, methodType);
                }
                else if (kind == '\u00d6') {
                    handle = lookup.findStatic(owner, name, methodType);
                }
                else {
                    handle = lookup.findSpecial(owner, name, methodType, lookup.lookupClass());
                }
            }
            else {
                // Field kinds map to instance getter, instance setter, static getter and static
                // setter, in the order tested below.
                field = resolveField(key);
                final Class owner = field.getDeclaringClass();
                final String name = field.getName();
                final Class fieldType = field.getType();
                if (kind == 'Q') {
                    handle = lookup.findGetter(owner, name, fieldType);
                }
                else if (kind == '\u00e8') {
                    handle = lookup.findSetter(owner, name, fieldType);
                }
                else if (kind == '\u00f8') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // Adds an ignored long parameter at the end so the handle accepts the trailing key
            // that every call site passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            // The error names the exception class, the member found so far (or " null "), and the
            // exception text.
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    
    public String getPlaceholder() {
        return this.placeholder;
    }
    
    /**
     * Rethrows any throwable unchanged, checked exceptions included, without declaring them; the
     * return type only lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    /**
     * On first use links a call site of type (int, long) -> String into cell 0; a LinkageError is
     * stored instead and rethrown by get() on this and every later call.
     */
    private static String decodeString0(final int id, final long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the site's exact type, which matches the (int, long) arguments and
            // the cast to String.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Looks up a static method with the bootstrap signature once and keeps the handle, or the
     * error, in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(KeyAdapter.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are stored as the matching LinkageError so every
                // later call throws the same error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * (Lookup, String, MethodType) -> CallSite, the shape required by bootstrap.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    /**
     * (int, long) -> String, the type requested for each decodeString call site.
     */
    private static MethodType decodeStringType() {
        final Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }
    
    /**
     * Same linking and invocation as decodeString0, kept in cell 2.
     */
    private static String decodeString1(final int id, final long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Looks up a static method with the dispatch signature once and keeps the handle, or the
     * error, in cell 3.
     */
    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(KeyAdapter.class, "", dispatchType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType dispatchType() {
        // (Lookup, MutableCallSite, String, MethodType, Object[]) -> Object, matching dispatch's
        // parameters.
        final Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    /**
     * Same as decodeString0, kept in cell 4; update() compares the cursor text with its result to
     * decide the next blink state.
     */
    private static String decodeString2(final int id, final long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same as decodeString0, kept in cell 5; its result is the visible cursor text set by
     * blinking.
     */
    private static String decodeString3(final int id, final long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same as decodeString0, kept in cell 6; its result is shown as the cursor during
     * held-backspace deletion.
     */
    private static String decodeString4(final int id, final long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        /**
         * Seven cells: 0, 2, 4, 5 and 6 hold the string call sites, 1 the bootstrap handle and 3
         * the dispatch handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet lets the first stored result win when threads race, and every caller gets
         * that winner back, not necessarily its own object.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        /**
         * A stored error is thrown on every access, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Runs the bootstrap with the given arguments and accepts only a CallSite whose target
         * type equals the requested type in arguments[2]; Errors pass through and other throwables
         * become BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * Maps a reflective exception to the LinkageError a failed link would raise: an existing
         * LinkageError cause is returned as is, otherwise IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError by exception type, and IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        /**
         * Same unchecked rethrow as rethrow, for use inside this class's linking code.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
