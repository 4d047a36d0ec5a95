/*
 * Draws a predicted flight path for moving projectiles in the loaded world, and carries the static
 * machinery that links method-handle call sites and resolves encoded class, field and method
 * entries at run time. Each render pass wraps every loaded entity and asks the enabled filters for
 * a match. For a matching projectile it steps a simulated copy of its position and motion,
 * emitting one GL line vertex per step relative to the camera, until a block or living entity is
 * hit or the path drops below y = -128. The static part keeps a seven-slot cell array of lazily
 * linked handles and call sites, plus two parallel five-slot caches whose entries are decoded once
 * and then replaced by the resolved class, field or method.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TracerModule extends Module {
	
	/**
	 * Each of the five filters is added to the match list by one setting in enabledTracers; the
	 * three ColorMapper filters each pair one binding with a fixed line color.
	 */
	private PlayerTarget arrowTracer = new PlayerTarget();
	private BlockTarget potionTracer = new BlockTarget();
	private ColorMapper pearlTracer = new ColorMapper(Collections.singleton(Binding.ENDER_PEARL), new Color(0xAD0CFF));
	private ColorMapper eggTracer = new ColorMapper(Collections.singleton(Binding.EGG), new Color(0xFFEE9A));
	private ColorMapper snowballTracer = new ColorMapper(Collections.singleton(Binding.SNOWBALL), new Color(0xFFFFFF));
	
	/**
	 * Captured once in the constructor; drawVertex reads its position on every vertex, so the path
	 * is drawn relative to wherever the camera is during that frame.
	 */
	private GameCamera camera;
	
	/**
	 * Setting labels come from call sites linked on demand through the cells array; each takes its
	 * own index plus a shared long argument.
	 */
	private BooleanSetting targetPlayers = BooleanSetting.create(this, targetPlayersName(1767, 312148855677166L), true);
	private BooleanSetting targetMobs = BooleanSetting.create(this, targetMobsName(1768, 312148855677166L), true);
	private BooleanSetting targetAnimals = BooleanSetting.create(this, targetAnimalsName(1769, 312148855677166L), false);
	private BooleanSetting targetVillagers = BooleanSetting.create(this, targetVillagersName(1770, 312148855677166L), false);
	private BooleanSetting targetInvisibles = BooleanSetting.create(this, targetInvisiblesName(1771, 312148855677166L), false);
	
	public TracerModule() {
		super(Strings.get(1765), 0xFF03AF93, Category.amber, Strings.get(1766));
		camera = Client.getCamera();
		
		// Registers the five toggles; enabledTracers reads them on every frame, so flipping one
		// changes the next frame's result.
		addSettings(targetPlayers, targetMobs, targetAnimals, targetVillagers, targetInvisibles);
	}
	
	@Override
	public void onRender(RenderContext render) {
		// Walks every loaded entity each frame; only entities carrying the projectile binding go
		// on to filtering and drawing.
		for(Object o : Client.getWorld().getLoadedEntities()) {
			Entity obj = new Entity(o);
			if(obj.hasBinding(Binding.PROJECTILE)) {
				// Two separate wrappers are built over the same handle: one is passed to
				// findTarget, the other is used to read position and motion while drawing.
				Entity entity = new Entity(obj.getHandle());
				Entity ref = new Entity(obj.getHandle());
				
				TargetFilter filter = findTarget(entity);
				if(filter != null) {
					drawTracer(ref, filter);
				}
			}
		}
	}
	
	private void drawTracer(Entity ref, TargetFilter filter) {
		// Repeats the projectile check so drawTracer does nothing when handed any other entity.
		if(!ref.hasBinding(Binding.PROJECTILE)) return;
		
		Entity player = Client.getPlayer();
		World world = Client.getWorld();
		
		// The filter may return no color for this handle; white is then used.
		Color color = filter.getColor(ref.getHandle());
		if(color == null) {
			color = new Color(0xFFFFFF);
		}
		
		// Depth test and texturing are switched off so the line is drawn over terrain; all of this
		// state is undone after glEnd, and the matrix push is paired with the pop at the end.
		GL11.glPushMatrix();
		GL11.glLineWidth(1.5f);
		RenderUtil.setColor(color);
		GL11.glEnable(GL11.GL_LINE_SMOOTH);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		// One line strip covers the whole path: the start point, one vertex per simulated step,
		// and the final hit point.
		GL11.glBegin(GL11.GL_LINE_STRIP);
		double x = ref.getX();
		double y = ref.getY();
		double z = ref.getZ();
		double dx = ref.getMotionX();
		double dy = ref.getMotionY();
		double dz = ref.getMotionZ();
		// The first vertex is the projectile's real current position, before any simulated step.
		drawVertex(x, y, z);
		// Each pass simulates one tick; the loop ends only on a hit or on falling below y = -128,
		// and gravity makes the second case certain when nothing is hit.
		while(true) {
			float targetRange = filter.getWidth();
			// Search box around the current point: plus or minus the filter width on x and z, and
			// from y up to y plus the filter height.
			Range box = Range.of(x - targetRange, y, z - targetRange, x + targetRange, y + filter.getHeight(), z + targetRange);
			Vec3Source src = Vec3Source.of(x, y, z);
			Vec3Source dst = Vec3Source.of(x + dx, y + dy, z + dz);
			// The fourth argument is true only for arrows; any block hit between this point and
			// the next one ends the path at that block.
			IntPropertyRef collision = world.rayTraceBlocks(src, dst, false, ref.hasBinding(Binding.ARROW), false);
			
			if(collision.isHit()) {
				// Cuts the step short at the block, so entities behind the block are not tested.
				dst = Vec3Source.of(collision.getHitVec().getX(), collision.getHitVec().getY(), collision.getHitVec().getZ());
			}

			// 0.0 also means nothing has been hit yet, so the first intercept found is always kept
			// and later ones replace it only when closer.
			double closestDistance = 0.0;
			// The box is stretched by one step of motion and grown by one block on each side, so
			// entities along the whole step are gathered, leaving out the local player.
			List list = world.getEntitiesInBox(player, box.addCoord(dx, dy, dz).expand(1.0D, 1.0D, 1.0D));
			
			for(Object o : list) {
				Entity entity = new Entity(o);
				
				// Only living, collidable entities count, with armor stands and the local player
				// left out.
				if(entity.hasBinding(Binding.LIVING) && !entity.hasBinding(Binding.ARMOR_STAND) && entity.canBeCollidedWith() && !entity.equals(player)) {
					// Each candidate box is grown by 0.3 on every side before testing the segment
					// against it, which makes near misses count as hits.
					IntPropertyRef intercept = entity.getBoundingBox().expand(0.3, 0.3, 0.3).calculateIntercept(src, dst);

					if(intercept.isHit()) {
						double distance = src.distanceTo(intercept.getHitVec());

						// keeps the closest entity hit
						if(distance < closestDistance || closestDistance == 0.0D) {
							closestDistance = distance;
							intercept.setEntityHit(entity);
							// An entity hit closer than the block hit replaces it, so the final
							// vertex is placed at whichever surface comes first.
							collision = intercept;
						}
					}
				}
			}

			// The position advances by the full step even after a hit, but on a hit the drawn end
			// point is the hit vector, not this new position.
			x += dx;
			y += dy;
			z += dz;

			if(collision.isHit()) {
				drawVertex(collision.getHitVec().getX(), collision.getHitVec().getY(), collision.getHitVec().getZ());
				
				break;
			}

			// Lower limit for a path that never hits anything, such as a shot fired over the void.
			if(y < -128) {
				break;
			}

			// drag is stronger in water
			dx *= ref.isInWater() ? 0.8 : 0.99D;
			// The water check uses the projectile's real current state for every simulated step.
			// In air, dy settles where dy = 0.99 * dy - 0.05, that is -5 per tick; in water, where
			// dy = 0.8 * dy - 0.05, that is -0.25.
			dy *= ref.isInWater() ? 0.8 : 0.99D;
			dz *= ref.isInWater() ? 0.8 : 0.99D;
			// Gravity is applied after drag, so a horizontal shot with dy = 0 has dy = -0.05 on
			// the next step and -0.0995 on the step after.
			dy -= 0.05;

			drawVertex(x, y, z);
		}

		GL11.glEnd();
		// Texturing and depth testing are switched back on unconditionally, whatever they were set
		// to before this method ran.
		GL11.glDisable(GL11.GL_LINE_SMOOTH);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glPopMatrix();
	}
	
	private TargetFilter findTarget(Entity ref) {
		// A projectile stuck in the ground gets no path.
		if(ref.isInGround()) {
			return null;
		} else if(ref.getX() == ref.getPrevX() && ref.getZ() == ref.getPrevZ()) {
			return null;
		}
		
		// Enabled filters are tried in enabledTracers order, and the first match wins, so list
		// order sets priority when several filters would match.
		for(TargetFilter f : enabledTracers()) {
			if(f.matches(ref)) {
				return f;
			}
		}
		
		return null;
	}
	
	private void drawVertex(double x, double y, double z) {
		double camX = camera.getX(), camY = camera.getY(), camZ = camera.getZ();
		// Subtracting the camera position puts each vertex in camera-relative coordinates for the
		// current frame.
		GL11.glVertex3d(x - camX, y - camY, z - camZ);
	}
	
	private List<TargetFilter> enabledTracers() {
		// Built fresh on every call. The player setting adds arrowTracer, animals adds
		// potionTracer, mobs adds pearlTracer, villagers adds eggTracer and invisibles adds
		// snowballTracer; with every setting off the list is empty and findTarget returns null.
		List<TargetFilter> list = new ArrayList<>();
		if(targetPlayers.getValue()) list.add(arrowTracer);
		if(targetAnimals.getValue()) list.add(potionTracer);
		if(targetMobs.getValue()) list.add(pearlTracer);
		if(targetVillagers.getValue()) list.add(eggTracer);
		if(targetInvisibles.getValue()) list.add(snowballTracer);
		return list;
	}

	// linkage bootstrap state
	private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);
	/**
	 * Per-slot value, filled with an encoded String or a Class at first and replaced in place by
	 * the resolved Class, Field or Method once looked up.
	 */
	private static final Object[] constantCache = new Object[5];
	/**
	 * Decoded text for each constantCache slot; a non-null entry means that slot needs no
	 * decoding, as slot 1 is set up front.
	 */
	private static final String[] stringCache = new String[5];

	static {
		// Runs once at class initialisation, before any field initialiser or call site can read
		// the caches.
		initConstants();
	}

	private static void initConstants() {
		Object[] constants = constantCache;
		constants[0] = "";
		constants[1] = int.class;
		stringCache[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}

	// linkage bootstrap holder
	private static final class LinkageCell {
		/**
		 * Exactly one of value and error is set, according to whether linking succeeded.
		 */
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keepCell(int cell, Object value, LinkageError error) {
			// Only the first stored cell for a slot is kept; a thread that loses the race gets
			// back the winner's cell, so all callers see one result per slot.
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A failed link is remembered, so every later use of that slot rethrows the same error
			// instead of trying again.
			if(error != null) {
				throw error;
			}
			return value;
		}

		static Object linkSite(MethodHandle bootstrap, Object... args) {
			try {
				// args[2] is expected to be the call site's MethodType, and the returned site's
				// target must have exactly that type, or the link fails.
				Object site = bootstrap.invokeWithArguments(args);
				if(!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if(!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object linkConstant(MethodHandle bootstrap, Object... args) {
			try {
				// Accepts only bootstraps taking at least two parameters with a Lookup first; the
				// result is then passed through an identity handle for the class in args[2], which
				// checks and casts it to that type.
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError toLinkageError(ReflectiveOperationException cause) {
			// A LinkageError already sitting inside the exception is returned as is, not wrapped
			// again.
			if(cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			}
			// Defaults to IncompatibleClassChangeError, then narrows to the matching error for
			// access, method or field failures; the original cause, or the exception itself, is
			// kept as the cause.
			LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
			if(cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
			if(cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
			if(cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
			e.initCause(cause.getCause() == null ? cause : cause.getCause());
			return e;
		}

		static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
			// Erasure turns the cast into a plain rethrow, so checked throwables escape without
			// being declared; the return type lets callers write throw in front of the call.
			throw (T)t;
		}
	}

	private static boolean isFieldAccess(char k) {
		// These four kind characters mark field getters and setters in resolveHandle; any other
		// kind is treated as a method.
		return k == '\u00cf' || k == 'T' || k == 'c' || k == 'X';
	}

	// decrypts the cached string of a cell with a key taken from the bits of the encoded id
	private static int decodeString(long encoded) {
		// The top 18 bits of the id select the cache slot; a slot that is already decoded, or
		// whose constant is not a String, is returned at once.
		int cell = (int)(encoded >>> 46);
		String v = stringCache[cell];
		if(v != null) {
			return cell;
		}
		Object c = constantCache[cell];
		if(!(c instanceof String)) {
			return cell;
		}

		int key = 0;
		// Bits 42 to 47 give a six-bit selector from 0 to 63, which picks the key from the table
		// below.
		switch((int)((encoded >>> 42) & 63L)) {
		case 0:
			key = 0;
			break;
		case 1:
			key = 21;
			break;
		case 2:
			key = 41;
			break;
		case 3:
			key = 20;
			break;
		case 4:
			key = 18;
			break;
		case 5:
			key = 61;
			break;
		case 6:
			key = 63;
			break;
		case 7:
			key = 1;
			break;
		case 8:
			key = 54;
			break;
		case 9:
			key = 31;
			break;
		case 10:
			key = 53;
			break;
		case 11:
			key = 7;
			break;
		case 12:
			key = 23;
			break;
		case 13:
			key = 26;
			break;
		case 14:
			key = 45;
			break;
		case 15:
			key = 60;
			break;
		case 16:
			key = 57;
			break;
		case 17:
			key = 51;
			break;
		case 18:
			key = 40;
			break;
		case 19:
			key = 48;
			break;
		case 20:
			key = 17;
			break;
		case 21:
			key = 2;
			break;
		case 22:
			key = 36;
			break;
		case 23:
			key = 35;
			break;
		case 24:
			key = 5;
			break;
		case 25:
			key = 10;
			break;
		case 26:
			key = 52;
			break;
		case 27:
			key = 49;
			break;
		case 28:
			key = 58;
			break;
		case 29:
			key = 19;
			break;
		case 30:
			key = 33;
			break;
		case 31:
			key = 29;
			break;
		case 32:
			key = 56;
			break;
		case 33:
			key = 25;
			break;
		case 34:
			key = 37;
			break;
		case 35:
			key = 13;
			break;
		case 36:
			key = 12;
			break;
		case 37:
			key = 32;
			break;
		case 38:
			key = 46;
			break;
		case 39:
			key = 34;
			break;
		case 40:
			key = 24;
			break;
		case 41:
			key = 14;
			break;
		case 42:
			key = 55;
			break;
		case 43:
			key = 43;
			break;
		case 44:
			key = 38;
			break;
		case 45:
			key = 30;
			break;
		case 46:
			key = 6;
			break;
		case 47:
			key = 27;
			break;
		case 48:
			key = 3;
			break;
		case 49:
			key = 39;
			break;
		case 50:
			key = 9;
			break;
		case 51:
			key = 62;
			break;
		case 52:
			key = 59;
			break;
		case 53:
			key = 8;
			break;
		case 54:
			key = 42;
			break;
		case 55:
			key = 47;
			break;
		case 56:
			key = 50;
			break;
		case 57:
			key = 15;
			break;
		case 58:
			key = 16;
			break;
		case 59:
			key = 11;
			break;
		case 60:
			key = 4;
			break;
		case 61:
			key = 28;
			break;
		case 62:
			key = 22;
			break;
		default:
			key = 44;
			break;
		}

		int[] key2 = new int[6];
		for(int i = 0; i < key2.length; i++) {
			// Splits the low 42 bits into six 7-bit groups, the highest first, and subtracts the
			// key from each, wrapping modulo 128; for example a group of 5 with key 9 gives -4 +
			// 128 = 124.
			key2[i] = (int)((encoded >>> 7 * (5 - i)) & 127L) - key;
			if(key2[i] < 0) key2[i] += 128;
		}

		char[] data2 = ((String)c).toCharArray();
		for(int i = 0; i < data2.length; i++) {
			// Characters are XORed with the six values in turn, and the first zero value stops
			// decoding, leaving the remaining characters as they are.
			if(key2[i % key2.length] == 0) break;
			data2[i] ^= key2[i % key2.length];
		}

		// Caching the result makes decoding happen at most once per slot.
		stringCache[cell] = new String(data2);
		return cell;
	}

	private static Field findDeclaredField(Class c, String fieldName, Class fieldType) {
		Field[] fields = c.getDeclaredFields();
		for(Field f : fields) {
			// Field name and exact field type must both match; only fields declared on this class
			// are seen, not inherited ones.
			if(f.getName().equals(fieldName) && f.getType() == fieldType) return f;
		}
		return null;
	}

	private static Method findDeclaredMethod(Class c, String methodName, Class returnType, int params, Class[] paramTypes) {
		Method[] methods = c.getDeclaredMethods();
		for(Method m : methods) {
			// Name, exact return type, parameter count and each parameter type by identity must
			// all match, among declared methods only.
			if(!m.getName().equals(methodName) || m.getReturnType() != returnType) continue;
			Class[] mTypes = m.getParameterTypes();
			if(mTypes.length != params) continue;
			boolean ok = true;
			for(int i = 0; i < params; i++) {
				if(!(mTypes[i] == paramTypes[i])) ok = false;
			}
			if(ok) return m;
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class c, String fieldName, Class fieldType) {
		// Checks the class itself, then recurses depth-first into each interface it directly
		// declares.
		Field f = findDeclaredField(c, fieldName, fieldType);
		if(f != null) return f;

		Class[] interfaces = c.getInterfaces();
		if(interfaces != null) {
			for(int i = 0; i < interfaces.length; i++) {
				f = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
				if(f != null) return f;
			}
		}

		return null;
	}

	private static Method findMethodInInterfaces(Class c, String methodName, Class returnType, int params, Class[] paramTypes) {
		Method m = findDeclaredMethod(c, methodName, returnType, params, paramTypes);
		if(m != null) return m;

		Class[] interfaces = c.getInterfaces();
		if(interfaces != null) {
			for(int i = 0; i < interfaces.length; i++) {
				m = findMethodInInterfaces(interfaces[i], methodName, returnType, params, paramTypes);
				if(m != null) return m;
			}
		}

		return null;
	}

	private static Field resolveField(long encoded) {
		int cell = decodeString(encoded);
		Object value = constantCache[cell];
		if(value instanceof String) {
			String value2 = stringCache[cell];
			// The decoded entry holds three parts separated by char 8: the owner class id in base
			// 36, the field name, and the field type id in base 36, with no separator after the
			// type.
			int i1 = value2.indexOf(8);
			long l0 = Long.parseLong(value2.substring(0, i1), 36);

			int i0 = i1 + 1;
			int i2 = value2.indexOf(8, i0);
			String fieldName = value2.substring(i0, i2);

			i0 = i2 + 1;
			long l1 = Long.parseLong(value2.substring(i0), 36);

			Class<?> cls = resolveClass(l0);
			Class<?> cls2 = cls;
			Class<?> cls3 = resolveClass(l1);

			Field field = null;
			// Walks from the owner class up the superclass chain, checking each class's own fields
			// and then its interfaces, and stops after java.lang.Object.
			while(true) {
				field = findDeclaredField(cls2, fieldName, cls3);
				if(field != null) break;
				Class[] interfaces = cls2.getInterfaces();
				if(interfaces != null) {
					for(int i = 0; i < interfaces.length; i++) {
						Field field2 = findFieldInInterfaces(interfaces[i], fieldName, cls3);
						if(field2 != null) {
							field = field2;
							break;
						}
					}

					if(field != null) break;
				}

				if(cls2.getName().equals("java.lang.Object")) {
					break;
				}

				cls2 = cls2.getSuperclass();
				if(cls2 == null) {
					// A class with no superclass, such as an interface, is continued from a fixed
					// resolved class, so the walk still ends at java.lang.Object.
					cls2 = resolveClass(277101693447588L);
				}
			}

			if(field == null) {
				StringBuffer b = new StringBuffer();
				b.append("NoSuchFieldException in ");
				b.append(cls.getName());
				b.append(' ');
				b.append(cls3.getName());
				b.append(' ');
				b.append(fieldName);
				throw new RuntimeException(b.toString());
			}
			// The Field replaces the encoded String in the slot, so later calls return it directly
			// without a search.
			constantCache[cell] = field;
			return field;
		}
		return (Field)value;
	}

	private static Method resolveMethod(long encoded) {
		int cell = decodeString(encoded);
		Object value = constantCache[cell];
		if(value instanceof String) {
			String value2 = stringCache[cell];
			// Entries are the owner class id, the method name, then type ids; each type id is
			// followed by a char 8 separator, the last one included, and that last id is the
			// return type.
			int i0 = value2.indexOf(8);
			Class<?> cls0 = resolveClass(Long.parseLong(value2.substring(0, i0), 36));

			i0++;
			int i2 = value2.indexOf(8, i0);
			String methodName = value2.substring(i0, i2);

			// counts the type entries after the name; the last one is the return type
			int typeCount = -1;
			// Counts separators after the name; for owner, name, A, R, each ending in a separator,
			// that gives 2 types, so 1 parameter A and return type R.
			int i3 = i2;
			do {
				typeCount++;
				i3++;
			} while((i3 = value2.indexOf(8, i3)) > -1);

			int paramCount = typeCount - 1;
			Class[] argTypes = new Class[paramCount];
			Class<?> returnType = null;
			i0 = i2 + 1;
			for(int i = 0; i < typeCount; i++) {
				i3 = value2.indexOf(8, i0);
				// Every parsed type is kept in returnType, so after the loop it holds the last
				// entry; only the first paramCount entries go into argTypes.
				returnType = resolveClass(Long.parseLong(value2.substring(i0, i3), 36));
				if(i < paramCount) {
					argTypes[i] = returnType;
				}
				i0 = i3 + 1;
			}

			Class<?> cls1 = cls0;
			// First pass: methods declared on the class and each superclass, up to
			// java.lang.Object.
			while(true) {
				Method method = findDeclaredMethod(cls1, methodName, returnType, paramCount, argTypes);
				if(method != null) {
					constantCache[cell] = method;
					return method;
				}

				if(cls1.getName().equals("java.lang.Object")) {
					break;
				}
				
				cls1 = cls1.getSuperclass();
				if(cls1 == null) {
					cls1 = resolveClass(277101693447588L);
				}
			}

			cls1 = cls0;
			// Second pass: only if no class in the chain declares a match, the interfaces of each
			// class in the chain are searched, depth-first.
			while(true) {
				Class[] interfaces = cls1.getInterfaces();
				if(interfaces != null) {
					for(int i = 0; i < interfaces.length; i++) {
						Method method2 = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, argTypes);
						if(method2 != null) {
							constantCache[cell] = method2;
							return method2;
						}
					}
				}

				if(cls1.getName().equals("java.lang.Object")) {
					break;
				}

				cls1 = cls1.getSuperclass();
				if(cls1 == null) {
					cls1 = resolveClass(277101693447588L);
				}
			}

			// The message lists owner class, return type, name and parameter types, so a failed
			// lookup can be traced to its entry.
			StringBuffer b = new StringBuffer();
			b.append("NoSuchMethodException in ");
			b.append(cls0.getName());
			b.append(' ');
			b.append(returnType.getName());
			b.append(' ');
			b.append(methodName);
			b.append('(');

			for(int i = 0; i < paramCount; i++) {
				b.append(argTypes[i].getName());
				if(i + 1 < paramCount) {
					b.append(", ");
				}
			}

			b.append(')');
			throw new RuntimeException(b.toString());
		}
		return (Method)value;
	}

	private static Class resolveClass(long encoded) {
		int cell = decodeString(encoded);
		Object value = constantCache[cell];

		try {
			if(value instanceof String) {
				// Class.forName on the decoded text; the Class then replaces the String in the
				// slot, so loading runs once per slot.
				Class cls = Class.forName(stringCache[cell]);
				constantCache[cell] = cls;
				return cls;
			}
		} catch (Exception e) {
			// Only the exception's text is kept in the RuntimeException; its stack trace is
			// dropped.
			throw new RuntimeException(e.toString());
		}
		return (Class)value;
	}

	private static MethodType bootstrapType() {
		Class<?>[] params = new Class<?>[3];
		params[0] = MethodHandles.Lookup.class;
		params[1] = String.class;
		params[2] = MethodType.class;
		// Shape (Lookup, String, MethodType) returning CallSite, the parameter list that linkSite
		// passes to the bootstrap handle.
		return MethodType.methodType(CallSite.class, params);
	}

	private static MethodType stringSiteType() {
		Class<?>[] params = new Class<?>[2];
		params[0] = int.class;
		params[1] = long.class;
		// Every setting-name call site takes an int and a long and returns a String.
		return MethodType.methodType(String.class, params);
	}

	private static MethodHandle stringBootstrap() {
		// Slot 1 caches the bootstrap handle used by every setting-name site; a failed lookup is
		// cached too and rethrown by get on every call.
		LinkageCell cell = cells.get(1);
		if(cell == null) {
			try {
				cell = LinkageCell.keepCell(1, MethodHandles.lookup().findStatic(TracerModule.class, "", bootstrapType()), null);
			} catch(ReflectiveOperationException e) {
				cell = LinkageCell.keepCell(1, null, LinkageCell.toLinkageError(e));
			} catch(LinkageError e) {
				cell = LinkageCell.keepCell(1, null, e);
			}
		}
		return (MethodHandle)cell.get();
	}

	private static String targetPlayersName(int index, long x) {
		// Slot 0 caches the linked call site; the first call links it and later calls reuse the
		// same site and invoke its current target.
		LinkageCell cell = cells.get(0);
		if(cell == null) {
			try {
				cell = LinkageCell.keepCell(0, LinkageCell.linkSite(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch(LinkageError e) {
				cell = LinkageCell.keepCell(0, null, e);
			}
		}
		
		try {
			// invokeExact needs the exact (int, long) to String shape, which linkSite has already
			// checked against the site's target type.
			return (String)((CallSite)cell.get()).getTarget().invokeExact(index, x);
		} catch(Throwable t) {
			throw LinkageCell.rethrowUnchecked(t);
		}
	}

	private static String targetMobsName(int index, long x) {
		// The same pattern as targetPlayersName but using slot 2, so each setting name has its own
		// call site.
		LinkageCell cell = cells.get(2);
		if(cell == null) {
			try {
				cell = LinkageCell.keepCell(2, LinkageCell.linkSite(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch(LinkageError e) {
				cell = LinkageCell.keepCell(2, null, e);
			}
		}
		
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(index, x);
		} catch(Throwable t) {
			throw LinkageCell.rethrowUnchecked(t);
		}
	}

	private static String targetAnimalsName(int index, long x) {
		// Same pattern again, using slot 3.
		LinkageCell cell = cells.get(3);
		if(cell == null) {
			try {
				cell = LinkageCell.keepCell(3, LinkageCell.linkSite(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch(LinkageError e) {
				cell = LinkageCell.keepCell(3, null, e);
			}
		}
		
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(index, x);
		} catch(Throwable t) {
			throw LinkageCell.rethrowUnchecked(t);
		}
	}

	private static String targetVillagersName(int index, long x) {
		// Same pattern again, using slot 4.
		LinkageCell cell = cells.get(4);
		if(cell == null) {
			try {
				cell = LinkageCell.keepCell(4, LinkageCell.linkSite(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch(LinkageError e) {
				cell = LinkageCell.keepCell(4, null, e);
			}
		}
		
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(index, x);
		} catch(Throwable t) {
			throw LinkageCell.rethrowUnchecked(t);
		}
	}

	private static String targetInvisiblesName(int index, long x) {
		// Same pattern again, using slot 5; slots 0 and 2 to 5 hold the five name sites, 1 the
		// string bootstrap and 6 the invoke bridge.
		LinkageCell cell = cells.get(5);
		if(cell == null) {
			try {
				cell = LinkageCell.keepCell(5, LinkageCell.linkSite(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch(LinkageError e) {
				cell = LinkageCell.keepCell(5, null, e);
			}
		}
		
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(index, x);
		} catch(Throwable t) {
			throw LinkageCell.rethrowUnchecked(t);
		}
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callsite, String handleDescriptor, MethodType methodType, long encodedIdentifier) {
		// The first character of the descriptor picks the kind of lookup; the rest of the
		// descriptor is not read here.
		char kind = handleDescriptor.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if(!isFieldAccess(kind)) {
				method = resolveMethod(encodedIdentifier);
				Class<?> declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				
				switch(kind) {
				case 'u':
					handle = caller.findVirtual(declaringClass, methodName, targetType);
					break;
					
				case '\u00db':
					handle = caller.findStatic(declaringClass, methodName, targetType);
					break;
					
				default:
					handle = caller.findSpecial(declaringClass, methodName, targetType, caller.lookupClass());
					break;
				}
			} else {
				field = resolveField(encodedIdentifier);
				Class<?> declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				
				switch(kind) {
				case '\u00cf':
					handle = caller.findGetter(declaringClass, fieldName, fieldType);
					break;
					
				case 'T':
					handle = caller.findSetter(declaringClass, fieldName, fieldType);
					break;
					
				case 'c':
					handle = caller.findStaticGetter(declaringClass, fieldName, fieldType);
					break;
					
				default:
					handle = caller.findStaticSetter(declaringClass, fieldName, fieldType);
					break;
				}
			}
			
			// The call site passes one extra trailing long id; dropping that last argument lets
			// the resolved member be called with the real arguments only.
			return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
		} catch(Exception e) {
			StringBuilder b = new StringBuilder();
			b.append(e.getClass().getName());
			b.append(" : ");
			// The message names whichever member was resolved before the failure, or " null " if
			// resolving itself failed.
			b.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
			b.append(" : ");
			b.append(e.toString());
			throw new RuntimeException(b.toString());
		}
	}

	private static Object invokeHandle(MethodHandles.Lookup caller, MutableCallSite callsite, String handleDescriptor, MethodType methodType, Object[] args) {
		try {
			// The id is always the last argument and must be a Long, or the cast fails.
			MethodHandle handle = resolveHandle(caller, callsite, handleDescriptor, methodType, ((Long)args[args.length - 1]).longValue());
			// Rebinds the site to the resolved handle, cast to the site's type, so later calls
			// skip this resolution step.
			callsite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			// The current call is still completed here by spreading the collected arguments into
			// the new handle.
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}
	
	private static MethodHandle invokeHandleBootstrap() {
		// Slot 6 caches the bridge handle shared by every site bootstrap creates; a failure is
		// cached and rethrown the same way as for slot 1.
		LinkageCell cell = cells.get(6);
		if(cell == null) {
			try {
				cell = LinkageCell.keepCell(6, MethodHandles.lookup().findStatic(TracerModule.class, "", invokeType()), null);
			} catch(ReflectiveOperationException e) {
				cell = LinkageCell.keepCell(6, null, LinkageCell.toLinkageError(e));
			} catch(LinkageError e) {
				cell = LinkageCell.keepCell(6, null, e);
			}
		}
		return (MethodHandle)cell.get();
	}
	
	private static MethodType invokeType() {
		Class<?>[] params = new Class<?>[5];
		params[0] = MethodHandles.Lookup.class;
		params[1] = MutableCallSite.class;
		params[2] = String.class;
		params[3] = MethodType.class;
		params[4] = Object[].class;
		// Shape (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same
		// parameter list as invokeHandle.
		return MethodType.methodType(Object.class, params);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		// Same unchecked rethrow as LinkageCell.rethrowUnchecked, used by invokeHandle.
		throw (T)throwable;
	}

	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType methodType) {
		// The site starts out on a generic bridge: every argument is collected into an Object[],
		// with caller, site, name and type bound in front, so the first call reaches invokeHandle,
		// which then relinks the site.
		MutableCallSite csite = new MutableCallSite(methodType);

		try {
			MethodHandle bridge = invokeHandleBootstrap();
			bridge = bridge.asCollector(Object[].class, methodType.parameterCount());
			bridge = MethodHandles.insertArguments(bridge, 0, caller, csite, name, methodType);
			// Casting the bridge to the site's exact type is required because setTarget rejects a
			// handle of any other type.
			bridge = MethodHandles.explicitCastArguments(bridge, methodType);
			csite.setTarget(bridge);
			return csite;
		} catch(Exception e) {
			StringBuilder b = new StringBuilder();
			b.append("");
			b.append(" : ");
			b.append(name);
			b.append(" : ");
			b.append(methodType.toString());
			throw new RuntimeException(b.toString(), e);
		}
	}
}
