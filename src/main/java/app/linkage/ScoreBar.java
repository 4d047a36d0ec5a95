/*
 * Draws a two-sided score bar. setValues stores the left and right numbers, fills their labels and
 * a difference label, and turns the left share of the total into the inherited slider value.
 * render uses that value to split the bar between two colors, and adds a marker and a centre
 * divider through GL11 and RenderUtil. The static part resolves packed long keys: decodeString
 * turns a cached string into text, and resolveClass, resolveField and resolveMethod parse that
 * text, search the class hierarchy and store each result back into objectCache. bootstrap and
 * invokeBootstrap build mutable call sites whose first call resolves a handle from the key and
 * retargets the site to it, while Linkage keeps lazily built handles, and any linking errors, in a
 * three-slot atomic array.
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

/**
 * Slider whose value is the left side's share of the combined score, from 0 to 100, so the
 * inherited slider position marks where the two colors meet.
 */
public class ScoreBar extends Slider {
	private int leftValue;
	private int rightValue;
	/**
	 * Signed gap between the two values, taken from the left side unless flipped; render draws the
	 * marker only when it is nonzero.
	 */
	private int difference;
	private TextLabel2 leftLabel;
	private TextLabel2 diffLabel;
	private TextLabel2 rightLabel;
	/**
	 * When true, the colors swap sides and the difference is taken as right minus left.
	 */
	private boolean flipped;
	private Color leftColor = new Color(101, 194, 152);
	private Color rightColor = new Color(208, 32, 38);
	/**
	 * Tables indexed by the top bits of a packed key: objectCache holds each entry's stored string
	 * until it is replaced by the resolved Class, Field or Method, and stringCache holds the
	 * decoded text.
	 */
	private static final Object[] objectCache = new Object[5];
	private static final String[] stringCache = new String[5];
	static {
		initTables();
	}

	public ScoreBar() {
		super(100.0D, 0.0D, null, null, null);
		this.setVisible(true);
		this.leftLabel = new TextLabel2("", StateCodes.STATE_2, 0.6D);
		this.diffLabel = new TextLabel2("", StateCodes.STATE_1, 0.6D);
		this.rightLabel = new TextLabel2("", StateCodes.STATE_0, 0.6D);
		// Starting at 0 and 0 fills every label and puts the slider at the 50 midpoint.
		this.setValues(0, 0);
	}

	private static void initTables() {
		// Index 1 is filled in both tables up front, so decodeString returns it at once and
		// resolveClass hands back the stored class with no lookup.
		Object[] o = objectCache;
		o[0] = "";
		o[1] = int.class;
		stringCache[1] = "java/lang/Integer";
		o[2] = "";
		o[3] = "";
		o[4] = "";
	}

	public int getRightValue() {
		return this.rightValue;
	}

