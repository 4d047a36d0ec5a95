/*
 * Draws a HUD panel of seven key tiles (forward, back, left, right, shift, ctrl, space) whose
 * background brightens and label darkens over a configurable time when the bound key changes
 * state. Outside the game, a timed blink drives the tiles instead of real input. The constructor
 * registers the user settings and wraps each binding in a CacheSlot that remembers the last
 * pressed state and when it changed; render lays the tiles out and drawKey reads and updates that
 * slot. Setting labels come from stringSite helpers that link once to a MutableCallSite, and its
 * first call resolves a member from an encoded long through decodeEntry and the reflective
 * lookups. Linkage results and errors are memoized in CallSiteLinkage.cells, and decoded strings
 * and resolved members in the two static caches.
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

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public class KeystrokesOverlay extends HudPanel
{
    private BooleanSetting customColorEnabled;
    private ColorSetting textColor;
    /**
     * Despite its name, this colour fills the tile background in drawKey, scaled by animation
     * progress; textColor is the one used for labels.
     */
    private ColorSetting pressedColor;
    /**
     * drawKey divides elapsed milliseconds by this value to get animation progress, so a larger
     * value gives a slower fade.
     */
    private NumberSetting animationDuration;
    /**
     * Alpha of every tile background, passed straight to the Color constructor, so it must stay
     * within 0–255.
     */
    private NumberSetting alphaSetting;
    /**
     * One slot per drawn key; drawKey compares slot identity against shiftKey, ctrlKey and
     * spaceKey to choose the label and layout.
     */
    private CacheSlot forwardKey;
    private CacheSlot backKey;
    private CacheSlot leftKey;
    private CacheSlot rightKey;
    private CacheSlot shiftKey;
    private CacheSlot ctrlKey;
    private CacheSlot spaceKey;
    
    public KeystrokesOverlay() {
        // The panel is 62 by 79 units, which is exactly the area the tiles in render cover.
        super(Strings.get(1886), 62.0, 79.0);
        this.customColorEnabled = BooleanSetting.create(this, stringSite0(1887, 343833710453893L), false);
        this.textColor = ColorSetting.create(this, stringSite1(1888, 343833710453893L), new Color(14474460));
        this.pressedColor = ColorSetting.create(this, stringSite2(1889, 343833710453893L), new Color(14474460));
        // These stringSite calls run after the static initializer has filled the constant tables,
        // which their linkage depends on.
        this.animationDuration = NumberSetting.create(this, stringSite3(1890, 343833710453893L), stringSite4(1891, 343833710453893L), stringSite5(1892, 343833710453893L), 1.0, 45.0, 250.0, 1.0);
        this.alphaSetting = NumberSetting.create(this, stringSite6(1893, 343833710453893L), stringSite7(1894, 343833710453893L), "", 0.0, 110.0, 255.0, 1.0);
        // Bindings are read from the player state once, here; each CacheSlot keeps the binding
        // object it was given.
        final PlayerState gameSettings = Player.getState();
        this.forwardKey = new CacheSlot(this, gameSettings.getForwardKey());
        this.backKey = new CacheSlot(this, gameSettings.getBackKey());
        this.leftKey = new CacheSlot(this, gameSettings.getLeftKey());
        this.rightKey = new CacheSlot(this, gameSettings.getRightKey());
        this.shiftKey = new CacheSlot(this, gameSettings.getShiftKey());
        this.ctrlKey = new CacheSlot(this, gameSettings.getCtrlKey());
        this.spaceKey = new CacheSlot(this, gameSettings.getSpaceKey());
        // The two colour settings are attached as children of the custom-colour toggle, which also
        // gates whether drawKey uses them at all.
        this.customColorEnabled.setChildren(this.textColor, this.pressedColor);
        // Settings are appended in this order, after whatever the HudPanel constructor already
        // placed in the list.
        this.getSettingList().add(this.alphaSetting.getOwner());
        this.getSettingList().add(this.animationDuration.getOwner());
        this.getSettingList().add(this.customColorEnabled.getOwner());
        this.getSettingList().add(this.textColor.getOwner());
        this.getSettingList().add(this.pressedColor.getOwner());
    }
    
    @Override
    public void render(final boolean inGame) {
        // Height is reset every frame, so any change made to it elsewhere lasts at most one frame.
        this.setHeight(79.0);
        // Worked layout relative to the panel origin, with each tile spanning x-10 to
        // x+10+extraWidth: forward 21–41 at y 0, left 0–20, back 21–41 and right 42–62 at y 21,
        // shift 0–31.5 and ctrl 32.5–62 at y 42, space 0–62 at y 63 with height 16. Rows start 21
        // apart, leaving a one-unit gap, and the space bar ends at 79, the panel height.
        final int offset = 20;
        this.drawKey(this.forwardKey, this.getX() + offset + 11.0, this.getY(), 20.0, 20.0, 0.0, inGame);
        this.drawKey(this.backKey, this.getX() + offset + 11.0, this.getY() + 21.0, 20.0, 20.0, 0.0, inGame);
        this.drawKey(this.leftKey, this.getX() + 10.0, this.getY() + 21.0, 20.0, 20.0, 0.0, inGame);
        this.drawKey(this.rightKey, this.getX() + 10.0 + offset + 22.0, this.getY() + 21.0, 20.0, 20.0, 0.0, inGame);
        this.drawKey(this.shiftKey, this.getX() + 10.0, this.getY() + offset + 22.0, 20.0, 20.0, 11.5, inGame);
        this.drawKey(this.ctrlKey, this.getX() + offset + 22.0 + 0.5, this.getY() + offset + 22.0, 20.0, 20.0, 9.5, inGame);
        this.drawKey(this.spaceKey, this.getX() + 10.0, this.getY() + offset + 22.0 + 21.0, 20.0, 16.0, 42.0, inGame);
        // The base panel render runs after the tiles, so anything it draws lands on top of them.
        super.render(inGame);
    }
    
    /**
     * Draws one tile with its left half-width centred on x, and extraWidth widening it to the
     * right. It also advances the slot's pressed state and change timestamp, so it must be called
     * once per key per frame for the fade timing to stay correct.
     */
    private void drawKey(final CacheSlot keyCache, final double x, final double y, final double width, final double height, final double extraWidth, final boolean inGame) {
        final KeyBinds key = keyCache.target;
        final FontRenderer font = this.getFont();
        // The offsets nudge the label only while ClickGui.keyboardEnabled is false.
        final double yoff = ClickGui.keyboardEnabled ? 0.0 : -1.0;
        final double xoff = ClickGui.keyboardEnabled ? 0.0 : 0.5;
        // The push here and the pop at the end keep this tile's translations from leaking into the
        // next tile.
        GL11.glPushMatrix();
        if (inGame) {
            // The timestamp is reset only on a state change, so the fade restarts at each press or
            // release and not while a key is held.
            if (keyCache.pressed != key.isPressed()) {
                keyCache.timestamp = System.currentTimeMillis();
            }
            keyCache.pressed = key.isPressed();
        }
        else if (System.currentTimeMillis() % 1000L > 500L != keyCache.pressed) {
            keyCache.pressed = !keyCache.pressed;
            keyCache.timestamp = System.currentTimeMillis();
        }
        // Progress climbs from 0 to 1 while pressed and falls from 1 to 0 after release. For
        // example, with a duration of 45, 30 ms after a press it is 30/45 ≈ 0.667; 30 ms after a
        // release it is 1 − 0.667 ≈ 0.333. It is then shaped by MathUtil.ease.
        double prog = keyCache.pressed ? Math.min(1.0, (System.currentTimeMillis() - keyCache.timestamp) / this.animationDuration.getValue().doubleValue()) : (1.0 - Math.min(1.0, (System.currentTimeMillis() - keyCache.timestamp) / this.animationDuration.getValue().doubleValue()));
        prog = MathUtil.ease(prog, 0.0, 1.0);
        final Color customColor = this.pressedColor.getColor();
        // Background channels are scaled by progress: at 0 the tile is black and at 1 it shows the
        // full pressed colour (or white by default). Each channel stays within 0–255 only while
        // progress stays within [0,1]; otherwise the Color constructor throws.
        final Color bgColor = this.customColorEnabled.getValue() ? new Color((int)(customColor.getRed() * prog), (int)(customColor.getGreen() * prog), (int)(customColor.getBlue() * prog), this.alphaSetting.getValue().intValue()) : new Color((int)(255.0 * prog), (int)(255.0 * prog), (int)(255.0 * prog), this.alphaSetting.getValue().intValue());
        GL11.glTranslated(x, y, 0.0);
        RenderUtil.drawRect(-width / 2.0, 0.0, width / 2.0 + extraWidth, height, bgColor);
        // Shift and ctrl take their labels from the string sites, space gets no text because it is
        // drawn as a bar, and every other key uses the LWJGL name of its key code.
        String name = (keyCache == this.shiftKey) ? stringSite8(1895, 343833710453893L) : ((keyCache == this.ctrlKey) ? stringSite9(1896, 343833710453893L) : ((keyCache == this.spaceKey) ? "" : Keyboard.getKeyName(key.getKeyCode())));
        // Text fades the opposite way to the background, as (1 − progress) times the colour. So a
        // fully pressed tile with default colours has a white background and black text, unless
        // the custom text colour reports isFixed, in which case it is used unscaled.
        final Color textCol = this.customColorEnabled.getValue() ? (this.textColor.isFixed() ? this.textColor.getColor() : new Color((int)(this.textColor.getColor().getRed() * (1.0 - prog)), (int)(this.textColor.getColor().getGreen() * (1.0 - prog)), (int)(this.textColor.getColor().getBlue() * (1.0 - prog)), 255)) : new Color((int)(220.0 * (1.0 - prog)), (int)(220.0 * (1.0 - prog)), (int)(220.0 * (1.0 - prog)), 255);
        if (keyCache == this.spaceKey) {
            // Space draws a one-unit-thick horizontal line centred on the tile's height. With
            // height 16 it spans y 7.5 to 8.5 and x 0 to 42.
            RenderUtil.drawRect(0.0, height / 2.0 - 0.5, extraWidth, height / 2.0 + 0.5, textCol);
        }
        else {
            // Shift and ctrl labels are shifted right by 6 and 5. The vertical term centres the
            // text on the tile by subtracting half the font's height for this label.
            GL11.glTranslated((keyCache == this.shiftKey) ? 6 : ((keyCache == this.ctrlKey) ? 5 : ((keyCache == this.spaceKey) ? 10 : 0)) + xoff, height / 2.0 + yoff - font.getStringHeight(name) / 2.0, 0.0);
            if (!ClickGui.keyboardEnabled) {
                RenderUtil.drawRect(0.0, 0.0, 0.0, 0.0, new Color(255, 255, 255, 255));
            }
            font.drawString(name, 0.0, 0.0, textCol);
            if (!ClickGui.keyboardEnabled) {
                font.drawStringShadow("", 0.0, 0.0, -1);
            }
        }
        GL11.glPopMatrix();
    }
    
    /**
     * Returns the same alpha that drawKey uses for tile backgrounds.
     */
    public int getBackgroundAlpha() {
        return this.alphaSetting.getValue().intValue();
    }
    
    /**
     * Returns the custom text colour only when custom colours are enabled; otherwise it returns
     * the same colour the constructor used as the default.
     */
    public Color getDisplayColor() {
        return this.customColorEnabled.getValue() ? this.textColor.getColor() : new Color(14474460);
    }
    
	/**
	 * Set to a three-element array by the static initializer only if nothing has assigned it
	 * before.
	 */
	private static String[] bootstrapArgs;
	/**
	 * Per-slot constants: a String awaiting decoding, or after resolution a Class, Method or Field
	 * that replaces it. decodeEntry takes the slot number from the top bits of an entry.
	 */
	private static final Object[] constantCache = new Object[5];
	/**
	 * Decoded text for each constantCache slot; a non-null value here makes decodeEntry return
	 * without decoding again.
	 */
	private static final String[] stringCache = new String[5];

    static {
    	// The cache arrays are declared above this block, so their initializers have already run
    	// when initTables writes into them.
    	initTables();
        if (getBootstrapArgs() == null) {
            setBootstrapArgs(new String[3]);
        }
    }

	/**
	 * Slot 1 holds a Class directly, so resolveClass returns it without calling Class.forName. The
	 * string slots are decoded lazily on first use.
	 */
	private static void initTables() {
		Object[] constantTable = constantCache;
		constantTable[0] = "";
		constantTable[1] = Integer.TYPE;
		stringCache[1] = "java/lang/Integer";
		constantTable[2] = "";
		constantTable[3] = "";
		constantTable[4] = "";
	}

	public static String[] getBootstrapArgs() {
		return bootstrapArgs;
	}

	public static void setBootstrapArgs(String[] arguments) {
		bootstrapArgs = arguments;
	}

	// XOR-decodes the pooled descriptor selected by the entry and caches the result
	private static int decodeEntry(long entry) {
		int constantIndex = (int) (entry >>> 46);
		// Already decoded: the slot number is all callers need, because they read both caches by
		// it.
		if (stringCache[constantIndex] != null) {
			return constantIndex;
		} else {
			Object encoded = constantCache[constantIndex];
			// A slot already resolved to a Class, Method or Field needs no decoding.
			if (!(encoded instanceof String)) {
				return constantIndex;
			}
			int offset;
			switch ((int) (entry >>> 42 & 63L)) {
			case 0:
				offset = 5;
				break;
			case 1:
				offset = 28;
				break;
			case 2:
				offset = 10;
				break;
			case 3:
				offset = 33;
				break;
			case 4:
				offset = 27;
				break;
			case 5:
				offset = 8;
				break;
			case 6:
				offset = 7;
				break;
			case 7:
				offset = 21;
				break;
			case 8:
				offset = 55;
				break;
			case 9:
				offset = 6;
				break;
			case 10:
				offset = 49;
				break;
			case 11:
				offset = 3;
				break;
			case 12:
				offset = 23;
				break;
			case 13:
				offset = 1;
				break;
			case 14:
				offset = 52;
				break;
			case 15:
				offset = 22;
				break;
			case 16:
				offset = 12;
				break;
			case 17:
				offset = 2;
				break;
			case 18:
				offset = 60;
				break;
			case 19:
				offset = 9;
				break;
			case 20:
				offset = 63;
				break;
			case 21:
				offset = 56;
				break;
			case 22:
				offset = 13;
				break;
			case 23:
				offset = 14;
				break;
			case 24:
				offset = 4;
				break;
			case 25:
				offset = 43;
				break;
			case 26:
				offset = 39;
				break;
			case 27:
				offset = 40;
				break;
			case 28:
				offset = 34;
				break;
			case 29:
				offset = 11;
				break;
			case 30:
				offset = 44;
				break;
			case 31:
				offset = 46;
				break;
			case 32:
				offset = 57;
				break;
			case 33:
				offset = 48;
				break;
			case 34:
				offset = 24;
				break;
			case 35:
				offset = 53;
				break;
			case 36:
				offset = 31;
				break;
			case 37:
				offset = 36;
				break;
			case 38:
				offset = 51;
				break;
			case 39:
				offset = 42;
				break;
			case 40:
				offset = 61;
				break;
			case 41:
				offset = 26;
				break;
			case 42:
				offset = 18;
				break;
			case 43:
				offset = 59;
				break;
			case 44:
				offset = 25;
				break;
			case 45:
				offset = 38;
				break;
			case 46:
				offset = 30;
				break;
			case 47:
				offset = 20;
				break;
			case 48:
				offset = 45;
				break;
			case 49:
				offset = 32;
				break;
			case 50:
				offset = 50;
				break;
			case 51:
				offset = 35;
				break;
			case 52:
				offset = 37;
				break;
			case 53:
				offset = 17;
				break;
			case 54:
				offset = 15;
				break;
			case 55:
				offset = 41;
				break;
			case 56:
				offset = 54;
				break;
			case 57:
				offset = 58;
				break;
			case 58:
				offset = 47;
				break;
			case 59:
				offset = 19;
				break;
			case 60:
				offset = 29;
				break;
			case 61:
				offset = 0;
				break;
			case 62:
				offset = 62;
				break;
			default:
				offset = 16;
			}

			int[] keys = new int[6];

			for (int index = 0; index < 6; ++index) {
				long encryptedValue = entry >>> 7 * (5 - index) & 127L;
				int key = (int) encryptedValue - offset;
				if (key < 0) {
					key += 128;
				}

				keys[index] = key;
			}

			char[] characters = ((String) encoded).toCharArray();

			for (int index = 0; index < characters.length; ++index) {
				int key = keys[index % keys.length];
				// A zero key ends decoding, leaving the remaining characters as they were.
				if (key == 0) {
					break;
				}
				characters[index] = (char) (characters[index] ^ key);
			}

			// The decoded text goes to stringCache only; constantCache keeps the encoded String so
			// resolve methods can tell the slot is not yet resolved.
			stringCache[constantIndex] = new String(characters);
			return constantIndex;
		}
	}

	/**
	 * Links its private cell (0) to a call site on first use, then invokes the site's target with
	 * (index, entry). A LinkageError from linking is stored and rethrown on every later call.
	 */
	private static String stringSite0(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Looks up, once, a static method of this class with the (Lookup, String, MethodType)CallSite
	 * type of bootstrapCallSite. The handle or the lookup failure is kept in cell 1 and shared by
	 * all stringSite helpers.
	 */
	private static MethodHandle bootstrapHandle0() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
		linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(KeystrokesOverlay.class, "",
				bootstrapType0()), null);
			} catch (ReflectiveOperationException error) {
				linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(1, null, error);
			}

		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType0() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
				MethodType.class });
	}

	/**
	 * The type every stringSite call site must have: (int, long) returning String.
	 * CallSiteLinkage.site rejects any site whose target differs from it.
	 */
	private static MethodType stringType() {
		return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
	}

	/**
	 * Same as stringSite0 but with cell 2. The helpers use cells 0, 2–8, 10 and 11, and cells 1
	 * and 9 hold the bootstrap handles, so all twelve cells are in use.
	 */
	private static String stringSite1(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite2(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite3(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite4(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite5(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite6(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite7(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Caches in cell 9 a static method handle of the shape bootstrapInvoke has. bootstrapCallSite
	 * uses it as the dispatcher for a call site's first invocation.
	 */
	private static MethodHandle bootstrapHandle1() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
		if (linkage == null) {
			try {
		linkage = CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(KeystrokesOverlay.class, "",
				invokeType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(9, null, error);
			}

		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Matches bootstrapInvoke's parameters, with the call's own arguments packed into the trailing
	 * Object[].
	 */
	private static MethodType invokeType() {
		return MethodType.methodType(Object.class,
				new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
						Object[].class });
	}

	private static String stringSite8(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite9(int index, long entry) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, entry);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Builds a site whose first target gathers the call's arguments into an Object[], with lookup,
	 * site, name and type bound in front, and routes them to the dispatcher. The cast back to the
	 * site type is required because a MutableCallSite refuses targets of a different type.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);

		try {
			MethodHandle dispatcher = bootstrapHandle1();
			MethodHandle target = MethodHandles.insertArguments(dispatcher.asCollector(Object[].class, type.parameterCount()),
					0, lookup, callSite, name, type);
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));

			return callSite;
		} catch (Exception exception) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
		}
	}

	/**
	 * Handles the first call through a site. The site is retargeted to the resolved member, so
	 * later calls skip resolution, and this one call is forwarded by spreading the collected
	 * arguments. For stringSite0(1887, e), arguments holds [1887, e], so entry is e.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name,
			MethodType type, Object[] arguments) {
		try {
			// The encoded member entry is always the last argument, which is why resolveHandle
			// also appends an ignored long parameter.
			long entry = (long) arguments[arguments.length - 1];

			MethodHandle target = resolveHandle(lookup, callSite, name, type, entry);
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable error) {
			// Rethrows the original throwable unchanged instead of wrapping it.
			throw rethrow(error);
		}
	}

    /**
     * Resolves an entry to a Method and caches it in place of the descriptor string, so the
     * parsing below happens once per slot.
     */
    private static Method resolveMethod(long entry) {

        int constantIndex = decodeEntry(entry);
        Object constant = constantCache[constantIndex];
        Method method;
		if (constant instanceof String) {

            String descriptor = stringCache[constantIndex];

			// descriptor layout: owner, name, parameter types and return type, separated by '\b'
			int splitPos;
			int startPos;
			splitPos = descriptor.indexOf(8);
			startPos = 0;
			// Each type field is a base-36 entry number resolved through resolveClass, which may
			// decode further slots.
			Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(startPos, splitPos), 36));
			startPos = splitPos + 1;
			splitPos = descriptor.indexOf(8, startPos);
			String methodName = descriptor.substring(startPos, splitPos);
			startPos = splitPos + 1;
            int work = -1;

			// Counts the separators after the name; every type field, including the return type,
			// must end with one. For descriptor "o\bn\bA\bB\bR\b" the count is 3, so there are 2
			// parameters (A, B) and R is the return type.
			do {
				++work;
				++splitPos;
			} while ((splitPos = descriptor.indexOf(8, splitPos)) > -1);

            int paramCount = work - 1;
            Class[] paramTypes = new Class[paramCount];

            Class returnType = null;
            // Every parsed type passes through returnType, so after the loop it holds the last
            // field; the earlier fields fill paramTypes.
            for (int i = 0; i < work; ++i) {
                splitPos = descriptor.indexOf(8, startPos);
				returnType = resolveClass(Long.parseLong(descriptor.substring(startPos, splitPos), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                startPos = splitPos + 1;
            }

            Class searchClass = ownerClass;

			// First pass checks declared methods up the superclass chain and stops after
			// java.lang.Object. When getSuperclass returns null, the search continues from the
			// class resolved by a fixed entry.
			while (true) {
				method = findDeclaredMethod(searchClass, methodName, returnType, paramCount, paramTypes);
				if (method != null) {
					constantCache[constantIndex] = method;
					return method;
				}

				if (searchClass.getName().equals("java.lang.Object")) {
					break;
				}

				if ((searchClass = searchClass.getSuperclass()) == null) {
					searchClass = resolveClass(273233633669434L);
				}
			}

            // Second pass walks the same chain again, searching each class's interfaces
            // depth-first, so a superclass method always wins over an interface method.
            searchClass = ownerClass;

            Class[] interfaces;
			while (true) {
                if ((interfaces = searchClass.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
						method = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            constantCache[constantIndex] = method;
                            return method;
                        }
                    }
                }

				if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(273233633669434L);
                }
            }

			// Neither pass matched; the message lists owner, return type, name and parameter types
			// for diagnosis.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(methodName).append('(');

            int i = 0;

            while (i < paramCount) {
				buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
					buffer.append(", ");
                }
            }

			buffer.append(')');
			throw new RuntimeException(buffer.toString());
        }
        method = (Method)constant;
        return method;
    }

    /**
     * Loads the class named by the decoded slot with Class.forName and caches the Class over the
     * string. Any failure is rethrown as a RuntimeException carrying only the message, without the
     * cause.
     */
    private static Class resolveClass(long entry) {

        int constantIndex = decodeEntry(entry);
        Object constant = constantCache[constantIndex];
        Object c = null;

		try {
            if (constant instanceof String) {

                c = Class.forName(stringCache[constantIndex]);
                constantCache[constantIndex] = c;
                return (Class)c;
            }
        }
		catch (Exception exception) {
			throw new RuntimeException(exception.toString());
        }

        c = (Class)constant;
        return (Class)c;
    }

	/**
	 * A method matches only by identical name, identical return type and identical parameter
	 * classes. Subtypes, covariant returns and boxing do not match, and the first match in
	 * getDeclaredMethods order is returned.
	 */
	private static Method findDeclaredMethod(Class ownerClass, String name, Class returnType, int paramCount,
			Class[] paramTypes) {
        Method[] declaredMethods = ownerClass.getDeclaredMethods();

        for (Method declaredMethod : declaredMethods) {
            if (!declaredMethod.getName().equals(name) || declaredMethod.getReturnType() != returnType) {
                continue;
            }

            Class[] currentParamTypes = declaredMethod.getParameterTypes();
            if (currentParamTypes.length != paramCount) {
                continue;
            }

            boolean matched = true;

            for (int i = 0; i < paramCount; ++i) {
                Class currentParamType = currentParamTypes[i];
                if (currentParamType != paramTypes[i]) {
                    matched = false;
                    break;
                }
            }

            if (matched) {
                return declaredMethod;
            }
        }

        return null;
    }

	/**
	 * Checks the interface itself first, then its superinterfaces recursively in getInterfaces
	 * order.
	 */
	private static Method findMethodInInterfaces(Class ownerClass, String name, Class returnType, int paramCount,
			Class[] paramTypes) {
		Method method = findDeclaredMethod(ownerClass, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = ownerClass.getInterfaces();
        if (interfaces != null) {
            for (Class interfaceClass : interfaces) {
				method = findMethodInInterfaces(interfaceClass, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Descriptor is owner, name and type separated by '\b', and unlike method descriptors the type
     * field has no trailing separator. The resolved Field replaces the string in the cache.
     */
    private static Field resolveField(long entry) {

        int constantIndex = decodeEntry(entry);
        Object constant = constantCache[constantIndex];
        Field field;
		if (constant instanceof String) {

            String descriptor = stringCache[constantIndex];

            int splitPos = descriptor.indexOf(8);
			Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, splitPos), 36));
            int startPos = splitPos + 1;
            splitPos = descriptor.indexOf(8, startPos);
            String fieldName = descriptor.substring(startPos, splitPos);
			startPos = splitPos + 1;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(startPos), 36));

            Class searchClass = ownerClass;

            Class[] interfaces;
			// Unlike resolveMethod, each class's interfaces are searched before moving on to its
			// superclass.
			while (true) {
				field = findDeclaredField(searchClass, fieldName, fieldType);
                if (field != null) {
                    constantCache[constantIndex] = field;
                    return field;
                }

                if ((interfaces = searchClass.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
						field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            constantCache[constantIndex] = field;
                            return field;
                        }
                    }
                }

				if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(273233633669434L);
                }
            }

			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
					.append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buffer.toString());
        }

        field = (Field) constant;
        return field;
    }

	/**
	 * Matches on exact name and exact type identity; a field of a subtype does not match.
	 */
	private static Field findDeclaredField(Class ownerClass, String name, Class type) {
        Field[] declaredFields = ownerClass.getDeclaredFields();

        for (Field declaredField : declaredFields) {
            if (!declaredField.getName().equals(name) || declaredField.getType() != type) {
                continue;
            }

            return declaredField;
        }

        return null;
    }

	private static Field findFieldInInterfaces(Class ownerClass, String name, Class type) {
		Field field = findDeclaredField(ownerClass, name, type);
        if (field != null) {
            return field;
        }

        Class[] interfaces = ownerClass.getInterfaces();
        if (interfaces != null) {
            for (Class interfaceClass : interfaces) {
				field = findFieldInInterfaces(interfaceClass, name, type);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

	// the first character of the name selects the kind of member handle to build
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name,
			MethodType type, long entry) {
		Field currentField = null;
		Method currentMethod = null;

        try {
            MethodHandle handle;
            MethodHandle initialHandle;
            char kind = name.charAt(0);
			switch (kind) {
			case '\u00eb':
			case '\u00c5':
			case 'S':
			case '\u00e8':
				currentField = resolveField(entry);
				Class ownerClass = currentField.getDeclaringClass();
				String fieldName = currentField.getName();
				Class fieldType = currentField.getType();
				switch (kind) {
				case 'S':
					initialHandle = lookup.findGetter(ownerClass, fieldName, fieldType);
					break;
				case '\u00e8':
					initialHandle = lookup.findSetter(ownerClass, fieldName, fieldType);
					break;
				case '\u00eb':
					initialHandle = lookup.findStaticGetter(ownerClass, fieldName, fieldType);
					break;
				default:
					initialHandle = lookup.findStaticSetter(ownerClass, fieldName, fieldType);
				}

				break;
			default:
				currentMethod = resolveMethod(entry);
				ownerClass = currentMethod.getDeclaringClass();
				String methodName = currentMethod.getName();
				MethodType methodType = MethodType.methodType(currentMethod.getReturnType(),
						currentMethod.getParameterTypes());
				switch (kind) {
				case 'N':
					initialHandle = lookup.findVirtual(ownerClass, methodName, methodType);
					break;
				case '\u00d0':
					initialHandle = lookup.findStatic(ownerClass, methodName, methodType);
					break;
				default:
					initialHandle = lookup.findSpecial(ownerClass, methodName, methodType, lookup.lookupClass());
				}
			}
            handle = initialHandle;

			// Inserts an ignored long at the last position of the site type, so the handle accepts
			// the trailing entry argument that every call passes.
			MethodHandle target = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

			return target;
		} catch (Exception nsme) {
			StringBuilder sb = new StringBuilder();
			sb.append(nsme.getClass().getName()).append(" : ").append(
					currentField != null ? currentField.toString() : (currentMethod != null ? currentMethod.toString() : " null "))
					.append(" : ").append(nsme.toString());
            throw new RuntimeException(sb.toString());
        }
    }

	/**
	 * Throws any throwable, checked or not, without wrapping. The RuntimeException return type
	 * only lets callers write throw before it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Memoizes one linkage outcome per cell: a value, or the LinkageError that linking raised.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int index, Object value, LinkageError error) {
			// First writer wins: a racing thread's result is dropped, and every caller gets
			// whichever outcome was stored first.
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			// A stored error makes a failed linkage permanent; every later use throws the same
			// error.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object callSite = bootstrap.invokeWithArguments(arguments);
				if (!(callSite instanceof CallSite))
					throw new ClassCastException();
				// arguments[2] is the MethodType passed by the stringSite helpers, so the site's
				// target must have exactly that type.
				if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return callSite;
			} catch (Error error) {
				throw error;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * Converts reflective exceptions to the matching LinkageError. A cause that is already a
		 * LinkageError is returned as is, and the cause is set to the underlying cause, or to the
		 * exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError) {
				return (LinkageError) failure.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException)
				error = new IllegalAccessError(failure.getMessage());
			if (failure instanceof NoSuchMethodException)
				error = new NoSuchMethodError(failure.getMessage());
			if (failure instanceof NoSuchFieldException)
				error = new NoSuchFieldError(failure.getMessage());
			error.initCause(failure.getCause() == null ? failure : failure.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			throw (T) failure;
		}
	}

}
