/*
 * Tracks nested stencil mask levels for drawing and sets up a combined depth/stencil framebuffer
 * attachment, with a reflective linkage layer underneath. A single shared instance keeps a depth
 * counter and a map from depth to StencilSettings. push raises the depth and enables the stencil
 * test. saveState, pushRef, pushEqual and pushNotEqual build settings whose reference value is the
 * depth, and applyState sends them to GL and records them. pop drops the level and reapplies the
 * one below, or disables the test at depth 1. The static side maps long keys to slots in two
 * parallel five-entry tables, resolves each slot once into a class, field or method, and turns it
 * into a MethodHandle that a MutableCallSite installs as its target, with LinkageCell caching each
 * linked handle or its error.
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
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.EXTPackedDepthStencil;
import org.lwjgl.opengl.GL11;

public final class StencilState {
	/**
	 * Settings recorded per nesting depth by applyState; pop removes the entry of the level it
	 * closes and reapplies the entry below it.
	 */
	private final HashMap<Integer, StencilSettings> states = new HashMap<Integer, StencilSettings>();
	private static final StencilState instance;
	/**
	 * Current nesting level and also the stencil reference value; 1 means no level is open, and
	 * reset, pop and an overflowing push all return to it.
	 */
	private int depth = 1;
	/**
	 * When set, saveState and pushRef use GL_ALWAYS instead of GL_NEVER as the stencil function.
	 */
	private boolean invert;
	private static String label;
	/**
	 * Per-slot cache: a String entry means the slot is not resolved yet, otherwise it holds the
	 * resolved Class, Field or Method.
	 */
	private static final Object[] fieldCache = new Object[5];
	/**
	 * Readable spec per slot, filled lazily by decodeIndex; a non-null entry tells decodeIndex the
	 * slot has already been processed.
	 */
	private static final String[] memberSpecs = new String[5];

	static {
		// The tables are filled first so any later static step that resolves a slot finds them
		// ready.
		initTables();
		instance = new StencilState();
		setLabel("");
	}

	public static String getLabel() {
		return label;
	}

	/**
	 * Splits the slot's spec on the character with code 8 into an owner class key, a field name
	 * and a type key; both keys are base-36 numbers passed to resolveClass. The search climbs from
	 * the owner, checking its declared fields and then each interface's fields, and stores the
	 * first match in the slot so later calls return it directly.
	 */
	private static Field resolveField(long key) {
		int index = decodeIndex(key);
		Object cached = fieldCache[index];
		if (cached instanceof String) {
			String spec = memberSpecs[index];
			int start = spec.indexOf(8);
			Class ownerClass = resolveClass(Long.parseLong(spec.substring(0, start), 36));
			// Pre-increment skips the separator so the name starts just after it.
			int end = spec.indexOf(8, ++start);
			String name = spec.substring(start, end);
			Class type = resolveClass(Long.parseLong(spec.substring(end + 1), 36));
			Class current = ownerClass;
			while (true) {
				Field field = findDeclaredField(current, name, type);
				if (field != null) {
					fieldCache[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						field = findField(interfaces[i], name, type);
						if (field == null) continue;
						fieldCache[index] = field;
						return field;
					}
				}
				// Checked only after Object's own fields and interfaces have been searched, so the
				// walk fails only when nothing up to Object matches.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(type.getName()).append(' ').append(name);
					throw new RuntimeException(message.toString());
				}
				current = current.getSuperclass();
				// A null superclass would end the walk, so the search continues from the class
				// resolved by a fixed key instead.
				if (current == null) {
					current = resolveClass(270786159838622L);
				}
			}
		}
		// Already resolved: the slot holds the Field itself.
		return (Field) cached;
	}

	/**
	 * On first use, loads the class named by the slot's spec with Class.forName and replaces the
	 * String entry with the Class. A load failure becomes a RuntimeException that carries only the
	 * text of the original exception.
	 */
	private static Class resolveClass(long key) {
		Class resolved;
		int index = decodeIndex(key);
		Object cached = fieldCache[index];
		try {
			if (cached instanceof String) {
				resolved = Class.forName(memberSpecs[index]);
				fieldCache[index] = resolved;
				return resolved;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		// Slots that start out holding a Class, such as slot 1 with the primitive int type, come
		// straight here.
		resolved = (Class) cached;
		return resolved;
	}

	public static StencilState getInstance() {
		return instance;
	}

	/**
	 * Slots 0, 2, 3 and 4 start as String entries, so decodeIndex processes them on first use.
	 * Slot 1 gets both a Class and a spec, so decodeIndex returns it at once and resolveClass
	 * hands back the Class unchanged.
	 */
	private static void initTables() {
		fieldCache[0] = "";
		fieldCache[1] = Integer.TYPE;
		memberSpecs[1] = "java/lang/Integer";
		fieldCache[2] = "";
		fieldCache[3] = "";
		fieldCache[4] = "";
	}

	// The top bits of the key pick the table slot; the rest hold the XOR key used to decode its spec once.
	private static int decodeIndex(long key) {
		// Bits 46 and up select the slot; the tables have five entries, so only values 0 to 4 are
		// valid here.
		int index = (int) (key >>> 46);
		// Each slot is processed at most once, and a stored spec short-circuits the work.
		if (memberSpecs[index] != null) {
			return index;
		}
		Object cached = fieldCache[index];
		if (!(cached instanceof String)) {
			return index;
		}
		String encoded = (String) cached;
		int offset = 0;
		// Six bits above the low 42 select a shift amount from the table below; 63 is the only
		// selector that falls to the default.
		int selector = (int) (key >>> 42 & 63L);
		switch (selector) {
			case 0:
				offset = 0;
				break;
			case 1:
				offset = 52;
				break;
			case 2:
				offset = 10;
				break;
			case 3:
				offset = 18;
				break;
			case 4:
				offset = 11;
				break;
			case 5:
				offset = 33;
				break;
			case 6:
				offset = 28;
				break;
			case 7:
				offset = 45;
				break;
			case 8:
				offset = 41;
				break;
			case 9:
				offset = 55;
				break;
			case 10:
				offset = 54;
				break;
			case 11:
				offset = 58;
				break;
			case 12:
				offset = 56;
				break;
			case 13:
				offset = 46;
				break;
			case 14:
				offset = 21;
				break;
			case 15:
				offset = 31;
				break;
			case 16:
				offset = 30;
				break;
			case 17:
				offset = 25;
				break;
			case 18:
				offset = 24;
				break;
			case 19:
				offset = 50;
				break;
			case 20:
				offset = 7;
				break;
			case 21:
				offset = 59;
				break;
			case 22:
				offset = 12;
				break;
			case 23:
				offset = 47;
				break;
			case 24:
				offset = 39;
				break;
			case 25:
				offset = 14;
				break;
			case 26:
				offset = 37;
				break;
			case 27:
				offset = 5;
				break;
			case 28:
				offset = 32;
				break;
			case 29:
				offset = 4;
				break;
			case 30:
				offset = 35;
				break;
			case 31:
				offset = 44;
				break;
			case 32:
				offset = 57;
				break;
			case 33:
				offset = 49;
				break;
			case 34:
				offset = 17;
				break;
			case 35:
				offset = 16;
				break;
			case 36:
				offset = 22;
				break;
			case 37:
				offset = 53;
				break;
			case 38:
				offset = 60;
				break;
			case 39:
				offset = 6;
				break;
			case 40:
				offset = 19;
				break;
			case 41:
				offset = 8;
				break;
			case 42:
				offset = 38;
				break;
			case 43:
				offset = 13;
				break;
			case 44:
				offset = 26;
				break;
			case 45:
				offset = 23;
				break;
			case 46:
				offset = 48;
				break;
			case 47:
				offset = 9;
				break;
			case 48:
				offset = 34;
				break;
			case 49:
				offset = 3;
				break;
			case 50:
				offset = 29;
				break;
			case 51:
				offset = 15;
				break;
			case 52:
				offset = 51;
				break;
			case 53:
				offset = 61;
				break;
			case 54:
				offset = 36;
				break;
			case 55:
				offset = 27;
				break;
			case 56:
				offset = 43;
				break;
			case 57:
				offset = 20;
				break;
			case 58:
				offset = 40;
				break;
			case 59:
				offset = 63;
				break;
			case 60:
				offset = 62;
				break;
			case 61:
				offset = 1;
				break;
			case 62:
				offset = 2;
				break;
			default:
				offset = 42;
		}
		int shift = offset;
		int[] keyParts = new int[6];
		// The low 42 bits are read as six 7-bit parts, highest first, and each is reduced by the
		// shift modulo 128; for example a part of 5 with a shift of 10 becomes 5 - 10 + 128 = 123.
		for (int i = 0; i < keyParts.length; ++i) {
			int part = (int) (key >>> 7 * (5 - i) & 0x7FL);
			part -= shift;
			if (part < 0) {
				part += 128;
			}
			keyParts[i] = part;
		}
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			int part = keyParts[i % keyParts.length];
			// The parts repeat every six characters, and a zero part stops the loop, leaving the
			// remaining characters as they were.
			if (part == 0) break;
			chars[i] = (char) (chars[i] ^ (char) part);
		}
		// Storing the result marks the slot as processed for later calls.
		memberSpecs[index] = new String(chars);
		return index;
	}

	/**
	 * Searches the class's declared methods and then, depth first, each superinterface;
	 * superclasses are not walked here. Returns null when nothing matches.
	 */
	private static Method findMethod(Class klass, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(klass, name, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = klass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
				if (method == null) continue;
				return method;
			}
		}
		return null;
	}

	/**
	 * Same search order as findMethod, but for fields: the class's own declared fields first, then
	 * each superinterface recursively, returning null when none matches.
	 */
	private static Field findField(Class klass, String name, Class type) {
		Field field = findDeclaredField(klass, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = klass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				Field inherited = findField(interfaces[i], name, type);
				if (inherited == null) continue;
				return inherited;
			}
		}
		return null;
	}

	public static void setLabel(String value) {
		label = value;
	}

	/**
	 * Builds a site whose first target is the handle from linkHandle, which has linkCall's
	 * signature, bound to the lookup, the site itself, the name and the type. All call arguments
	 * are collected into one Object array, so the first invocation runs linkCall, which replaces
	 * the target.
	 */
	private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
		MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			MethodHandle methodHandle = MethodHandles.insertArguments(StencilState.linkHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, name, methodType);
			// explicitCastArguments adapts the Object-returning collector to the site's exact
			// type, which setTarget requires.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			return mutableCallSite;
		}
		catch (Exception exception) {
			throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), exception);
		}
	}

	/**
	 * The last call argument is the long key naming the member. The site is relinked to the
	 * resolved handle so later calls bypass this method. The current call is then finished by
	 * spreading the collected arguments into that handle.
	 */
	private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] arguments) {
		try {
			long key = (Long) arguments[arguments.length - 1];
			MethodHandle methodHandle = StencilState.resolveHandle(lookup, mutableCallSite, name, methodType, key);
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			return (Object) methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		}
		catch (Throwable throwable) {
			// rethrowUnchecked lets any throwable, checked or not, leave unchanged.
			throw StencilState.rethrowUnchecked(throwable);
		}
	}

	// The first character of the name selects the kind of member handle to look up.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long key) {
		// 'º' and 'j' give instance field getters and setters, and 'T' and 'b' give static ones.
		// 'ã' gives a virtual method, 'p' a static method, and any other first character a special
		// invocation with the lookup class as caller.
		char kind = name.charAt(0);
		Method method = null;
		Field field = null;
		try {
			MethodHandle methodHandle;
			if (kind == '\u00ba' || kind == 'j' || kind == 'T' || kind == 'b') {
				field = StencilState.resolveField(key);
				Class declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if (kind == '\u00ba') {
					methodHandle = lookup.findGetter(declaringClass, fieldName, fieldType);
				}
				else if (kind == 'j') {
					methodHandle = lookup.findSetter(declaringClass, fieldName, fieldType);
				}
				else if (kind == 'T') {
					methodHandle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				}
				else {
					methodHandle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}
			else {
				method = StencilState.resolveMethod(key);
				Class declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				// The handle's type comes from the reflected method, so the site type must match
				// it apart from the trailing key.
				MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00e3') {
					methodHandle = lookup.findVirtual(declaringClass, methodName, targetType);
				}
				else if (kind == 'p') {
					methodHandle = lookup.findStatic(declaringClass, methodName, targetType);
				}
				else {
					methodHandle = lookup.findSpecial(declaringClass, methodName, targetType, lookup.lookupClass());
				}
			}
			// The site passes the key as its last argument, and dropping a long there lets the
			// member handle accept and ignore it. For a site type (Object, long), parameterCount
			// minus one is 1, so the long is dropped at position 1.
			methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
			return methodHandle;
		}
		catch (Exception exception) {
			StringBuilder stringBuilder = new StringBuilder();
			// The message names whichever member was resolved before the failure, or shows " null
			// " if neither was reached.
			stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
			throw new RuntimeException(stringBuilder.toString());
		}
	}

	/**
	 * Name and return type must match exactly, and each parameter type is compared by identity, so
	 * a subtype never matches. The first declared method passing every check wins, and paramTypes
	 * must hold at least paramCount entries.
	 */
	private static Method findDeclaredMethod(Class klass, String name, Class returnType, int paramCount, Class[] paramTypes) {
		for (Method method : klass.getDeclaredMethods()) {
			if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
			Class[] declaredTypes = method.getParameterTypes();
			if (declaredTypes.length != paramCount) continue;
			boolean matches = true;
			for (int i = 0; i < paramCount; ++i) {
				if (declaredTypes[i] == paramTypes[i]) continue;
				matches = false;
				break;
			}
			if (!matches) continue;
			return method;
		}
		return null;
	}

	/**
	 * The field type is compared by identity, so a field of a subtype or supertype is not a match.
	 */
	private static Field findDeclaredField(Class klass, String name, Class type) {
		for (Field field : klass.getDeclaredFields()) {
			if (!field.getName().equals(name) || field.getType() != type) continue;
			return field;
		}
		return null;
	}

	/**
	 * Returns null when nothing has been applied at the current depth.
	 */
	public StencilSettings currentState() {
		return this.states.get(this.depth);
	}

	/**
	 * Clears the stencil buffer to 0, forgets all levels and returns to depth 1; the stencil-test
	 * enable state is left as it is.
	 */
	public void reset() {
		GL11.glClearStencil(0);
		GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
		this.states.clear();
		this.depth = 1;
	}

	/**
	 * The buffer is cleared only when the first level opens, so nested levels keep the values
	 * written by outer ones.
	 */
	public void push() {
		if (this.depth == 1) {
			GL11.glClearStencil(0);
			GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
		}
		GL11.glEnable(GL11.GL_STENCIL_TEST);
		++this.depth;
		// With 8 stencil bits the limit is 255, so a push that would reach 256 prints a message
		// and drops back to depth 1 without clearing.
		if (this.depth > this.getMaxDepth()) {
			System.out.println(StencilState.decodeMessage(3005, 318972374321263L));
			this.depth = 1;
		}
	}

	public void pop() {
		// With no open level there is nothing to close, so a message is printed and no state
		// changes.
		if (this.depth == 1) {
			System.out.println(StencilState.decodeMessageAlt(3006, 318972374321263L));
			return;
		}
		// Post-decrement removes the entry of the level being closed, then lowers the depth.
		this.states.remove(this.depth--);
		if (this.depth == 1) {
			GL11.glDisable(GL11.GL_STENCIL_TEST);
		}
		else {
			StencilSettings stencilSettings = this.states.get(this.depth);
			// A level with no recorded settings leaves the current GL stencil function and
			// operations in place.
			if (stencilSettings != null) {
				stencilSettings.apply();
			}
		}
	}

	public void saveState() {
		// Uses the depth as reference and getMaxDepth as mask; at depth 2 with 8 stencil bits that
		// is ref 2, mask 255, with GL_REPLACE followed by GL_KEEP twice.
		this.applyState(new StencilSettings(this, this.invert ? GL11.GL_ALWAYS : GL11.GL_NEVER, this.depth, this.getMaxDepth(), GL11.GL_REPLACE, GL11.GL_KEEP, GL11.GL_KEEP));
	}

	/**
	 * Sends function, reference and mask, then the three operations, and records the settings
	 * under the current depth, replacing any earlier settings for that level.
	 */
	public void applyState(StencilSettings stencilSettings) {
		GL11.glStencilFunc(stencilSettings.func, stencilSettings.ref, stencilSettings.mask);
		GL11.glStencilOp(stencilSettings.failOp, stencilSettings.depthFailOp, stencilSettings.passOp);
		this.states.put(this.depth, stencilSettings);
	}

	public void pushRef(boolean current) {
		// With current false the reference is one level lower, so at depth 3 drawing writes 2; all
		// three operations replace.
		this.applyState(new StencilSettings(this, this.invert ? GL11.GL_ALWAYS : GL11.GL_NEVER, current ? this.depth : this.depth - 1, this.getMaxDepth(), GL11.GL_REPLACE, GL11.GL_REPLACE, GL11.GL_REPLACE));
	}

	public void pushEqual() {
		// Passes only where the stored value equals the current depth, for example 2 at depth 2
		// with mask 255, and leaves the buffer untouched.
		this.applyState(new StencilSettings(this, GL11.GL_EQUAL, this.depth, this.getMaxDepth(), GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP));
	}

	public void pushNotEqual() {
		// Passes only where the stored value differs from the current depth, and keeps the buffer
		// unchanged in every case.
		this.applyState(new StencilSettings(this, GL11.GL_NOTEQUAL, this.depth, this.getMaxDepth(), GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP));
	}

	public int getMaxDepth() {
		// 2^bits - 1, so 8 bits give 255; with 0 bits the limit is 0 and every push falls back to
		// depth 1.
		return (int) (Math.pow(2.0, this.getStencilBits()) - 1.0);
	}

	public int getStencilBits() {
		// Queried from GL on each call, so a current GL context is needed.
		return GL11.glGetInteger(GL11.GL_STENCIL_BITS);
	}

	public void setInvert(boolean invert) {
		this.invert = invert;
	}

	// Replaces the framebuffer's depth buffer with a combined depth/stencil renderbuffer.
	public static void setupFramebuffer(FrameBuffer framebuffer) {
		// The old depth renderbuffer is deleted first, and the new one is sized to the display.
		// The same renderbuffer is attached as both stencil and depth because it uses the packed
		// depth/stencil format.
		EXTFramebufferObject.glDeleteRenderbuffersEXT(framebuffer.getDepthBuffer());
		int renderbuffer = EXTFramebufferObject.glGenRenderbuffersEXT();
		EXTFramebufferObject.glBindRenderbufferEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, renderbuffer);
		EXTFramebufferObject.glRenderbufferStorageEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, EXTPackedDepthStencil.GL_DEPTH_STENCIL_EXT, Client.getDisplayWidth(), Client.getDisplayHeight());
		EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_STENCIL_ATTACHMENT_EXT, EXTFramebufferObject.GL_RENDERBUFFER_EXT, renderbuffer);
		EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_DEPTH_ATTACHMENT_EXT, EXTFramebufferObject.GL_RENDERBUFFER_EXT, renderbuffer);
	}

	public static void checkFramebuffer() {
		// Acts only while the framebuffer reports depth and still holds a depth buffer id; storing
		// -1 afterwards makes this check fail on later calls.
		FrameBuffer framebuffer = Client.getFramebuffer();
		if (framebuffer.hasDepth() && framebuffer.getDepthBuffer() > -1) {
			setupFramebuffer(framebuffer);
			framebuffer.setDepthBuffer(-1);
		}
	}

	public void drawRect(double left, double top, double right, double bottom) {
		// Emits one quad with corners in the order left-bottom, right-bottom, right-top, left-top.
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2d(left, bottom);
		GL11.glVertex2d(right, bottom);
		GL11.glVertex2d(right, top);
		GL11.glVertex2d(left, top);
		GL11.glEnd();
	}

	public void drawCircle(double x, double y, double radius) {
		// Emits 361 vertices one degree apart, covering 0 through 360 inclusive, so the last
		// vertex repeats the first; angle 0 sits at (x, y + radius) because sine drives x and
		// cosine drives y.
		GL11.glBegin(GL11.GL_TRIANGLE_FAN);
		for (int i = 0; i <= 360; ++i) {
			GL11.glVertex2d(x + Math.sin(i * Math.PI / 180.0) * radius, y + Math.cos(i * Math.PI / 180.0) * radius);
		}
		GL11.glEnd();
	}

	public int getDepth() {
		return this.depth;
	}

	private static MethodHandle linkHandle() {
		// Cell 2 caches the handle whose type is linkType; the lookup runs only while the cell is
		// empty, and a failure is stored so every later call throws the same LinkageError.
		LinkageCell linkageCell = LinkageCell.cells.get(2);
		if (linkageCell == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findStatic(StencilState.class, "", StencilState.linkType());
				linkageCell = LinkageCell.keep(2, methodHandle, null);
			}
			catch (ReflectiveOperationException exception) {
				LinkageError linkageError = LinkageCell.failure(exception);
				linkageCell = LinkageCell.keep(2, null, linkageError);
			}
			catch (LinkageError error) {
				linkageCell = LinkageCell.keep(2, null, error);
			}
		}
		return (MethodHandle) linkageCell.get();
	}

	private static MethodType linkType() {
		// Mirrors linkCall's parameters so the handle can be bound and collected in bootstrapSite.
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static String decodeMessage(int id, long key) {
		// Cell 0 is linked once by running the bootstrap handle with this class's lookup and
		// decodeType. invokeExact then needs the (int, long)String type, which site has already
		// checked on the target.
		LinkageCell linkageCell = LinkageCell.cells.get(0);
		if (linkageCell == null) {
			try {
				Object callSite = LinkageCell.site(StencilState.bootstrapHandle(), MethodHandles.lookup(), "", StencilState.decodeType());
				linkageCell = LinkageCell.keep(0, callSite, null);
			}
			catch (LinkageError error) {
				linkageCell = LinkageCell.keep(0, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) linkageCell.get();
			return (String) callSite.getTarget().invokeExact(id, key);
		}
		catch (Throwable thrown) {
			// pass rethrows the throwable as it is, without wrapping.
			throw LinkageCell.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Same caching as linkHandle, but cell 1 holds the handle of type bootstrapType, which
		// matches bootstrapSite's signature.
		LinkageCell linkageCell = LinkageCell.cells.get(1);
		if (linkageCell == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findStatic(StencilState.class, "", StencilState.bootstrapType());
				linkageCell = LinkageCell.keep(1, methodHandle, null);
			}
			catch (ReflectiveOperationException exception) {
				LinkageError linkageError = LinkageCell.failure(exception);
				linkageCell = LinkageCell.keep(1, null, linkageError);
			}
			catch (LinkageError error) {
				linkageCell = LinkageCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linkageCell.get();
	}

	private static MethodType bootstrapType() {
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType decodeType() {
		Class[] parameters = new Class[] { Integer.TYPE, Long.TYPE };
		return MethodType.methodType(String.class, parameters);
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
		// The unchecked generic cast lets a checked throwable escape without a throws clause, and
		// the RuntimeException return type lets callers write throw in front of the call.
		throw (T) throwable;
	}

	private static Method resolveMethod(long key) {
		// Parses the spec as owner key, name, then one key per type, each followed by the
		// separator. The last type is the return type and the others are parameters. The
		// superclass chain is first searched by declared methods, then searched again by
		// interfaces, and the match is cached in the slot.
		int index = decodeIndex(key);
		Object cached = fieldCache[index];
		if (cached instanceof String) {
			String spec = memberSpecs[index];
			int start = spec.indexOf(8);
			Class ownerClass = StencilState.resolveClass(Long.parseLong(spec.substring(0, start), 36));
			int end = spec.indexOf(8, ++start);
			String name = spec.substring(start, end);
			int typeCount = -1;
			int position = end;
			// Counts the type keys after the name; with keys A and B each followed by a separator,
			// typeCount ends at 2, giving one parameter A and return type B.
			do {
				++typeCount;
				++position;
			} while ((position = spec.indexOf(8, position)) > -1);
			// The spec must carry at least the return type, since typeCount 0 would make this size
			// negative.
			Class<?>[] paramTypes = new Class[typeCount - 1];
			// After the loop this holds the last type of the spec, which is the return type.
			Class type = null;
			int typeStart = end + 1;
			for (int i = 0; i < typeCount; ++i) {
				int typeEnd = spec.indexOf(8, typeStart);
				type = StencilState.resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
				if (i < paramTypes.length) {
					paramTypes[i] = type;
				}
				typeStart = typeEnd + 1;
			}
			Class current = ownerClass;
			do {
				Method method = StencilState.findDeclaredMethod(current, name, type, paramTypes.length, paramTypes);
				if (method != null) {
					fieldCache[index] = method;
					return method;
				}
				// The declared-method pass ends once java.lang.Object has been checked.
				if (current.getName().equals("java.lang.Object")) break;
				if ((current = current.getSuperclass()) != null) continue;
				// A null superclass continues the walk from the class resolved by the same fixed
				// key that resolveField uses.
				current = StencilState.resolveClass(270786159838622L);
			} while (true);
			// Second pass from the owner, searching each interface of every class in the chain.
			current = ownerClass;
			do {
				Class[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Method method = StencilState.findMethod(interfaces[i], name, type, paramTypes.length, paramTypes);
						if (method == null) continue;
						fieldCache[index] = method;
						return method;
					}
				}
				if (current.getName().equals("java.lang.Object")) break;
				if ((current = current.getSuperclass()) == null) {
					current = StencilState.resolveClass(270786159838622L);
				}
			} while (true);
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
			for (int i = 0; i < paramTypes.length; ++i) {
				message.append(paramTypes[i].getName());
				if (i + 1 >= paramTypes.length) continue;
				message.append(", ");
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		}
		// Already resolved: the slot holds the Method itself.
		return (Method) cached;
	}

	private static String decodeMessageAlt(int id, long key) {
		// Same as decodeMessage, but uses cell 3, so this site is linked and cached separately.
		LinkageCell linkageCell = LinkageCell.cells.get(3);
		if (linkageCell == null) {
			try {
				Object callSite = LinkageCell.site(StencilState.bootstrapHandle(), MethodHandles.lookup(), "", StencilState.decodeType());
				linkageCell = LinkageCell.keep(3, callSite, null);
			}
			catch (LinkageError error) {
				linkageCell = LinkageCell.keep(3, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) linkageCell.get();
			return (String) callSite.getTarget().invokeExact(id, key);
		}
		catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking it. The four cells hold
	 * the two message sites (0 and 3), the bootstrap handle (1) and the link handle (2).
	 */
	private static final class LinkageCell {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<LinkageCell> cells;

		LinkageCell(Object value, LinkageError linkageError) {
			this.value = value;
			this.error = linkageError;
		}

		static LinkageCell keep(int cell, Object value, LinkageError linkageError) {
			// compareAndSet only fills an empty cell, so when threads race the first stored cell
			// wins and every caller returns that one.
			cells.compareAndSet(cell, null, new LinkageCell(value, linkageError));
			return cells.get(cell);
		}

		Object get() {
			// A stored error is thrown again on every call, so a failed link is never retried.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
		 * type equals the requested type at arguments[2]. Errors pass through unchanged, and any
		 * other throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrapHandle, Object ... arguments) {
			try {
				Object made = bootstrapHandle.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
		 * passed through an identity handle of the requested type at arguments[2], which converts
		 * it to that type.
		 */
		static Object constant(MethodHandle bootstrapHandle, Object ... arguments) {
			try {
				MethodHandle methodHandle = bootstrapHandle;
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
				return identity.invoke(bootstrapHandle.invokeWithArguments(arguments));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			// A LinkageError cause is returned directly. Otherwise IllegalAccessException maps to
			// IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
			// to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			// The new error's cause is the exception's own cause, or the exception itself when it
			// has none.
			incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return incompatibleClassChangeError;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}

		static {
			// Four slots, matching the cell indices 0 to 3 used by the static link methods.
			cells = new AtomicReferenceArray<>(4);
		}
	}
}
