/*
 * Converts colours between packed sRGB ints, CIE XYZ, CIE L*a*b* and HSL. It also blends two
 * colours and derives luminance and a contrast ratio from them. Most conversions write into a
 * three-element array the caller supplies, but labToRgb and luminance borrow a per-thread scratch
 * array from threadBuffer. Messages for wrong array lengths come from decodeXyzText and
 * decodeLabText, which lazily link a MutableCallSite through a bootstrap handle and keep the
 * outcome, including any LinkageError, in the CallLinkage cells. The lower half resolves classes,
 * methods and fields from descriptor strings held in valueCache and nameCache, and caches each
 * resolved object in place of its descriptor.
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

class ColorUtils {
	/**
	 * Reference white in XYZ, scaled so that Y is 100. xyzToLab divides by these values and
	 * labToXyz multiplies by them, so the two stay inverse.
	 */
	private static final double whitePointX = 95.047;
	private static final double whitePointY = 100.0;
	private static final double whitePointZ = 108.883;
	/**
	 * labEpsilon and labKappa split the Lab curve into its cube-root part and its linear part,
	 * both in labPivot and in labToXyz.
	 */
	private static final double labEpsilon = 0.008856;
	private static final double labKappa = 903.3;
	private static final int TEN = 10;
	private static final int ONE = 1;
	/**
	 * Holds one scratch array per thread, created on first use by threadBuffer.
	 */
	private static final ThreadLocal<double[]> xyzBuffer = new ThreadLocal<double[]>();

	private ColorUtils() {
	}

	/**
	 * Expects channels in 0..255. Each channel is linearised with the sRGB curve (straight below
	 * 0.04045, power 2.4 above) and then mixed by the matrix scaled by 100. White (255,255,255)
	 * gives about (95.05, 100.0, 108.9), matching the white point fields.
	 */
	public static void rgbToXyz(int r, int g, int b, double[] xyz) {
		// The array must have exactly three slots; any other length throws before anything is
		// written.
		if (xyz.length != 3) {
			throw new IllegalArgumentException(decodeXyzText(54, 319461924248575L));
		}
		double rNorm = r / 255.0;
		rNorm = (rNorm < 0.04045) ? rNorm / 12.92 : Math.pow((rNorm + 0.055) / 1.055, 2.4);
		double gNorm = g / 255.0;
		gNorm = (gNorm < 0.04045) ? gNorm / 12.92 : Math.pow((gNorm + 0.055) / 1.055, 2.4);
		double bNorm = b / 255.0;
		bNorm = (bNorm < 0.04045) ? bNorm / 12.92 : Math.pow((bNorm + 0.055) / 1.055, 2.4);
		xyz[0] = 100.0 * (rNorm * 0.4124 + gNorm * 0.3576 + bNorm * 0.1805);
		xyz[1] = 100.0 * (rNorm * 0.2126 + gNorm * 0.7152 + bNorm * 0.0722);
		xyz[2] = 100.0 * (rNorm * 0.0193 + gNorm * 0.1192 + bNorm * 0.9505);
	}

	/**
	 * Each component is divided by its white-point value and passed through labPivot. For white,
	 * fx = fy = fz = 1, which gives L = 100 and a = b = 0.
	 */
	public static void xyzToLab(double x, double y, double z, double[] lab) {
		if (lab.length != 3) {
			throw new IllegalArgumentException(decodeLabText(55, 319461924248575L));
		}
		double fx = labPivot(x / whitePointX);
		double fy = labPivot(y / whitePointY);
		double fz = labPivot(z / whitePointZ);
		// When Y is 0, fy is 16/116 and L is 0 in exact arithmetic. Math.max keeps a rounding
		// result from going below zero.
		lab[0] = Math.max(0.0, 116.0 * fy - 16.0);
		lab[1] = 500.0 * (fx - fy);
		lab[2] = 200.0 * (fy - fz);
	}

	public static void rgbToLab(int r, int g, int b, double[] lab) {
		// The lab array holds the intermediate XYZ. This works because xyzToLab receives the three
		// values as copied parameters before it overwrites the array.
		rgbToXyz(r, g, b, lab);
		xyzToLab(lab[0], lab[1], lab[2], lab);
	}

	public static void colorToXyz(int rgb, double[] xyz) {
		// Color(int) takes red from bits 16..23, green from 8..15 and blue from 0..7, and ignores
		// the top byte.
		Color c = new Color(rgb);
		rgbToXyz(c.getRed(), c.getGreen(), c.getBlue(), xyz);
	}

	public static void colorToLab(int rgb, double[] lab) {
		Color c = new Color(rgb);
		rgbToLab(c.getRed(), c.getGreen(), c.getBlue(), lab);
	}

	/**
	 * Applies the inverse matrix, then sRGB encoding with exponent 1/2.4 above 0.0031308 and a
	 * 12.92 slope below it. Each channel is rounded and clamped to 0..255, so out-of-gamut input
	 * saturates instead of throwing. The packed result is opaque.
	 */
	public static int xyzToRgb(double x, double y, double z) {
		double rLinear = (x * 3.2406 + y * -1.5372 + z * -0.4986) / 100.0;
		double gLinear = (x * -0.9689 + y * 1.8758 + z * 0.0415) / 100.0;
		double bLinear = (x * 0.0557 + y * -0.204 + z * 1.057) / 100.0;
		double rOut = (rLinear > 0.0031308) ? 1.055 * Math.pow(rLinear, 0.41666666666666669) - 0.055 : 12.92 * rLinear;
		double gOut = (gLinear > 0.0031308) ? 1.055 * Math.pow(gLinear, 0.41666666666666669) - 0.055 : 12.92 * gLinear;
		double bOut = (bLinear > 0.0031308) ? 1.055 * Math.pow(bLinear, 0.41666666666666669) - 0.055 : 12.92 * bLinear;
		return new Color(clampInt((int) Math.round(rOut * 255.0), 0, 255), clampInt((int) Math.round(gOut * 255.0), 0, 255),
				clampInt((int) Math.round(bOut * 255.0), 0, 255)).getRGB();
	}

	/**
	 * Inverts xyzToLab; unlike the forward methods, it does not check the array length.
	 */
	public static void labToXyz(double L, double a, double b, double[] xyz) {
		double fy = (L + 16.0) / 116.0;
		double fx = a / 500.0 + fy;
		double fz = fy - b / 200.0;
		double xr = Math.pow(fx, 3.0);
		xr = (xr > labEpsilon) ? xr : (116.0 * fx - 16.0) / labKappa;
		// The threshold is labKappa times labEpsilon (903.3 × 0.008856 ≈ 7.9996), the L at which
		// the cube and linear branches meet.
		double yr = (L > 7.9996247999999985) ? Math.pow(fy, 3.0) : L / labKappa;
		double zr = Math.pow(fz, 3.0);
		zr = (zr > labEpsilon) ? zr : (116.0 * fz - 16.0) / labKappa;
		xyz[0] = xr * whitePointX;
		xyz[1] = yr * whitePointY;
		xyz[2] = zr * whitePointZ;
	}

	public static int labToRgb(double L, double a, double b) {
		// The XYZ values live in the calling thread's shared buffer and are overwritten by the
		// next labToRgb or luminance call on that thread.
		double[] xyz = threadBuffer();
		labToXyz(L, a, b, xyz);
		return xyzToRgb(xyz[0], xyz[1], xyz[2]);
	}

	/**
	 * Both branches give about 0.2069 at t = labEpsilon: the cube root of 0.008856, and (903.3 ×
	 * 0.008856 + 16) / 116. This keeps the curve continuous.
	 */
	private static double labPivot(double t) {
		return (t > labEpsilon) ? Math.pow(t, 0.33333333333333331) : (labKappa * t + 16.0) / 116.0;
	}

	/**
	 * Both alphas are fixed at 255, so outAlpha is 255 and each channel reduces to (fg·255·255 +
	 * bg·255·0)/(255·255) = fg. The result is the foreground colour made opaque, and the alpha
	 * bytes of the inputs are ignored.
	 */
	public static int blendColors(int fg, int bg) {
		int alpha = 255;
		int bgAlpha = 255;
		int outAlpha = screenChannel(bgAlpha, alpha);
		Color fgC = new Color(fg);
		Color bgC = new Color(bg);
		int r = blendChannel(fgC.getRed(), alpha, bgC.getRed(), bgAlpha, outAlpha);
		int g = blendChannel(fgC.getGreen(), alpha, bgC.getGreen(), bgAlpha, outAlpha);
		int b = blendChannel(fgC.getBlue(), alpha, bgC.getBlue(), bgAlpha, outAlpha);
		return new Color(r, g, b).getRGB();
	}

	/**
	 * Computes a source-over average weighted by alpha, divided by the combined alpha. Integer
	 * division truncates, and a combined alpha of 0 returns 0 rather than dividing by zero.
	 */
	private static int blendChannel(int fg, int fgA, int bg, int bgA, int outA) {
		if (outA == 0) {
			return 0;
		}
		return (fg * fgA * 255 + bg * bgA * (255 - fgA)) / (outA * 255);
	}

	/**
	 * Combines two alphas as 255 − (255−a)(255−b)/255. For example, 255 and 255 give 255, and 128
	 * and 128 give 255 − 16129/255 = 192.
	 */
	private static int screenChannel(int a, int b) {
		return 255 - (255 - b) * (255 - a) / 255;
	}

	/**
	 * Returns relative luminance Y/100 in roughly 0..1, with white near 1.0 and black 0.0. It uses
	 * the per-thread buffer.
	 */
	public static double luminance(int rgb) {
		double[] xyz = threadBuffer();
		colorToXyz(rgb, xyz);
		return xyz[1] / 100.0;
	}

	/**
	 * Creates the array lazily and returns the same array on each later call from the same thread,
	 * so a caller must not keep it across other calls that use it.
	 */
	public static double[] threadBuffer() {
		double[] buffer = xyzBuffer.get();
		if (buffer == null) {
			buffer = new double[3];
			xyzBuffer.set(buffer);
		}
		return buffer;
	}

	/**
	 * Adds 0.05 to both luminances and divides the larger by the smaller, so the result runs from
	 * 1 upward. Black against white gives 1.05 / 0.05 = 21.
	 */
	public static double contrastRatio(int fg, int bg) {
		double l1 = luminance(blendColors(fg, bg)) + 0.05;
		double l2 = luminance(bg) + 0.05;
		return Math.max(l1, l2) / Math.min(l1, l2);
	}

	/**
	 * Produces hue in degrees 0..360 and saturation and lightness in 0..1. Pure red (255,0,0)
	 * gives max 1, min 0, l 0.5, d 1, h 0 and s 1/(1−0) = 1.
	 */
	public static void rgbToHsl(int r, int g, int b, float[] hsl) {
		float rf = r / 255.0f;
		float gf = g / 255.0f;
		float bf = b / 255.0f;
		float max = Math.max(rf, Math.max(gf, bf));
		float min = Math.min(rf, Math.min(gf, bf));
		float h = 0.0f;
		float s = 0.0f;
		float l = (max + min) / 2.0f;
		// For greys, hue and saturation stay 0, which also avoids dividing by d = 0.
		if (max == min) {
			h = 0.0f;
			s = 0.0f;
		} else {
			float d = max - min;
			if (max == rf) {
				h = (gf - bf) / d % 6.0f;
			} else if (max == gf) {
				h = (bf - rf) / d + 2.0f;
			} else {
				h = (rf - gf) / d + 4.0f;
			}
			// The denominator is zero only when l is 0 or 1, and both require max == min, which
			// the branch above already handles.
			s = d / (1.0f - Math.abs(2.0f * l - 1.0f));
		}
		h *= 60.0f;
		h = h % 360.0f;
		// Java's % keeps the sign of the dividend. Magenta (255,0,255) takes the red branch with
		// (0−1)/1 = −1, giving −60°, and adding 360 turns it into 300°.
		if (h < 0.0f) {
			h = h + 360.0f;
		}
		hsl[0] = clampFloat(h, 0.0f, 360.0f);
		hsl[ONE] = clampFloat(s, 0.0f, 1.0f);
		hsl[2] = clampFloat(l, 0.0f, 1.0f);
	}

	public static void colorToHsl(int rgb, float[] hsl) {
		Color c = new Color(rgb);
		rgbToHsl(c.getRed(), c.getGreen(), c.getBlue(), hsl);
	}

	/**
	 * Computes chroma c, second component x and offset m, then picks the sector hi from h. For
	 * example, h=120, s=1, l=0.5 gives c=1, x=0, m=0 and sector 2, so the result is (0,255,0).
	 */
	public static int hslToRgb(float[] hsl) {
		float h = hsl[0];
		float s = hsl[ONE];
		float l = hsl[2];
		float c = (1.0f - Math.abs(2.0f * l - 1.0f)) * s;
		float x = c * (1.0f - Math.abs(h / 60.0f % 2.0f - 1.0f));
		float m = l - 0.5f * c;
		int r = 0;
		int g = 0;
		int b = 0;
		// The cast applies before the division, so the hue is truncated and then integer-divided.
		// h = 360 lands in sector 6, which is handled together with sector 5.
		int hi = (int) h / 60;
		switch (hi) {
		case 0:
			r = Math.round(255.0f * (c + m));
			g = Math.round(255.0f * (x + m));
			b = Math.round(255.0f * m);
			break;
		case ONE:
			r = Math.round(255.0f * (x + m));
			g = Math.round(255.0f * (c + m));
			b = Math.round(255.0f * m);
			break;
		case 2:
			r = Math.round(255.0f * m);
			g = Math.round(255.0f * (c + m));
			b = Math.round(255.0f * (x + m));
			break;
		case 3:
			r = Math.round(255.0f * m);
			g = Math.round(255.0f * (x + m));
			b = Math.round(255.0f * (c + m));
			break;
		case 4:
			r = Math.round(255.0f * (x + m));
			g = Math.round(255.0f * m);
			b = Math.round(255.0f * (c + m));
			break;
		case 5:
		case 6:
			r = Math.round(255.0f * (c + m));
			g = Math.round(255.0f * m);
			b = Math.round(255.0f * (x + m));
			break;
		}
		// Clamping keeps rounding just outside 0..255 from making the Color constructor throw.
		r = clampInt(r, 0, 255);
		g = clampInt(g, 0, 255);
		b = clampInt(b, 0, 255);
		return new Color(r, g, b).getRGB();
	}

	private static int clampInt(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	private static float clampFloat(float value, float min, float max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	/** Maps each colour channel from 0..255 into min..max, keeping the alpha. */
	public static Color adjust(Color color, int min, int max) {
		// Integer division truncates. With min 50 and max 200, channel 255 becomes 50 +
		// 255·150/255 = 200 and channel 0 becomes 50.
		return new Color(min + color.getRed() * (max - min) / 255, min + color.getGreen() * (max - min) / 255,
				min + color.getBlue() * (max - min) / 255, color.getAlpha());
	}

	/**
	 * Each slot in valueCache holds either a descriptor String not yet resolved or the Class,
	 * Method or Field it resolved to. The same slot in nameCache holds the decoded descriptor text
	 * once decodeIndex has run.
	 */
	private static final Object[] valueCache = new Object[5];
	private static final String[] nameCache = new String[5];

	private static String decodeXyzText(int index, long key) {
		// Cell 0 caches this call site. The first caller links it through bootstrapHandle and
		// CallLinkage.site. A stored LinkageError is rethrown by every later call without
		// relinking.
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeMethodType()), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int,long)String type that decodeMethodType gives the
			// site. pass rethrows any Throwable unwrapped.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeLabText(int index, long key) {
		// Works like decodeXyzText but uses its own cell 2, so each caller has its own call site.
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeMethodType()), null);
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static final MethodHandle bootstrapHandle() {
		// Cell 1 caches a handle to a static method of this class with type
		// (Lookup,String,MethodType)CallSite. A ReflectiveOperationException is stored as the
		// matching LinkageError produced by failure.
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ColorUtils.class, "", bootstrapMethodType()), null);
			}
			catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	private static final MethodType bootstrapMethodType() {
		Class<?>[] _p = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, _p); }
	private static final MethodType decodeMethodType() {
		Class<?>[] _p = new Class[] {int.class, long.class };
		return MethodType.methodType(String.class, _p); }

	// seed entries of the lookup tables
	static {
		valueCache[0] = "";
		// Slot 1 starts out resolved to int.class. Both decodeIndex and resolveClass see that it
		// is not a String and return it as is.
		valueCache[1] = int.class; nameCache[1] = "java/lang/Integer";
		valueCache[2] = "";
		valueCache[3] = "";
		valueCache[4] = "";
	}

	/**
	 * decodeIndex picks the slot. If the slot still holds a String, the decoded name is loaded
	 * with Class.forName and the Class replaces the string, so later calls skip loading. A load
	 * failure becomes a RuntimeException carrying only the exception text.
	 */
	private static Class resolveClass(long units) {
		 Class result = null;
		 int ref = decodeIndex(units);
		 Object data = valueCache[ref];
		 try {
		 if (data instanceof String ) {
			 result = Class.forName(nameCache[ref]);
			 valueCache[ref] = result;
			 return result;
		 }
		 }
		 catch (Exception e) {
			 throw new RuntimeException(e.toString());
		 }
		 return (Class) data;
	}

	/**
	 * Checks the owner's declared methods first, then each superinterface depth-first, and returns
	 * the first match. Superclasses are not searched here.
	 */
	private static Method findMethodRecursive(Class owner, String methodName, Class returnType, int argCount, Class[] paramTypes) {
		Method m = findMethod(owner, methodName, returnType, argCount, paramTypes);
		if (m != null) {
			return m;
		}
		Class[] intfs = owner.getInterfaces();
		if (intfs == null) {
			return null;
		}
		for (int i = 0; i < intfs.length; ++i) {
			m = findMethodRecursive(intfs[i], methodName, returnType, argCount, paramTypes);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Follows the same order as findMethodRecursive: the owner's declared fields, then
	 * superinterfaces depth-first.
	 */
	private static Field findFieldRecursive(Class owner, String fieldName, Class fieldType) {
		Field f = findField(owner, fieldName, fieldType);
		if (f != null) {
			return f;
		}
		Class[] intfs = owner.getInterfaces();
		if (intfs == null) {
			return null;
		}
		for (int i = 0; i < intfs.length; ++i) {
			f = findFieldRecursive(intfs[i], fieldName, fieldType);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Matches only methods declared on owner, private ones included. The name, return type and
	 * each parameter type must match by identity, so a subtype never counts as a match.
	 */
	private static Method findMethod(Class owner, String methodName, Class returnType, int argCount, Class[] paramTypes) {
		Method[] ms = owner.getDeclaredMethods();
		for (int i = 0; i < ms.length; i++) {
			Method m = ms[i];
			if (!m.getName().equals(methodName) || m.getReturnType() != returnType) {
				continue;
			}
			Class[] parameterTypes = m.getParameterTypes();
			if (parameterTypes.length != argCount) {
				continue;
			}
			boolean good = true;
			for (int j = 0; j < argCount; ++j) {
				if (parameterTypes[j] != paramTypes[j]) {
					good = false;
					break;
				}
			}
			if (good) {
				return m;
			}
		}
		return null;
	}

	private static Field findField(Class owner, String fieldName, Class fieldType) {
		Field[] fs = owner.getDeclaredFields();
		for (int i = 0; i < fs.length; i++) {
			Field f = fs[i];
			if (!f.getName().equals(fieldName) || f.getType() != fieldType) {
				continue;
			}
			return f;
		}
		return null;
	}

	/**
	 * The site's first target gathers the call's arguments into an Object[] and forwards them,
	 * together with the lookup, the site, the name and the type, to the lookupHandle method. That
	 * method relinks the site on the first call. explicitCastArguments adapts the Object result
	 * and parameters to mType.
	 */
	private static final CallSite bootstrap(MethodHandles.Lookup in, String name, MethodType mType) {
		MutableCallSite s = new MutableCallSite(mType);
		try {
			MethodHandle h = MethodHandles.insertArguments(
					lookupHandle().asCollector(Object[].class, mType.parameterCount()), 0, in, s, name, mType);
			h = MethodHandles.explicitCastArguments(h, mType);
			s.setTarget(h);
		}
		catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(mType.toString()).toString(), e);
		}
		return s;
	}

	// decodes the cached descriptor of the entry selected by units, keyed by its low bits
	private static int decodeIndex(long units) {
		// The slot index is taken from bit 46 upward. A slot that is already decoded, or no longer
		// holds a String, returns at once.
		int ref = (int) (units >>> 46);
		if (nameCache[ref] != null)
			return ref;
		Object data = valueCache[ref];
		if (!(data instanceof String)) return ref;
		int char_xor;
		// Bits 42..47 of units select one value from this table.
		switch ((int) ((units >>> 42) & 0x3F)) {
		case 0:   char_xor = 48;  break;
		case 1:   char_xor = 58;  break;
		case 2:   char_xor = 21;  break;
		case 3:   char_xor = 60;  break;
		case 4:   char_xor = 54;  break;
		case 5:   char_xor = 11;  break;
		case 6:   char_xor = 57;  break;
		case 7:   char_xor = 8;   break;
		case 8:   char_xor = 42;  break;
		case 9:   char_xor = 10;  break;
		case 10:  char_xor = 29;  break;
		case 11:  char_xor = 61;  break;
		case 12:  char_xor = 47;  break;
		case 13:  char_xor = 33;  break;
		case 14:  char_xor = 3;   break;
		case 15:  char_xor = 45;  break;
		case 16:  char_xor = 52;  break;
		case 17:  char_xor = 4;   break;
		case 18:  char_xor = 37;  break;
		case 19:  char_xor = 51;  break;
		case 20:  char_xor = 18;  break;
		case 21:  char_xor = 22;  break;
		case 22:  char_xor = 38;  break;
		case 23:  char_xor = 43;  break;
		case 24:  char_xor = 62;  break;
		case 25:  char_xor = 6;   break;
		case 26:  char_xor = 12;  break;
		case 27:  char_xor = 27;  break;
		case 28:  char_xor = 20;  break;
		case 29:  char_xor = 36;  break;
		case 30:  char_xor = 46;  break;
		case 31:  char_xor = 50;  break;
		case 32:  char_xor = 41;  break;
		case 33:  char_xor = 25;  break;
		case 34:  char_xor = 26;  break;
		case 35:  char_xor = 2;   break;
		case 36:  char_xor = 17;  break;
		case 37:  char_xor = 7;   break;
		case 38:  char_xor = 55;  break;
		case 39:  char_xor = 5;   break;
		case 40:  char_xor = 44;  break;
		case 41:  char_xor = 35;  break;
		case 42:  char_xor = 24;  break;
		case 43:  char_xor = 1;   break;
		case 44:  char_xor = 30;  break;
		case 45:  char_xor = 13;  break;
		case 46:  char_xor = 59;  break;
		case 47:  char_xor = 28;  break;
		case 48:  char_xor = 56;  break;
		case 49:  char_xor = 15;  break;
		case 50:  char_xor = 40;  break;
		case 51:  char_xor = 63;  break;
		case 52:  char_xor = 31;  break;
		case 53:  char_xor = 23;  break;
		case 54:  char_xor = 34;  break;
		case 55:  char_xor = 0;   break;
		case 56:  char_xor = 14;  break;
		case 57:  char_xor = 49;  break;
		case 58:  char_xor = 16;  break;
		case 59:  char_xor = 39;  break;
		case 60:  char_xor = 19;  break;
		case 61:  char_xor = 32;  break;
		case 62:  char_xor = 9;   break;
		default:  char_xor = 53;  break;
		}
		int[] _k = new int[6];
		// Builds six 7-bit groups from the low 42 bits, starting with bits 35..41. The table value
		// is subtracted from each group and 128 is added back when the result is negative, which
		// keeps every key in 0..127.
		for (int _i = 0; _i < _k.length; _i++) { _k[_i] = (int) ((units >>> (7*(5 - _i))) & 0x7F) - char_xor; if (_k[_i] < 0) _k[_i] += 128; }
		char[] _c = ((String)data).toCharArray();
		for (int _i = 0; _i < _c.length; _i++) {
			// The keys repeat every six characters. A zero key stops decoding, leaving the
			// remaining characters unchanged.
			int _key = _k[_i % _k.length];   if (_key == 0) break;
			_c[_i] ^= _key;
		}
		data = new String(_c);
		nameCache[ref] = (String)data;
		return ref;
	}
	private static final MethodHandle resolveHandle(MethodHandles.Lookup in, MutableCallSite s, String name, MethodType mType, long units) {
		// The first character of the name selects the member kind. Codes 212, 227, 251 and 221
		// select field getter, setter, static getter and static setter. Code 118 selects a virtual
		// method, 79 a static one, and any other code findSpecial with the lookup class as caller.
		char operation = name.charAt(0);

		Field f = null;
		Method m = null;
		try {
			MethodHandle h = null;
			if (operation == 212 || operation == 227 || operation == 251 || operation == 221) {
				f = resolveField(units);
				Class owner = f.getDeclaringClass();
				String fName = f.getName();
				Class fType = f.getType();
				if (operation == 212) {
					h = in.findGetter(owner, fName, fType);
				}
				else if (operation == 227) {
					h = in.findSetter(owner, fName, fType);
				}
				else if (operation == 251) {
					h = in.findStaticGetter(owner, fName, fType);
				}
				else {
					h = in.findStaticSetter(owner, fName, fType);
				}
			}
			else {
				m = resolveMethod(units);
				Class owner = m.getDeclaringClass();
				String mName = m.getName();
				MethodType fMType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (operation == 118) {
					h = in.findVirtual(owner, mName, fMType);
				}
				else if (operation == 79) {
					h = in.findStatic(owner, mName, fMType);
				}
				else {
					h = in.findSpecial(owner, mName, fMType, in.lookupClass());
				}
			}
			// Adds an ignored long at the last position, so the handle accepts the trailing units
			// argument the call site passes.
			h = MethodHandles.dropArguments(h, mType.parameterCount() - 1, long.class);
			return h;
		}
		catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString()).toString());
		}
	}

	/**
	 * The boxed long in the last argument is the units value. The site is retargeted to the
	 * resolved member before this first call runs, so later calls skip this method entirely.
	 */
	private static final Object invokeBootstrap(MethodHandles.Lookup in, MutableCallSite s, String name, MethodType mType, Object[] args) {
		try {
			MethodHandle h = resolveHandle(in, s, name, mType, (Long)args[args.length - 1]);
			s.setTarget(MethodHandles.explicitCastArguments(h, mType));
			h = h.asSpreader(Object[].class, args.length);
			return (Object)h.invoke(args);
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The unchecked generic cast rethrows checked Throwables as they are. Its return type lets
	 * callers write throw rethrow(e).
	 */
	static private <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}
	private static final class CallLinkage {
		/**
		 * Four lazily filled cells, each holding either a value or the LinkageError from its
		 * failed attempt.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;
		CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
		static CallLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet lets the first stored outcome win a race. A thread that loses gets the
			// winner's entry, so every thread shares one linkage.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		/**
		 * The bootstrap result must be a CallSite whose target type equals args[2], the requested
		 * MethodType. Errors pass through as they are, and any other Throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			}
			catch (Error err) { throw err; }
			catch (Throwable cause) { throw new BootstrapMethodError(cause); }
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// The bootstrap must take at least two parameters with a Lookup first. args[2] is
				// the expected Class, and the identity handle casts the result to it.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> type = (Class<?>) args[2];
				return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error err) { throw err; }
			catch (Throwable cause) { throw new BootstrapMethodError(cause); }
		}
		/**
		 * A LinkageError cause is returned as it is. Otherwise the default
		 * IncompatibleClassChangeError is replaced by the error matching the exception type, and
		 * the original cause is attached.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			return (LinkageError) error.initCause(cause.getCause() != null ? cause.getCause() : cause);
		}
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}
	private static final MethodHandle lookupHandle() {
		// Cell 3 caches the handle with type
		// (Lookup,MutableCallSite,String,MethodType,Object[])Object that bootstrap binds into each
		// site.
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(3, MethodHandles.lookup().findStatic(ColorUtils.class, "", invokeMethodType()), null);
			}
			catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(3, null, CallLinkage.failure(error));
			}
			catch (LinkageError error) {
				linked = CallLinkage.keep(3, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static final MethodType invokeMethodType() {
		Class<?>[] _p = new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, _p); }

	/**
	 * Returns the Method at once if the slot is already resolved. Otherwise it parses the
	 * descriptor, searches the class chain and then the interfaces, and caches the match in
	 * valueCache.
	 */
	private static Method resolveMethod(long units) {
		 int ref = decodeIndex(units);
		 Object data = valueCache[ref];
		 if (data instanceof String ) {
			// descriptor: owner key, name, then parameter type keys and the return type key, separated by '\b'
			String _types = nameCache[ref];
			int _p1 = _types.indexOf((int)'\b');
			String _s = _types.substring(0, _p1++);
			Class owner = resolveClass( Long.valueOf( _s, 36 ));
			String mName;
			Class[] argTypes;
			Class ret = null;
			int i, _p2 = _types.indexOf((int)'\b', _p1);
			mName = _types.substring(_p1, _p2);
			int entries = -1;
			int _p3 = _p2;
			// Each type key is followed by '\b', so entries counts the keys after the name. With
			// two keys, entries is 2 and count is 1: one parameter, and the last key is the return
			// type.
			do {
				entries++;
				_p3++;
			} while ((_p3 = _types.indexOf((int)'\b', _p3)) > -1);
			int count = entries - 1;
			argTypes = new Class[count];
			_p1 = _p2 + 1;
			for (i = 0; i < entries; i++) {
				_p2 = _types.indexOf((int)'\b', _p1);
				ret = resolveClass( Long.valueOf( _types.substring(_p1, _p2), 36 ));
				if (i < count) argTypes[i] = ret;
				_p1 = _p2 + 1;
			}
			Class cls = owner;
			// Walks the superclasses up to java.lang.Object. When getSuperclass returns null, as
			// it does for interfaces, the walk continues from the class held in a fixed slot.
			while( true )
			{
				Method found;
				if( ( found = findMethod( cls, mName, ret, count, argTypes ) ) != null )
				{
					valueCache[ ref ] = found;
					return found;
				}
				if( cls.getName().equals( "java.lang.Object" ) )
					break;
				if( ( cls = cls.getSuperclass() ) == null )
				{
					cls = resolveClass( 243211312742374L );
				}
			}
			// Only a second pass, from owner upward, searches each level's interfaces recursively.
			cls = owner;
			Class[] intfs;
			while( true )
			{
				if( ( intfs = cls.getInterfaces() ) != null )
				{
					for( i = 0; i < intfs.length; ++i )
					{
						Method found;
						if( ( found = findMethodRecursive( intfs[ i ], mName, ret, count, argTypes ) ) != null )
						{
							valueCache[ ref ] = found;
							return found;
						}
					}
				}
				if( cls.getName().equals( "java.lang.Object" ) )
					break;
				if( ( cls = cls.getSuperclass() ) == null )
					cls = resolveClass( 243211312742374L );
			}
			// No match anywhere produces a RuntimeException naming the owner and the full
			// signature.
			StringBuffer buffer = new StringBuffer();
			buffer.append( "NoSuchMethodException in " ).append( owner.getName() ).append( ' ' ).append( ret.getName() ).append( ' ' ).append( mName ).append( '(' );
			for( i = 0; i < count; )
			{
				buffer.append( argTypes[ i ].getName() );
				if( ++i < count )
					buffer.append( ", " );
			}
			buffer.append( ')' );
			throw new RuntimeException( buffer.toString() );
		 }
		 return (Method) data;

	}

	/**
	 * Unlike a method descriptor, the type key here runs to the end of the string with no trailing
	 * separator. Each level checks its declared fields, then its interfaces recursively, then
	 * moves to the superclass. Reaching java.lang.Object without a match throws.
	 */
	private static Field resolveField(long units) {
		 int ref = decodeIndex(units);
		 Object data = valueCache[ref];
		 if (data instanceof String ) {
			// descriptor: owner key, name and type key, separated by '\b'
			String _types = nameCache[ref];
			int _p1 = _types.indexOf((int)'\b');
			String _s = _types.substring(0, _p1++);
			Class owner = resolveClass( Long.valueOf( _s, 36 ));
			String fName;
			Class fType;
			int i, _p2 = _types.indexOf((int)'\b', _p1);
			fName = _types.substring(_p1, _p2);
			_s = _types.substring(++_p2);
			fType = resolveClass( Long.valueOf( _s, 36 ));
			Class cls = owner;
			while( true )
			{
				Field found;
				if( ( found = findField( cls, fName, fType ) ) != null )
				{
					valueCache[ ref ] = found;
					return found;
				}
				Class[] intfs;
				if( ( intfs = cls.getInterfaces() ) != null )
				{
					for( i = 0; i < intfs.length; ++i )
					{
						Field inherited;
						if( ( inherited = findFieldRecursive( intfs[ i ], fName, fType ) ) != null )
						{
							valueCache[ ref ] = inherited;
							return inherited;
						}
					}
				}
				if( cls.getName().equals( "java.lang.Object" ) )
				{
					StringBuffer buffer = new StringBuffer();
					buffer.append( "NoSuchFieldException in " ).append( owner.getName() ).append( ' ' ).append( fType.getName() ).append( ' ' ).append( fName );
					throw new RuntimeException( buffer.toString() );
				}
				if( ( cls = cls.getSuperclass() ) == null )
					cls = resolveClass( 243211312742374L );
			}
		 }
		 return (Field) data;

	}

}