	// Builds a direct handle for the encoded field or method; the first character selects the access kind.
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String string,
			MethodType methodType, long l) {
		// The first character picks the handle kind: 181, 210 and 207 give a field getter, setter
		// and static getter, and 228 a static setter; 65 gives a virtual method, 81 a static one,
		// and any other value a special call from the caller's class.
		char h = string.charAt(0);
		Object field = null;
		Field field2 = null;
		Method method = null;
		Class clazz = null;
		String n = null;
		MethodType mt = null;
		MethodHandle direct = null;
		try {
			if (h == 181 || h == 210 || h == 207 || h == 228) {
				field2 = resolveField(l);
				clazz = field2.getDeclaringClass();
				n = field2.getName();
				Class fieldType = field2.getType();
				if (h == 181) {
					direct = caller.findGetter(clazz, n, fieldType);
				} else {
					if (h == 210) {
						direct = caller.findSetter(clazz, n, fieldType);
					} else {
						if (h == 207) {
							direct = caller.findStaticGetter(clazz, n, fieldType);
						} else {
							direct = caller.findStaticSetter(clazz, n, fieldType);
						}
					}
				}
			} else {
				method = resolveMethod(l);
				clazz = method.getDeclaringClass();
				n = method.getName();
				mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (h == 65) {
					direct = caller.findVirtual(clazz, n, mt);
				} else {
					if (h == 81) {
						direct = caller.findStatic(clazz, n, mt);
					} else {
						direct = caller.findSpecial(clazz, n, mt, caller.lookupClass());
					}
				}
			}
			// The resolved handle lacks the call site's trailing long key, so a long parameter is
			// inserted in last place that the handle ignores, which makes its shape match the
			// site.
			return MethodHandles.dropArguments(direct, methodType.parameterCount() - 1, new Class[] { long.class });
		} catch (Exception se) {
			StringBuilder sb = new StringBuilder();
			sb.append(se.getClass().getName()).append(" : ")
					.append(field2 != null ? field2.toString() : (method != null ? method.toString() : " null "))
					.append(" : ").append(se.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Runs on the first call through a site. It reads the packed key from the last argument,
	 * resolves the handle and retargets the site so later calls skip this method. It then
	 * completes the current call by spreading the collected arguments into the new handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String string,
			MethodType type, Object[] p) {
		try {
			MethodHandle mh = resolveHandle(caller, site, string, type,
					((Long) p[p.length - 1]).longValue());
			// explicitCastArguments adapts the resolved handle to the site's exact type, which
			// setTarget requires.
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return mh.asSpreader(Object[].class, p.length).invoke(p);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup caller, String string, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			// Binds lookup, site, name and type in front of the handle from linkHandle0 and
			// collects the call's own arguments into one Object[], matching invokeBootstrap's
			// parameter list.
			MethodHandle mh = MethodHandles.insertArguments(
					linkHandle0().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { caller, site, string,
							type });
			// Without this cast the Object-returning collector would not match the site's type and
			// setTarget would reject it.
			mh = MethodHandles.explicitCastArguments(mh, type);
			site.setTarget(mh);
			return site;
		} catch (Exception e1) {
			String msg = "";
			msg = msg + " : " + string + " : " + type.toString();
			RuntimeException re = new RuntimeException(msg, e1);
			throw re;
		}
	}

	public boolean isFlipped() {
		return this.flipped;
	}

	public void setValues(int left, int right) {
		this.leftValue = left;
		this.leftLabel.setText(this.leftValue + "");
		this.rightValue = right;
		this.rightLabel.setText(this.rightValue + "");
		// Example unflipped: left 30 and right 10 give 20; flipped they give -20.
		if (this.flipped) {
			this.difference = this.rightValue - this.leftValue;
		} else {
			this.difference = this.leftValue - this.rightValue;
		}

		this.diffLabel.setText(this.difference + "");
		// A positive difference gets a prefix from callSiteString; zero keeps its plain text, and
		// a negative one already carries its minus sign.
		if (this.difference > 0) {
			this.diffLabel.setText(callSiteString(745, 342920186716635L) + this.difference);
		}

		// Worked case: left 30 and right 10 give total 40 and value 100 * 30 / 40 = 75. A total of
		// 0 would divide by zero, so it is pinned to the midpoint.
		double total = this.leftValue + this.rightValue;
		if (total == 0.0D) {
			this.setValue(50.0D);
		} else {
			double val;
			// With a negative total the right value is used: left -5 and right -15 give -15 / -20
			// * 100 = 75.
			if (total > 0.0D) {
				val = left;
			} else {
				val = right;
			}

			val = 100.0D * (val / total);
			this.setValue(val);
		}

	}

	// Decodes the cached string whose index and key are packed into the given value.
	private static int decodeString(long l) {
		int index = (int) (l >>> 46);
		// An entry already decoded, or already resolved to a reflective object, needs no decoding.
		if (stringCache[index] != null) {
			return index;
		} else {
			Object decoded = objectCache[index];
			if (!(decoded instanceof String)) {
				return index;
			} else {
				byte keyOffset = 0;
				// Six bits starting at bit 42 choose one of 64 offsets from this table; 63 falls
				// to the default.
				switch ((int) (l >>> 42 & 63L)) {
				case 0:
					keyOffset = 56;
					break;
				case 1:
					keyOffset = 19;
					break;
				case 2:
					keyOffset = 62;
					break;
				case 3:
					keyOffset = 20;
					break;
				case 4:
					keyOffset = 52;
					break;
				case 5:
					keyOffset = 28;
					break;
				case 6:
					keyOffset = 29;
					break;
				case 7:
					keyOffset = 24;
					break;
				case 8:
					keyOffset = 26;
					break;
				case 9:
					keyOffset = 37;
					break;
				case 10:
					keyOffset = 59;
					break;
				case 11:
					keyOffset = 38;
					break;
				case 12:
					keyOffset = 55;
					break;
				case 13:
					keyOffset = 60;
					break;
				case 14:
					keyOffset = 13;
					break;
				case 15:
					keyOffset = 6;
					break;
				case 16:
					keyOffset = 57;
					break;
				case 17:
					keyOffset = 61;
					break;
				case 18:
					keyOffset = 11;
					break;
				case 19:
					keyOffset = 5;
					break;
				case 20:
					keyOffset = 3;
					break;
				case 21:
					keyOffset = 54;
					break;
				case 22:
					keyOffset = 22;
					break;
				case 23:
					keyOffset = 31;
					break;
				case 24:
					keyOffset = 48;
					break;
				case 25:
					keyOffset = 10;
					break;
				case 26:
					keyOffset = 27;
					break;
				case 27:
					keyOffset = 9;
					break;
				case 28:
					keyOffset = 43;
					break;
				case 29:
					keyOffset = 7;
					break;
				case 30:
					keyOffset = 45;
					break;
				case 31:
					keyOffset = 32;
					break;
				case 32:
					keyOffset = 50;
					break;
				case 33:
					keyOffset = 36;
					break;
				case 34:
					keyOffset = 34;
					break;
				case 35:
					keyOffset = 18;
					break;
				case 36:
					keyOffset = 42;
					break;
				case 37:
					keyOffset = 30;
					break;
				case 38:
					keyOffset = 44;
					break;
				case 39:
					keyOffset = 58;
					break;
				case 40:
					keyOffset = 0;
					break;
				case 41:
					keyOffset = 14;
					break;
				case 42:
					keyOffset = 2;
					break;
				case 43:
					keyOffset = 63;
					break;
				case 44:
					keyOffset = 4;
					break;
				case 45:
					keyOffset = 49;
					break;
				case 46:
					keyOffset = 23;
					break;
				case 47:
					keyOffset = 8;
					break;
				case 48:
					keyOffset = 21;
					break;
				case 49:
					keyOffset = 1;
					break;
				case 50:
					keyOffset = 12;
					break;
				case 51:
					keyOffset = 33;
					break;
				case 52:
					keyOffset = 47;
					break;
				case 53:
					keyOffset = 53;
					break;
				case 54:
					keyOffset = 41;
					break;
				case 55:
					keyOffset = 40;
					break;
				case 56:
					keyOffset = 35;
					break;
				case 57:
					keyOffset = 51;
					break;
				case 58:
					keyOffset = 46;
					break;
				case 59:
					keyOffset = 15;
					break;
				case 60:
					keyOffset = 25;
					break;
				case 61:
					keyOffset = 17;
					break;
				case 62:
					keyOffset = 16;
					break;
				default:
					keyOffset = 39;
				}

				// The low 42 bits hold six 7-bit fields, highest first. Each field minus the
				// offset, wrapped into 0 to 127, is one key value: field 10 with offset 56 gives
				// -46, plus 128 is 82.
				int[] key = new int[6];

				for (int i = 0; i < 6; ++i) {
					int k = (int) (l >>> (5 - i) * 7 & 127L) - keyOffset;
					if (k < 0) {
						k += 128;
					}

					key[i] = k;
				}

				char[] chars = ((String) decoded).toCharArray();

				// Characters are XORed with the key values in turn, cycling every six. Decoding
				// stops at the first zero key value and leaves the remaining characters unchanged.
				for (int i = 0; i < chars.length; ++i) {
					int k = key[i % key.length];
					if (k == 0) {
						break;
					}

					chars[i] ^= k;
				}

				// Cached so later lookups with the same index skip decoding, whatever key bits
				// they carry.
				stringCache[index] = new String(chars);
				return index;
			}
		}
	}

	public void setLeftColor(Color leftColor) {
		this.leftColor = leftColor;
	}

	/**
	 * Matches exact name and exact type among this class's own fields only; returns null if none
	 * match.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fl = owner.getDeclaredFields();

		for (int i = 0; i < fl.length; ++i) {
			Field f = fl[i];
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Name, return type and every parameter type must match exactly and in order; the labeled
	 * continue moves on to the next method as soon as one parameter differs.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int cnt, Class[] paramTypes) {
		Method[] ml = owner.getDeclaredMethods();

		outer: for (int j = 0; j < ml.length; ++j) {
			Method m = ml[j];
			if (m.getName().equals(name) && m.getReturnType() == returnType) {
				Class[] pt = m.getParameterTypes();
				if (pt.length == cnt) {
					for (int i = 0; i < cnt; ++i) {
						if (pt[i] != paramTypes[i]) {
							continue outer;
						}
					}

					return m;
				}
			}
		}

		return null;
	}

	@Override
	public void render(boolean n) {
		// Nothing is drawn when hidden, mirrored or not drawable.
		if (this.isVisible() && !this.hasMirror && this.drawable) {
			// The blend state is remembered so that the end of this method turns blending off only
			// if this method turned it on.
			boolean enableBlend = GL11.glIsEnabled(GL11.GL_BLEND);
			if (!enableBlend) {
				GL11.glEnable(GL11.GL_BLEND);
			}

			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			// This capability stays off while the plain quads are drawn and is switched back on
			// before the labels render.
			GL11.glDisable('\u0de1');
			if (this.getBackgroundColor() != null) {
				// The background reaches 2 units past each side of the bar.
				RenderUtil.drawQuad(this.getBackgroundColor(), this.getX() - 2.0D, this.getY() + this.getHeight(),
						this.getX() + this.getWidth() + 2.0D, this.getY() + this.getHeight(),
						this.getX() + this.getWidth() + 2.0D, this.getY(), this.getX() - 2.0D, this.getY());
			}

			RenderUtil.drawQuad(this.trackColor, this.getX() + 0.5D,
					this.getY() + this.getBarHeight() + this.getPadding() + this.getPadding() - 2.0D - 0.5D,
					this.getX() + this.getWidth() - 0.25D,
					this.getY() + this.getBarHeight() + this.getPadding() + this.getPadding() - 2.0D - 0.5D,
					this.getX() + this.getWidth() - 0.25D,
					this.getY() + 7.0D + 0.5D, this.getX() + 0.5D, this.getY() + 7.0D + 0.5D);
			// First the whole bar is filled with the trailing color, right or left when flipped;
			// the next quad paints the leading color over it up to the slider position.
			RenderUtil.drawQuad(this.flipped ? this.leftColor : this.rightColor, this.getX() + this.getPadding(),
					this.getY() + this.getPadding() + this.getBarHeight() - 2.0D,
					this.getX() + this.getWidth() - this.getPadding(),
					this.getY() + this.getPadding() + this.getBarHeight() - 2.0D,
					this.getX() + this.getWidth() - this.getPadding(), this.getY() + this.getPadding() + 7.0D,
					this.getX() + this.getPadding(), this.getY() + this.getPadding() + 7.0D);
			RenderUtil.drawQuad(this.flipped ? this.rightColor : this.leftColor, this.getX() + this.getPadding(),
					this.getY() + this.getPadding() + this.getBarHeight() - 2.0D,
					this.getX() + this.getSliderPosition() - this.getPadding(),
					this.getY() + this.getPadding() + this.getBarHeight() - 2.0D,
					this.getX() + this.getSliderPosition() - this.getPadding(),
					this.getY() + this.getPadding() + 7.0D,
					this.getX() + this.getPadding(), this.getY() + this.getPadding() + 7.0D);
			// A thin darkened marker, 0.75 units wide, sits at the slider edge only when the
			// scores differ.
			if (this.getDifference() != 0) {
				RenderUtil.drawQuad((this.flipped ? this.rightColor : this.leftColor).darker().darker().darker(),
						this.getX() + this.getSliderPosition() + this.getPadding() - 2.25D,
						this.getY() + this.getPadding() + this.getBarHeight() - 2.0D,
						this.getX() + this.getSliderPosition() + this.getPadding() - 1.5D,
						this.getY() + this.getPadding() + this.getBarHeight() - 2.0D,
						this.getX() + this.getSliderPosition() + this.getPadding() - 1.5D,
						this.getY() + this.getPadding() + 7.0D,
						this.getX() + this.getSliderPosition() + this.getPadding() - 2.25D,
						this.getY() + this.getPadding() + 7.0D);
			}

			// The divider sits one unit right of the bar's centre, and the left and right labels
			// are placed on either side of it.
			double divX = this.getWidth() / 2.0D + 1.0D;
			RenderUtil.drawQuad(this.dividerColor, this.getX() + divX + this.getPadding() - 0.5D - 2.0D,
					this.getY() + this.getPadding() + this.getBarHeight() - 2.0D + 1.5D,
					this.getX() + divX + this.getPadding() + 0.5D - 2.0D,
					this.getY() + this.getPadding() + this.getBarHeight() - 2.0D + 1.5D,
					this.getX() + divX + this.getPadding() + 0.5D - 2.0D,
					this.getY() + this.getPadding() + 7.0D - 1.5D,
					this.getX() + divX + this.getPadding() - 0.5D - 2.0D,
					this.getY() + this.getPadding() + 7.0D - 1.5D);
			GL11.glEnable('\u0de1');

			leftLabel.setWidth(10.0D);
			leftLabel.setHeight(10.0D);
			leftLabel.setX(this.getX() + divX - 16.0D);
			leftLabel.setY(getY() - 1.0D);
			leftLabel.render(false);

			diffLabel.setWidth(10.0D);
			diffLabel.setHeight(10.0D);
			diffLabel.setX(this.getX() - 3.0D);
			diffLabel.setY(getY() - 1.0D);
			diffLabel.render(false);

			// The color picked here is set after the diff label has rendered, so it shows on the
			// following frame; a tie gives white.
			if (getLeftValue() > getRightValue())
				diffLabel.setColor(flipped ? rightColor : leftColor);
			else if (getRightValue() > getLeftValue())
				diffLabel.setColor(flipped ? leftColor : rightColor);
			else
				diffLabel.setColor(Color.WHITE);

			rightLabel.setWidth(10.0D);
			rightLabel.setHeight(10.0D);
			rightLabel.setX(this.getX() + divX + 3.0D);
			rightLabel.setY(getY() - 1.0D);
			rightLabel.render(false);

			if (!enableBlend) {
				GL11.glDisable(GL11.GL_BLEND);
			}

		}
	}

	public int getLeftValue() {
		return this.leftValue;
	}

	public void setRightColor(Color rightColor) {
		this.rightColor = rightColor;
	}

	public Color getLeftColor() {
		return this.leftColor;
	}

	/**
	 * Resolves the packed key to a Field and replaces the table entry, so the next call returns
	 * the stored Field at once.
	 */
	private static Field resolveField(long l) {
		int m = decodeString(l);
		Object obj1 = objectCache[m];
		Class fieldType = null;
		if (obj1 instanceof String) {
			String signature = stringCache[m];
			// The text holds an owner key, a field name and a type key, separated by '\b' (char
			// 8); the keys are base-36 numbers passed back into resolveClass.
			int slashIdx = signature.indexOf(8);
			int slashIdx2 = 0;
			String fn = null;
			Class ownerType = resolveClass(Long.parseLong(signature.substring(0, slashIdx), 36));
			slashIdx++;
			slashIdx2 = slashIdx;
			slashIdx = signature.indexOf(8, slashIdx);
			fn = signature.substring(slashIdx2, slashIdx);
			slashIdx++;
			fieldType = resolveClass(Long.parseLong(signature.substring(slashIdx), 36));
			Class targetType = ownerType;

			// Walks from the owner up its superclasses, checking each class's own fields and then
			// the full hierarchy of its interfaces.
			while (true) {
				Field f = findDeclaredField(targetType, fn, fieldType);
				if (f != null) {
					objectCache[m] = f;
					return f;
				}

				Class[] iff = targetType.getInterfaces();
				if (iff != null) {
					for (int i = 0; i < iff.length; ++i) {
						Field f2 = findFieldInHierarchy(iff[i], fn, fieldType);
						if (f2 != null) {
							objectCache[m] = f2;
							return f2;
						}
					}
				}

				// Reaching java.lang.Object with no match ends the search with an error naming the
				// owner, type and field.
				if (targetType.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(ownerType.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(fn);
					RuntimeException re = new RuntimeException(sb.toString());
					throw re;
				}

				targetType = targetType.getSuperclass();
				// A class with no superclass, such as an interface, continues the walk from the
				// class behind a fixed key.
				if (targetType == null) {
					targetType = resolveClass(280302014888863L);
				}
			}
		} else {
			return (Field) obj1;
		}
	}

	public Color getRightColor() {
		return this.rightColor;
	}

	/**
	 * Loads the class by its decoded name through Class.forName and caches the Class; a failure
	 * becomes a RuntimeException carrying the original exception's text.
	 */
	private static Class resolveClass(long l) {
		int m = 0;
		Object obj1 = null;
		m = decodeString(l);
		obj1 = objectCache[m];

		Class obj;
		String signature;
		try {
			if (obj1 instanceof String) {
				signature = stringCache[m];
				obj = Class.forName(signature);
				objectCache[m] = obj;
				return obj;
			}
		} catch (Exception ex) {
			RuntimeException re = new RuntimeException(ex.toString());
			throw re;
		}

		return (Class) obj1;
	}

	/**
	 * Depth-first over an interface and its superinterfaces; the first match wins.
	 */
	private static Field findFieldInHierarchy(Class type, String fn, Class fieldType) {
		Field f = findDeclaredField(type, fn, fieldType);
		if (f != null) {
			return f;
		} else {
			Class[] iff = type.getInterfaces();
			if (iff != null) {
				for (int i = 0; i < iff.length; ++i) {
					Field f2 = findFieldInHierarchy(iff[i], fn, fieldType);
					if (f2 != null) {
						return f2;
					}
				}
			}

			return null;
		}
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	/**
	 * Same depth-first search as findFieldInHierarchy, using the full method signature.
	 */
	private static Method findMethodInHierarchy(Class type, String n, Class returnType, int count, Class[] pa) {
		Method m = findDeclaredMethod(type, n, returnType, count, pa);
		if (m != null) {
			return m;
		} else {
			Class[] interfaces = type.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Method m2 = findMethodInHierarchy(interfaces[i], n, returnType, count, pa);
					if (m2 != null) {
						return m2;
					}
				}
			}

			return null;
		}
	}

	// The signature holds owner, name, parameter types and return type, each ended by a '\b' separator.
	private static Method resolveMethod(long l) {
		int m = decodeString(l);
		Object obj1 = objectCache[m];
		if (obj1 instanceof String) {
			String signature = stringCache[m];
			int slashIdx = signature.indexOf(8);
			Class owner = resolveClass(Long.parseLong(signature.substring(0, slashIdx), 36));
			slashIdx++;
			int nameEnd = signature.indexOf(8, slashIdx);
			String mn = signature.substring(slashIdx, nameEnd);
			int count = -1;
			int pos = nameEnd;

			// Counts the '\b'-ended fields after the name: for owner, name, A, B, R it counts 3,
			// so paramCount is 2.
			do {
				++count;
				++pos;
			} while ((pos = signature.indexOf(8, pos)) > -1);

			int paramCount;
			Class[] paramTypes = new Class[paramCount = count - 1];
			Class returnType = null;
			int index = nameEnd + 1;

			// Every field is resolved and overwrites returnType, so the last one remains as the
			// return type, and all but the last are stored as parameters.
			for (int i = 0; i < count; ++i) {
				int end = signature.indexOf(8, index);
				returnType = resolveClass(Long.parseLong(signature.substring(index, end), 36));
				if (i < paramCount) {
					paramTypes[i] = returnType;
				}

				index = end + 1;
			}

			Class m1 = owner;

			// First pass: the declared methods of the owner and of each superclass.
			while (true) {
				Method m2 = findDeclaredMethod(m1, mn, returnType, paramCount, paramTypes);
				if (m2 != null) {
					objectCache[m] = m2;
					return m2;
				}

				if (m1.getName().equals("java.lang.Object")) {
					break;
				}

				if ((m1 = m1.getSuperclass()) == null) {
					m1 = resolveClass(280302014888863L);
				}
			}

			Class current = owner;

			// Second pass: the interfaces of the owner and each superclass, searched depth-first,
			// so a class method is found before any interface method.
			while (true) {
				Class[] iff;
				if ((iff = current.getInterfaces()) != null) {
					for (int x = 0; x < iff.length; ++x) {
						Method m3 = findMethodInHierarchy(iff[x], mn, returnType, paramCount, paramTypes);
						if (m3 != null) {
							objectCache[m] = m3;
							return m3;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				if ((current = current.getSuperclass()) == null) {
					current = resolveClass(280302014888863L);
				}
			}

			// The message lists the owner, return type, name and parameter types of the method
			// that was not found.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(mn).append('(');

			int i = 0;
			while (i < paramCount) {
				sb.append(paramTypes[i].getName());
				if (++i < paramCount) {
					sb.append(", ");
				}
			}

			sb.append(')');
			RuntimeException re = new RuntimeException(sb.toString());
			throw re;
		} else {
			return (Method) obj1;
		}
	}

	public int getDifference() {
		return this.difference;
	}

	/**
	 * The cast to a type variable is erased, so any Throwable, checked or not, is thrown without a
	 * throws clause; the RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Looks up a static method of this class with linkType0's shape once and caches it in cell 0.
	 * A lookup failure is turned into a LinkageError and cached too, so every later call rethrows
	 * it.
	 */
	private static MethodHandle linkHandle0() {
		Linkage current = (Linkage) Linkage.cells.get(0);
		if (current == null) {
			try {
				current = Linkage.keep(0,
						MethodHandles.lookup().findStatic(ScoreBar.class, "", linkType0()), null);
			} catch (ReflectiveOperationException error) {
				current = Linkage.keep(0, null, Linkage.failure(error));
			} catch (LinkageError error) {
				current = Linkage.keep(0, null, error);
			}
		}

		return (MethodHandle) current.get();
	}

	/**
	 * Lookup, site, name, type and the collected arguments, returning Object: the same list
	 * invokeBootstrap takes.
	 */
	private static MethodType linkType0() {
		Class<?>[] parameters = new Class<?>[] {
		        MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
		};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Builds a call site of type (int, long) to String once, with linkHandle1 as its bootstrap,
	 * and caches it in cell 1. invokeExact then needs exactly that type, which is why the
	 * arguments and the String cast must stay as they are.
	 */
	private static String callSiteString(final int id, final long key) {
		Linkage current = (Linkage) Linkage.cells.get(1);
		if (current == null) {
			try {
				current = Linkage.keep(1,
						Linkage.site(linkHandle1(), MethodHandles.lookup(), "", linkType2()), null);
			} catch (LinkageError error) {
				current = Linkage.keep(1, null, error);
			}
		}

		String string;
		try {
			string = (String) ((CallSite) current.get()).getTarget().invokeExact(id, key);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}

		return string;
	}

	/**
	 * Same lazy lookup as linkHandle0, in cell 2, for a method shaped like bootstrap.
	 */
	private static MethodHandle linkHandle1() {
		Linkage current = (Linkage) Linkage.cells.get(2);
		if (current == null) {
			try {
				current = Linkage.keep(2,
						MethodHandles.lookup().findStatic(ScoreBar.class, "", linkType1()), null);
			} catch (ReflectiveOperationException error) {
				current = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				current = Linkage.keep(2, null, error);
			}
		}

		return (MethodHandle) current.get();
	}

	private static MethodType linkType1() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType linkType2() {
		Class<?>[] parameters = new Class<?>[]{int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Holds either a linked value or the error from linking it; slots 0 and 2 hold handles and
	 * slot 1 holds the string call site.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only into an empty slot, so when threads race, the first stored
		 * result wins and every caller gets that one back.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return (Linkage) cells.get(index);
		}

		/**
		 * A stored error is thrown on every get, so failed linking is never retried.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}

			return this.value;
		}

		/**
		 * Runs the bootstrap with lookup, name and type, and requires a CallSite whose target type
		 * equals the requested type in arguments[2]. Errors pass through; any other throwable
		 * becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}

				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * The bootstrap must take a Lookup first and at least two parameters; arguments[2] is the
		 * expected class, and the identity handle casts the result to it.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				Class<?> type = (Class<?>) arguments[2];
				return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the default
		 * IncompatibleClassChangeError is replaced by a more specific kind for access, method or
		 * field failures, and the original cause, or the exception itself, is attached.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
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
		 * Same unchecked throw as rethrow, used by callSiteString to pass on whatever the target
		 * throws.
		 */
		@SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
