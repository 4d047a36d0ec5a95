/*
 * Draws and drives a horizontal value slider, optionally paired with a caption, and fetches the
 * glyph strings it draws through cached method-handle call sites. A slider built with a parent
 * name is a composite: it owns a caption label and an inner slider built with no parent name, and
 * its value, focus, size, colour, style and setting calls are forwarded to that inner slider,
 * which alone stores the value and paints the track. Each frame, update turns mouse drags into
 * values and render paints the track, fill, knob and formatted text, while arrow keys nudge the
 * value through handleCharInput. The static half decodes packed long keys into descriptors,
 * resolves them to classes, methods and fields cached in shared arrays, and builds mutable call
 * sites whose initial target can resolve the real member and relink the site.
 */
package app.linkage;

import java.awt.Color;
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

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public class Slider extends GuiElement implements Toggleable2, KeyHandler, Toggleable {
    /**
     * Scale applied to the caption label and to the font cache used for the value text.
     */
    protected static final double SCALE = 0.75;

    protected final double max;
    protected final double min;
    protected final double precision;
    protected final String suffix;
    protected final String name;
    protected final String parentName;
    /**
     * The slider that actually holds the value: this object itself when there is no parent name,
     * otherwise the inner slider built in the constructor.
     */
    protected Slider mirror;
    /**
     * True only for the composite form; most accessors check it to decide whether to forward to
     * mirror.
     */
    protected boolean hasMirror;
    /**
     * Caption showing the parent name; created only in the composite form, so it stays null when
     * hasMirror is false.
     */
    protected TextLabel2 label;
    /**
     * Knob size in pixels; update subtracts it twice from the width to get the draggable span and
     * shifts the mouse origin left by it.
     */
    protected double knobSize = 0.5;
    /**
     * Stored value, meaningful only on a slider without a mirror; setValue keeps it rounded and
     * within min and max.
     */
    protected double value = 0.0D;
    protected boolean dragging = false;
    /**
     * When false, render skips painting the track but still runs the drag release check and the
     * base render.
     */
    protected boolean drawable = true;
    /**
     * Keyboard focus flag for the plain form; isEnabled reports it and handleCharInput only reacts
     * while it is set.
     */
    private boolean focused = false;
    /**
     * Created only when a name is given; without it render draws an empty value text.
     */
    private ValueFormatter formatter;
    /**
     * Mouse offset along the track captured the last time the pointer was within 3 pixels of it;
     * the anchor from which slowed drags are measured.
     */
    private double dragOffset = 0.0D;
    /**
     * Sum of value changes made away from the track, each scaled by the resistance factor.
     */
    private double dragAccumulator;
    /**
     * Last unslowed value seen during a drag; 0 is read as not yet anchored, and is also what
     * update resets it to when no drag is active.
     */
    private double lastValue;

    // Resolved call targets, fields and classes, keyed by the index packed into a call-site key.
    private static final Object[] constantCache = new Object[5];
    // Decoded lookup descriptors for the entries of constantCache.
    private static final String[] stringCache = new String[5];

    static {
        // Fills the caches before any key is decoded, since decodeKey reads both arrays by index.
        initKeyCache();
    }

    /**
     * Note the argument order: max comes before min. With a parent name, the inner slider receives
     * the same range, precision, name and suffix but no parent name, so it becomes a plain slider;
     * the border and both children are added here and the listener is attached to the outer
     * slider.
     */
    public Slider(double max, double min, double precision, String name, String suffix, String parentName) {
        this.max = max;
        this.min = min;
        this.precision = precision;
        this.suffix = suffix;
        this.parentName = parentName;
        this.name = name;
        // A null name leaves formatter null, which makes render show no value text and
        // handleCharInput use the default steps.
        if (name != null)
            formatter = new ValueFormatter(name);
        if (parentName == null) {
            mirror = this;
            hasMirror = false;
        } else {
            hasMirror = true;
            label = new TextLabel2(parentName, StateCodes.STATE_0, SCALE, false);
            // Caption height starts as the scaled string height; render replaces it each frame
            // with the unscaled height plus 2.
            label.setHeight((this
                    .getFont().getStringHeight(parentName) * SCALE));
            mirror = new Slider(max, min, precision, name, suffix, null);
            setBorder(new Border(0.0, 0.0, 2, 1, new Insets(0, 0, 0, 0)));
            add(label);
            add(mirror);
        }
        addListener(null, new SliderListener(this));
        // Passes the current colour back through the overriding setColor so that a composite
        // copies it onto its inner slider.
        setColor(super.getColor());
        setBackground(new Color(110, 110, 110, 70));
    }

    /**
     * Convenience constructor using a precision of 0.1.
     */
    public Slider(double max, double min, String name, String suffix, String parentName) {
        this(max, min, 0.1D, name, suffix, parentName);
    }

    public String getName() {
        return name;
    }

    /**
     * Pixel offset of the knob from the left edge, proportional to where value lies in the range.
     * Example: min 0, max 10, value 2.5 and width 100 give 25.
     */
    protected double getSliderPosition() {
        return (value - min) / (max - min) * getWidth();
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Height minus twice the knob size; render uses it to lift the value text above the track,
     * e.g. height 8 and knob 0.5 give 7.
     */
    protected double getInnerWidth() {
        return getHeight() - getKnobSize() * 2.0D;
    }

    /**
     * Reads through to the inner slider on the composite form, so callers see the stored value
     * whichever of the two objects they hold.
     */
    public Double getValue() {
        if (hasMirror) return mirror.getValue();
        return value;
    }

    @Override
    public boolean isDragging() {
        // A disabled slider never reports dragging, so update ignores the mouse while disabled
        // even if the flag is still set.
        return (dragging && !isDisabled());
    }

    @Override
    public double getKnobSize() {
        return knobSize;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (hasMirror) mirror.setVisible(visible);
    }

    @Override
    public void setWidth(double width) {
        super.setWidth(width);
        if (hasMirror) {
            label.setWidth(width);
            mirror.setWidth(width);
        }
    }

    @Override
    public void setEnabled(boolean focused) {
        if (hasMirror) {
            mirror.setEnabled(focused);
        } else {
            this.focused = focused;
        }
    }

    @Override
    public void setKnobSize(double knobSize) {
        this.knobSize = knobSize;
    }

    @Override
    public void applyStyle(Value style) {
        super.applyStyle(style);
        if (hasMirror)
            mirror.applyStyle(style);
    }

    @Override
    public void setHeight(double height) {
        super.setHeight(height);
        if (hasMirror)
            mirror.setHeight(height);
    }

    @Override
    public void setColor(Color color) {
        super.setColor(color);
        if (hasMirror)
            mirror.setColor(color);
    }

    @Override
    public void render(boolean noaction) {
        // Releases the drag as soon as the primary mouse button is up, even if the release
        // happened outside this element.
        if (isDragging() && !Mouse.isButtonDown(0)) {
            setDragging(false);
        }
        if (hasMirror) {
            // Keeps the caption tall enough for the parent name at the current font each frame.
            label.setHeight((getFont().getStringHeight(parentName) + 2.0D));
        }
        // Only a plain slider paints the track here; the composite form paints nothing of its own
        // in this block.
        if (isVisible() && !hasMirror && drawable) {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            // Track geometry: xAxis is the track length, 3 pixels short of the width, yAxis its
            // thickness, and curve the width of each end cap.
            double xAxis = getWidth() - 3.0D;
            double yAxis = 3.0D;
            double curve = 1.0D;
            double xStart = getX() - 0.5D;
            double xEnd = getX() + xAxis - curve;
            double yTop = getY() + 2.0D;
            Color darkColor = Color.BLACK.brighter();
            // The rounded end caps are text glyphs fetched through the linked text sites; each
            // call passes a distinct id along with the shared key.
            TextRenderer2.drawShadowedText(darkColor, (float) xStart, (float) yTop, trackStartText(978, 328991983230238L),
                    2.0F, 3.0F, false);
            TextRenderer2.drawShadowedText(darkColor, (float) xEnd, (float) yTop, trackEndText(979, 328991983230238L),
                    (float) curve * 2.0F, (float) yAxis, false);
            double lineX1 = xStart + curve;
            // Dark background bar between the caps, given as four corners: bottom-left,
            // bottom-right, top-right, top-left.
            RenderUtil.drawQuad(darkColor, lineX1, yTop + yAxis,
                    lineX1 + xAxis - curve, yTop + yAxis, lineX1 + xAxis - curve, yTop, lineX1, yTop);

            // Nudges the knob left as the fill grows, in half-pixel steps over the first 7 pixels:
            // a position of 4 falls in the 3 to 5 band and gives -1.0, and anything past 7 keeps
            // -2.5. A boundary value such as exactly 3 takes the earlier band because the checks
            // run in order.
            double xOffset = -2.5D;
            if (getSliderPosition() <= 1.0D)
                xOffset = 0.0D;
            else if (getSliderPosition() >= 1.0D && getSliderPosition() <= 3.0D)
                xOffset = -0.5D;
            else if (getSliderPosition() >= 3.0D && getSliderPosition() <= 5.0D)
                xOffset = -1.0D;
            else if (getSliderPosition() >= 5.0D && getSliderPosition() <= 7.0D)
                xOffset = -1.5D;
            // Filled part of the bar in the slider colour, from the left cap to the knob position.
            RenderUtil.drawQuad(getColor(), lineX1, yTop + yAxis, lineX1 + getSliderPosition() - curve,

                    yTop + yAxis, lineX1 + getSliderPosition() - curve, yTop, lineX1, yTop);

            Color primaryColor = getColor();
            // Opaque copy of the slider colour for the left fill cap, so the cap stays solid even
            // when the colour is translucent.
            Color c = new Color(primaryColor.getRed(), primaryColor.getGreen(), primaryColor.getBlue(), 255);

            TextRenderer2.drawShadowedText(c, (float) xStart, (float) yTop, fillStartText(980, 328991983230238L),
                    2.0F, 3.0F, false);

            // Knob position: the fill end plus the knob size, the small offset chosen above and
            // one more pixel to the left.
            xEnd = getX() + getSliderPosition() + getKnobSize() + xOffset - 1.0D;
            TextRenderer2.drawShadowedText(getColor(), (float) xEnd, (float) yTop, fillEndText(981, 328991983230238L), (float) curve * 2.0F, (float) (yAxis), false);
            // A translucent halo, larger than the knob, marks keyboard focus.
            if (isEnabled())
                TextRenderer2.drawShadowedText(new Color(primaryColor.getRed(), primaryColor.getGreen(), primaryColor.getBlue(), 150), (float) xEnd - 1.5F, (float) yTop - 2.0F, knobHaloText(982, 328991983230238L), 7.0F, 7.0F, false);

            TextRenderer2.drawShadowedText(ColorUtils.adjust(getColor(), 80, 240), (float) xEnd - 1.0F, (float) yTop - 1.5F, knobText(983, 328991983230238L), 6.0F, 6.0F, false);


            // Texturing was turned off for the flat quads and is restored before the value text is
            // drawn.
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            String valueText = "";
            String integerText;
            if (formatter != null) {
                integerText = "";
                // An empty name shows the value truncated toward zero as an integer, e.g. 7.9
                // shows as 7; any other name formats through the formatter. The suffix is appended
                // in both cases.
                if (name.isEmpty())
                    integerText = ((int) value + "");
                valueText = (name.isEmpty() ? integerText : formatter.format(value)) + suffix;
            }

            FontRenderer renderer = FontManager.instance.getCache(SCALE);
            // Right-aligned 2 pixels inside the right edge, and placed getInnerWidth minus 1
            // pixels above the slider's y.
            renderer.drawString(valueText, (getX() + (getWidth() - renderer.measureString(valueText)) - 2.0D),
                    getY() - getInnerWidth() + 1.0D, -1);
            GL11.glDisable(GL11.GL_BLEND);
        }
        super.render(noaction);
    }


    @Override
    public boolean handleCharInput(char ch, int key) {
        double dec = 1.0D;
        if (formatter != null && formatter.getMode() == 2)
            dec = 0.1D;
        double largeStep = 10.0D * dec;
        double normalStep = 1.0D * dec;
        double smallStep = 0.1D * dec;
        if (isEnabled()) {
            if (key == Keyboard.KEY_LEFT) {
                setValue(getValue().doubleValue() - (
                        Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? largeStep : (
                                Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? smallStep : normalStep)));
                return true;
            }
            if (key == Keyboard.KEY_RIGHT) {
                setValue(getValue().doubleValue() + (
                        Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? largeStep : (
                                Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? smallStep : normalStep)));
                return true;
            }
        }
        return super.handleCharInput(ch, key);
    }


    @Override
    public boolean mouseClicked(int x, int y, int mouseButton) {
        // A click anywhere outside the slider drops keyboard focus before the base class handles
        // the click.
        if (!isHovered())
            setEnabled(false);
        return super.mouseClicked(x, y, mouseButton);
    }

    @Override
    public FontRenderer getFont() {
        // The caption height set in the constructor and in render is measured with this font.
        return FontManager.instance.getTertiaryCache();
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public void update() {
        super.update();
        // Maps the mouse x onto the range while dragging. Example: x 100, width 110 and knob 5
        // give a 100-pixel span starting at 95; a mouse column of 155 gives 60 / 100 = 0.6, which
        // for range 0 to 10 is 6.0 before rounding.
        if (isDragging() && !hasMirror) {
            IntPair mouse = RenderUtil.getMousePosition();
            double axis = getWidth() - getKnobSize() * 2.0D;
            double initX = mouse.column - (getX() - getKnobSize());
            double delta = initX / axis;
            double distanceFromTrack = Math.abs(getY() - mouse.row);
            double range = max - min;
            double val = delta * range + min;
            double cval = MathUtil.round(val, precision);
            // init is true while no anchor has been taken yet, so an off-track frame before the
            // first anchor moves the knob directly.
            boolean init = (lastValue == 0.0D);
            // Within 3 pixels of the track the drag is direct: the current mouse offset and value
            // become the new anchor and the slowed total is cleared.
            if (distanceFromTrack < 3.0D) {
                distanceFromTrack = 0.0D;
                dragOffset = initX;
                dragAccumulator = 0.0D;
                lastValue = cval;
            }

            // Dragging away from the track slows the knob down.
            if (distanceFromTrack != 0.0D && !init) {
                // Resistance falls linearly with distance over 50 pixels: 20 pixels away gives
                // 0.6, so moving the raw value from 6 to 8 adds 1.2 to the accumulator; beyond 50
                // pixels the factor is floored at 0.01.
                double resis = 1.0D;
                double div = 50.0D;
                resis = (div - distanceFromTrack) / div;
                if (resis < 0.0D)
                    resis = 0.01D;
                // Value at the anchor point; the slowed result is this plus everything accumulated
                // since the pointer left the track.
                double sub = dragOffset / axis * range + min;
                sub = MathUtil.round(sub, precision);
                double change = cval - lastValue;
                if (change != 0.0D)
                    dragAccumulator += change * resis;
                // Records the raw value each frame so only new movement is scaled on the next
                // frame.
                lastValue = cval;
                cval = sub + dragAccumulator;
            }


            // Clamps here as well as in setValue; either one alone keeps the value in range.
            if (cval > max) {
                setValue(max);
            } else if (cval < min) {
                setValue(min);
            } else {
                setValue(cval);
            }
        } else {
            // Clearing the anchor while no drag is active makes the next drag start fresh.
            dragOffset = 0.0D;
            dragAccumulator = 0.0D;
            lastValue = 0.0D;
        }
    }

    @Override
    public boolean isEnabled() {
        // Disabled wins over focus: a disabled slider is never enabled for keys or the halo.
        if (isDisabled()) return false;
        if (hasMirror) {
            return mirror.isEnabled();
        }
        return focused;

    }


    public void setValue(double value) {
        // Rounding happens before clamping and before forwarding, so the inner slider rounds the
        // already rounded value again.
        value = MathUtil.round(value, precision);
        if (hasMirror) {
            mirror.setValue(value);
        } else {
            if (value > max) {
                value = max;
            } else if (value < min) {
                value = min;
            }
            this.value = value;
        }
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    protected Color trackColor = new Color(40, 40, 40, 200);
    protected Color dividerColor = new Color(255, 255, 255, 180);
    private Value setting;

    /** The setting this slider edits; a slider with a mirror binds the mirror too. */
    public Value getSetting() {
        return setting;
    }

    public void setSetting(Value setting) {
        this.setting = setting;
        if (hasMirror)
            mirror.setSetting(setting);
    }

    /** Height of the bar, the track drawn around it, and its inset from the edges. */
    protected double getBarHeight() {
        return getHeight() - 2.0;
    }

    protected double getPadding() {
        return 2.0;
    }

    /**
     * Seeds the shared caches: entry 1 starts as a resolved class with its descriptor already set,
     * so decodeKey returns it untouched, while the other entries hold descriptors that decodeKey
     * decodes on first use.
     */
    private static void initKeyCache() {
        Object[] constantCache = Slider.constantCache;
        constantCache[0] = "";
        constantCache[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        constantCache[2] = "";
        constantCache[3] = "";
        constantCache[4] = "";
    }

    // Decodes the cache entry addressed by the key and returns its index.
    private static int decodeKey(long ccbits) {
        // The top 18 bits of the key select the cache entry; both arrays must have a slot at that
        // index.
        int index = (int) (ccbits >>> 46);
        // Each entry is decoded at most once; later keys for the same index return straight away.
        if (stringCache[index] != null) {
            return index;
        }
        Object value = constantCache[index];
        // An entry already replaced by a resolved class, method or field needs no decoding.
        if (!(value instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 pick a per-key shift from the table below.
        switch ((int) (ccbits >>> 42 & 0x3fL)) {
            case 0: shift = 63; break;
            case 1: shift = 16; break;
            case 2: shift = 12; break;
            case 3: shift = 20; break;
            case 4: shift = 50; break;
            case 5: shift = 60; break;
            case 6: shift = 10; break;
            case 7: shift = 54; break;
            case 8: shift = 40; break;
            case 9: shift = 32; break;
            case 10: shift = 38; break;
            case 11: shift = 24; break;
            case 12: shift = 5; break;
            case 13: shift = 26; break;
            case 14: shift = 30; break;
            case 15: shift = 1; break;
            case 16: shift = 9; break;
            case 17: shift = 61; break;
            case 18: shift = 33; break;
            case 19: shift = 3; break;
            case 20: shift = 56; break;
            case 21: shift = 46; break;
            case 22: shift = 37; break;
            case 23: shift = 57; break;
            case 24: shift = 58; break;
            case 25: shift = 42; break;
            case 26: shift = 45; break;
            case 27: shift = 19; break;
            case 28: shift = 47; break;
            case 29: shift = 55; break;
            case 30: shift = 25; break;
            case 31: shift = 27; break;
            case 32: shift = 59; break;
            case 33: shift = 35; break;
            case 34: shift = 0; break;
            case 35: shift = 28; break;
            case 36: shift = 44; break;
            case 37: shift = 51; break;
            case 38: shift = 41; break;
            case 39: shift = 29; break;
            case 40: shift = 11; break;
            case 41: shift = 4; break;
            case 42: shift = 23; break;
            case 43: shift = 7; break;
            case 44: shift = 53; break;
            case 45: shift = 52; break;
            case 46: shift = 39; break;
            case 47: shift = 14; break;
            case 48: shift = 48; break;
            case 49: shift = 62; break;
            case 50: shift = 34; break;
            case 51: shift = 15; break;
            case 52: shift = 36; break;
            case 53: shift = 22; break;
            case 54: shift = 8; break;
            case 55: shift = 43; break;
            case 56: shift = 2; break;
            case 57: shift = 21; break;
            case 58: shift = 31; break;
            case 59: shift = 17; break;
            case 60: shift = 13; break;
            case 61: shift = 49; break;
            case 62: shift = 6; break;
            default: shift = 18; break;
        }
        // The low 42 bits hold six 7-bit fields, highest first; subtracting the shift modulo 128
        // turns each into one key. Example: a field of 5 with shift 9 gives -4, wrapped to 124.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) (ccbits >>> 7 * (5 - i) & 0x7fL) - shift;
            if (k < 0) {
                k += 128;
            }
            keys[i] = k;
        }
        char[] chars = ((String) value).toCharArray();
        // The six keys are applied cyclically by XOR over the characters; a key of 0 stops the
        // pass and leaves the remaining characters as they are.
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) {
                break;
            }
            chars[i] ^= k;
        }
        // The decoded text is cached by index while the constant entry keeps its original object,
        // which resolveClass, resolveMethod and resolveField later replace with what they resolve.
        stringCache[index] = new String(chars);
        return index;
    }

    /**
     * Receives a call's arguments packed in args, with the packed key as the last one. It resolves
     * the real target, installs it on the site cast to the site's type so later calls go to it
     * directly, then performs the current call by spreading args over the new handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String types, MethodType mt,
                                          Object[] args) throws RuntimeException {

        long ccbits = ((Long) args[args.length - 1]).longValue();

        try {
            MethodHandle handle = resolveHandle(caller, cs, types, mt, ccbits);
            cs.setTarget(MethodHandles.explicitCastArguments(handle, mt));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // rethrow throws the original throwable unchanged, checked or not; the throw keyword
            // is there only because rethrow is declared to return a value, which it never does.
            throw rethrow(e);
        }
    }

    // The first character of the descriptor selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String types,
                                              MethodType mt, long ccbits)
            throws RuntimeException {

        Class clazz;
        String clazzName;
        MethodType methodType;
        MethodHandle mh;
        Method method = null;
        Field field = null;

        char opType = types.charAt(0);

        try {
            // The codes 251, 244, 211 and 203 select an instance getter, instance setter, static
            // getter and static setter of a field; 'Z' selects a virtual method, 216 a static
            // method, and any other character a special call bound to the caller's class.
            if (opType == 251 || opType == 244 || opType == 211 || opType == 203) {
                field = resolveField(ccbits);
                clazz = field.getDeclaringClass();
                clazzName = field.getName();
                Class type = field.getType();

                switch (opType) {
                    case 251: {
                        mh = caller.findGetter(clazz, clazzName, type);
                        break;
                    }
                    case 244: {
                        mh = caller.findSetter(clazz, clazzName, type);
                        break;
                    }
                    case 211: {
                        mh = caller.findStaticGetter(clazz, clazzName, type);
                        break;
                    }
                    default: {
                        mh = caller.findStaticSetter(clazz, clazzName, type);
                        break;
                    }
                }
            } else {
                method = resolveMethod(ccbits);
                clazz = method.getDeclaringClass();
                clazzName = method.getName();
                // The lookup type is rebuilt from the reflected method so the handle matches its
                // exact declared signature.
                methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                switch (opType) {
                    case 'Z': {
                        mh = caller.findVirtual(clazz, clazzName, methodType);
                        break;
                    }
                    case 216: {
                        mh = caller.findStatic(clazz, clazzName, methodType);
                        break;
                    }
                    default: {
                        // findSpecial uses the caller's own class as the special caller, which the
                        // lookup must have access to.
                        mh = caller.findSpecial(clazz, clazzName, methodType, caller.lookupClass());
                        break;
                    }
                }
            }

            // Every call site passes the packed key as its last argument, so a long parameter that
            // the handle ignores is inserted at that position, letting the handle's shape line up
            // with mt.
            int diff = mt.parameterCount() - 1;
            mh = MethodHandles.dropArguments(mh, diff, long.class);
        } catch (Exception e) {
            // Lookup failures are reported with the exception type, the member being resolved if
            // already known, and the original text, wrapped as an unchecked exception.
            StringBuilder sb = new StringBuilder();

            sb.append(e.getClass().getName()).append(" : ")
                    .append((field != null) ? field.toString() :
                            (method != null) ? method.toString() : " null ")
                    .append(" : ")
                    .append(e.toString());

            throw new RuntimeException(sb.toString());
        }

        return mh;
    }

    /**
     * Builds a call site for the given type whose initial target gathers all call arguments into
     * an Object[] and forwards them, preceded by the lookup, the site, the descriptor and the
     * type, to the handle from invokeBootstrapHandle, which has bootstrapInvoke's shape and can
     * replace the site's target.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String types, MethodType mt) {
        MutableCallSite cs = new MutableCallSite(mt);

        try {
            MethodHandle handle = invokeBootstrapHandle().asCollector(Object[].class, mt.parameterCount());

            handle = MethodHandles.insertArguments(handle, 0, caller, cs, types, mt);

            cs.setTarget(MethodHandles.explicitCastArguments(handle, mt));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + types + " : " + mt.toString(), e);
        }

        return cs;
    }

    /**
     * Matches only methods declared directly on clazz, comparing name, return type and every
     * parameter type by identity; inherited members and subtypes of the wanted types are not
     * accepted, and null means no match.
     */
    private static Method findMethod(Class clazz, String methodName, Class methodType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = clazz.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getReturnType() == methodType) {
                Class[] paramTypes = method.getParameterTypes();

                if (paramTypes.length == parameterCount) {
                    boolean matches = true;
                    for (int i = 0; i < parameterCount; i++) {
                        if (paramTypes[i] != parameterTypes[i]) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches clazz and then each of its interfaces depth first, in declaration order, returning
     * the first match.
     */
    private static Method findMethodInHierarchy(Class clazz, String methodName, Class methodType,
                                                int parameterCount, Class[] parameterTypes) {
        Method method = findMethod(clazz, methodName, methodType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInHierarchy(interfaces[i], methodName, methodType, parameterCount, parameterTypes);
                if (method != null) return method;
            }
        }

        return null;
    }

    /**
     * Exact match on name and field type among fields declared directly on clazz; null means no
     * match.
     */
    private static Field findField(Class clazz, String fieldName, Class fieldType) {
        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    /**
     * Used for fields declared on interfaces, which resolveField checks after each class's own
     * declared fields.
     */
    private static Field findFieldInHierarchy(Class clazz, String fieldName, Class fieldType) {
        Field field = findField(clazz, fieldName, fieldType);
        if (field != null) {
            return field;
        }

        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                if (field != null) return field;
            }
        }

        return null;
    }

    // Descriptor layout: owner class key, method name, parameter type keys, return type key; separated by char 8.
    private static Method resolveMethod(long ccbits) {
        // Each type key is terminated by char 8, including the last one, which is the return type;
        // a descriptor with two parameters therefore carries three type keys. Class keys are
        // base-36 numbers that are themselves packed keys passed to resolveClass.
        Method method;
        Class clazz;
        int paramCount;
        Class returnType = null;
        Class[] paramTypes;
        String className;

        int keyIdx = decodeKey(ccbits);

        // A non-String entry is a Method cached by an earlier call.
        Object value = constantCache[keyIdx];

        if (!(value instanceof String)) {
            method = (Method) value;
        } else {
            String key = stringCache[keyIdx];
            int i, start, end = 0;

            start = end;
            end = key.indexOf(8, start);
            className = key.substring(start, end);
            Class clazzSafe = resolveClass(Long.parseLong(className, 36));

            start = end + 1;
            end = key.indexOf(8, start);
            String methodName = key.substring(start, end);

            start = end + 1;
            int typeCount = -1;

            // Counts the separators after the method name to find how many type keys follow.
            i = end;

            do {
                typeCount++;
                i++;
            } while ((i = key.indexOf(8, i)) > -1);

            paramCount = typeCount - 1;
            paramTypes = new Class[paramCount];

            for (i = 0; i < typeCount; i++) {
                end = key.indexOf(8, start);
                className = key.substring(start, end);
                start = end + 1;
                // The last type key read stays in returnType; earlier ones fill paramTypes in
                // order.
                returnType = clazz = resolveClass(Long.parseLong(className, 36));
                if (i < paramCount) paramTypes[i] = clazz;
            }

            clazz = clazzSafe;

            // First pass: the declaring class and its superclasses, stopping after
            // java.lang.Object; a null superclass, as with an interface, continues from a class
            // resolved from a fixed key.
            for (; ; ) {
                method = findMethod(clazz, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    // Replacing the descriptor with the Method makes every later lookup for this
                    // key skip parsing and searching.
                    constantCache[keyIdx] = method;
                    return method;
                }

                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(266769341655371L);
                }
            }

            // Second pass: the interfaces of each class along the same chain, each searched depth
            // first.
            clazz = clazzSafe;
            Class[] interfaces;

            for (; ; ) {
                if ((interfaces = clazz.getInterfaces()) != null) {
                    for (i = 0; i < interfaces.length; i++) {
                        method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            constantCache[keyIdx] = method;
                            return method;
                        }
                    }
                }

                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(266769341655371L);
                }
            }

            // Reached only when neither pass finds a match; the message lists the owner, return
            // type, name and parameter types.
            StringBuffer sb = new StringBuffer();

            sb.append("NoSuchMethodException in ");
            sb.append(clazzSafe.getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(methodName);
            sb.append('(');

            for (i = 0; i < paramCount; i++) {
                sb.append(paramTypes[i].getName());

                if (i + 1 < paramCount) {
                    sb.append(", ");
                }
            }

            sb.append(')');

            throw new RuntimeException(sb.toString());
        }

        return method;

    }

    // Descriptor layout: owner class key, field name, field type key; separated by char 8.
    private static Field resolveField(long ccbits) {
        // Unlike the method descriptor, the type key here runs to the end of the string with no
        // terminator. Each class in the superclass chain is searched for a declared field first
        // and then through its interfaces before moving up, and a found Field is cached in place
        // of the descriptor.
        Field field;
        Class clazz, fieldType, clazzSafe;
        String clazzName, typeName;

        int keyIdx = decodeKey(ccbits);

        Object value = constantCache[keyIdx];

        if (!(value instanceof String)) {
            field = (Field) value;
        } else {
            String key = stringCache[keyIdx];
            int start, end = 0;

            start = end;
            end = key.indexOf(8, start);
            clazzName = key.substring(start, end);
            clazz = resolveClass(Long.parseLong(clazzName, 36));

            start = end + 1;
            end = key.indexOf(8, start);
            String fieldName = key.substring(start, end);

            start = end + 1;
            end = key.length();
            typeName = key.substring(start, end);
            fieldType = resolveClass(Long.parseLong(typeName, 36));

            clazz = clazzSafe = clazz;

            for (; ; ) {
                field = findField(clazz, fieldName, fieldType);
                if (field != null) {
                    constantCache[keyIdx] = field;
                    return field;
                }

                Class[] interfaces = clazz.getInterfaces();

                if (interfaces != null) {

                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            constantCache[keyIdx] = field;
                            return field;
                        }
                    }
                }

                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(266769341655371L);
                }

            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ");
            sb.append(clazzSafe.getName());
            sb.append(' ');
            sb.append(fieldType.getName());
            sb.append(' ');
            sb.append(fieldName);

            throw new RuntimeException(sb.toString());

        }
        return field;

    }

    /**
     * Decodes the descriptor to a class name, loads it with Class.forName and caches the Class in
     * place of the descriptor; a failure becomes an unchecked exception carrying the original
     * exception's text but not the exception itself as a cause.
     */
    private static Class resolveClass(long ccbits) {
        Class clazz = null;
        Object value;
        int keyIdx;

        keyIdx = decodeKey(ccbits);

        value = constantCache[keyIdx];

        try {
            if (!(value instanceof String)) {
                clazz = (Class) value;
            } else {
                String key = stringCache[keyIdx];

                clazz = Class.forName(key);

                constantCache[keyIdx] = clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return clazz;
    }

    /**
     * Throws any throwable without wrapping; the declared RuntimeException return lets callers
     * write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns, creating it on first use, a handle to a static method of Slider with
     * bootstrapInvoke's shape, kept in cell 0. A lookup failure is stored as a LinkageError and
     * rethrown by get on this and every later call.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, MethodHandles.lookup().findStatic(Slider.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(0, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrapInvoke's parameter list exactly, or findStatic fails.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same scheme for the call-site factory, kept in cell 2; its type is the three-argument shape
     * of bootstrapCallSite.
     */
    private static MethodHandle callSiteBootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(Slider.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callSiteBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of each text site: an int id and the long key in, a String out; the trailing long is
     * the key that bootstrapInvoke reads.
     */
    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * On first use, builds the call site for this text through the call-site factory and keeps it
     * in cell 1; each call then invokes the site's current target with the id and key, and any
     * throwable from the target passes through unchanged.
     */
    private static String trackStartText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same as trackStartText, using cell 3.
     */
    private static String trackEndText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same as trackStartText, using cell 4.
     */
    private static String fillStartText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same as trackStartText, using cell 5.
     */
    private static String fillEndText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same as trackStartText, using cell 6.
     */
    private static String knobHaloText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same as trackStartText, using cell 7.
     */
    private static String knobText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    // Lazily linked call targets, one cell per call site; a link failure is kept and rethrown on every use.
    private static final class LinkageCell {
        /**
         * Eight slots, one per linked item: 0 and 2 hold the two bootstrap handles, while 1 and 3
         * to 7 hold the text call sites.
         */
        static final AtomicReferenceArray<LinkageCell> cells =
                new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored for an id, so threads racing to link the
         * same item all end up using the winner's value or error.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        /**
         * A cell holding an error throws it on every access rather than retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the factory with the lookup, name and type, then checks that it returned a call
         * site whose target type equals the requested type, args[2]. Errors propagate as they are;
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle seed, Object... args) {
            try {
                Object value = seed.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Variant for constant values: the factory must take a Lookup first and at least two
         * parameters, and its result is passed through an identity handle of type args[2], which
         * converts it to that type or fails.
         */
        static Object constant(MethodHandle seed, Object... args) {
            try {
                if (seed.type().parameterCount() < 2 || seed.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(seed.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Translates a reflective lookup failure into the matching LinkageError: a LinkageError
         * cause is returned as is; otherwise access, missing-method and missing-field failures get
         * their own error type and anything else an IncompatibleClassChangeError, with the
         * underlying cause attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
