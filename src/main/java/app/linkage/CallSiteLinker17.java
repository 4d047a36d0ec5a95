package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds three settings objects built from strings fetched through per-slot call sites. Its static
 * code resolves fields and methods from packed long keys and links them into mutable call sites on
 * first use.
 */
public class CallSiteLinker17
{
	public BooleanSetting options;
	public MemberHandler handler;
	public MemberHandler fallback;

	public CallSiteLinker17()
	{
		// Each siteStringN call carries its own index and key. The string comes from the call site
		// cached in that method's LinkCell slot, so only the first call in each method pays the
		// linking cost.
		options=BooleanSetting.createLabeled(this,siteString0(229,286835873973853L), false,siteString1(230,286835873973853L));
		handler=new DefaultMemberHandler(this,this,siteString2(231,286835873973853L));
		fallback=new MemberHandler(this,siteString3(232,286835873973853L));
	}

	/**
	 * Per-slot cache shared by the resolvers. A String entry means the slot is still unresolved.
	 * Once resolved, the slot holds the Class, Field or Method, and later lookups return it
	 * directly.
	 */
	private static final Object[] resolvedCache=new Object[5];
	/**
	 * Decoded text for each slot of resolvedCache, filled lazily by decodeStringSlot; a non-null
	 * entry makes decodeStringSlot return at once for that slot.
	 */
	private static final String[] lazyStrings=new String[5];

	// Descriptor layout: owner class key, field name, field type key, separated by '\b'
	private static Field resolveField(long key)
	{
		// Decoding must run first so that lazyStrings[slot] holds the descriptor text before it is
		// split below.
		int slot=decodeStringSlot(key);
		Object cached=resolvedCache[slot];
		// Only a String entry triggers resolution; a Field already cached skips all reflection and
		// is returned at the end.
		if(cached instanceof String)
		{
			String descriptor=lazyStrings[slot];
			int ownerEnd=descriptor.indexOf('\b');
			// Owner and field type are themselves keys written in base 36, each resolved through
			// resolveClass and so cached in their own slots; for example a segment "z" parses to
			// 35.
			Class<?> owner=resolveClass(Long.parseLong(descriptor.substring(0,ownerEnd),36));
			int nameStart=ownerEnd+1;
			int nameEnd=descriptor.indexOf('\b',nameStart);
			String fieldName=descriptor.substring(nameStart,nameEnd);
			int typeStart=nameEnd+1;
			Class<?> fieldType=resolveClass(Long.parseLong(descriptor.substring(typeStart),36));
			Class<?> current=owner;
			// Walks up the superclass chain. At each level the class's own declared fields are
			// checked first, then each of its interfaces depth-first, so the match is taken from
			// the nearest level that has one.
			while(true)
			{
				Field found=findDeclaredField(current,fieldName,fieldType);
				if(found != null)
				{
					resolvedCache[slot]=found;
					return found;
				}
				Class<?>[] interfaces=current.getInterfaces();
				if(interfaces != null)
				{
					for(int idx=0;idx < interfaces.length;idx++)
					{
						found=searchField(interfaces[idx],fieldName,fieldType);
						if(found != null)
						{
							resolvedCache[slot]=found;
							return found;
						}
					}
				}
				// The failure is raised only after Object's own fields and interfaces have been
				// searched, and its message names the owner, type and field name.
				if(current.getName().equals("java.lang.Object"))
					throw new RuntimeException(
							(new StringBuffer()).append("NoSuchFieldException in ")
									.append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName).toString());
				current=current.getSuperclass();
				// getSuperclass returns null for interfaces and primitives, so the walk continues
				// from the class this fixed key resolves to instead of stopping.
				if(current == null) current=resolveClass(259419430795498L);
			}
		}
		return (Field) cached;
	}

	/**
	 * Depth-first search of a type and its super-interfaces for a method with the exact name,
	 * return type and parameter types. It returns null when none match, and superclasses are not
	 * visited here.
	 */
	private static Method searchMethod(Class <?> type,String name,Class <?> returnType,int paramCount,Class <?>[] paramTypes)
	{
		Method found=findDeclaredMethod(type,name,returnType,paramCount,paramTypes);
		if(found != null) return found;
		Class<?>[] interfaces=type.getInterfaces();
		if(interfaces != null)
		{
			for(int idx=0;idx < interfaces.length;idx++)
			{
				found=searchMethod(interfaces[idx],name,returnType,paramCount,paramTypes);
				if(found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Decodes the slot's text and loads it with Class.forName on first use. The loaded class then
	 * replaces the String in resolvedCache.
	 */
	private static Class <?> resolveClass(long key)
	{
		Class<?> resolved=null;
		int slot=decodeStringSlot(key);
		Object cached=resolvedCache[slot];
		try
		{
			if(cached instanceof String)
			{
				resolved=Class.forName(lazyStrings[slot]);
				resolvedCache[slot]=resolved;
				return resolved;
			}
		}
		catch(Exception e)
		{
			// Any load failure, such as ClassNotFoundException, is rethrown unchecked carrying the
			// exception's text.
			throw new RuntimeException(e.toString());
		}
		// A non-String entry is taken as a Class already; slot 1, preset to the int primitive type
		// in initTables, takes this path.
		resolved=(Class <?>) cached;
		return resolved;
	}

	/**
	 * Field counterpart of searchMethod: a type's declared fields first, then its interfaces
	 * depth-first, returning null on no match.
	 */
	private static Field searchField(Class <?> type,String name,Class <?> fieldType)
	{
		Field found=findDeclaredField(type,name,fieldType);
		if(found != null) return found;
		Class<?>[] interfaces=type.getInterfaces();
		if(interfaces != null)
		{
			for(int idx=0;idx < interfaces.length;idx++)
			{
				found=searchField(interfaces[idx],name,fieldType);
				if(found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Bootstrap for dynamic call sites. It installs a first-call target that collects the
	 * arguments into an Object[] and passes them to the handle from bootstrapHandle1, along with
	 * the lookup, site, name and type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup,String name,MethodType type)
	{
		MutableCallSite site=new MutableCallSite(type);
		try
		{
			MethodHandle handle=bootstrapHandle1();
			// Binding the four leading values leaves a handle taking only the Object[].
			// asCollector then makes it accept exactly type.parameterCount() separate arguments.
			handle=MethodHandles.insertArguments(handle,0,new Object[] {lookup,site,name,type});
			handle=handle.asCollector(Object[].class,type.parameterCount());
			// explicitCastArguments adapts the Object-typed parameters and return to the exact
			// call-site type, since setTarget requires an identical type.
			handle=MethodHandles.explicitCastArguments(handle,type);
			site.setTarget(handle);
		}
		catch(Exception e)
		{
			// Failures while building the target surface here with the site's name and type in the
			// message.
			throw new RuntimeException(""+" : "+name+" : "+type.toString(),e);
		}
		return site;
	}

	// The first character of the name selects the kind of member access to link
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,MutableCallSite site,String name,MethodType type,long key)
	{
		// Only the first character is read; the rest of the name plays no part in choosing the
		// access kind.
		char op=name.charAt(0);
		Class<?> owner=null;
		Field field=null;
		Method method=null;
		try
		{
			MethodHandle handle=null;
			// Four characters select a field access and every other character a method access.
			// Within the method branch two characters pick virtual and static, and any remaining
			// character links through findSpecial with the lookup class as caller.
			if(op == 'R' ||op == 'þ' ||op == 'È' ||op == 'º')
			{
				field=resolveField(key);
				owner=field.getDeclaringClass();
				String memberName=field.getName();
				Class<?> memberType=field.getType();
				if(op == 'R')
					handle=lookup.findGetter(owner,memberName,memberType);
				else if(op == 'þ')
					handle=lookup.findSetter(owner,memberName,memberType);
				else if(op == 'È')
					handle=lookup.findStaticGetter(owner,memberName,memberType);
				else handle=lookup.findStaticSetter(owner,memberName,memberType);
			}
			else
			{
				method=resolveMethod(key);
				owner=method.getDeclaringClass();
				String memberName=method.getName();
				MethodType methodType=MethodType.methodType(method.getReturnType(),
						method.getParameterTypes());
				if(op == 'ý')
					handle=lookup.findVirtual(owner,memberName,methodType);
				else if(op == 'Ö')
					handle=lookup.findStatic(owner,memberName,methodType);
				else handle=lookup.findSpecial(owner,memberName,methodType,lookup.lookupClass());
			}
			// Adds a trailing long parameter that the member ignores, so the handle matches the
			// site's arity including the key. Example: a virtual call with a receiver and one
			// argument has three site parameters, so the ignored long sits at index 2.
			handle=MethodHandles.dropArguments(handle,type.parameterCount()-1,long.class);
			return handle;
		}
		catch(Exception e)
		{
			// Resolution errors thrown by resolveField or resolveMethod are caught here too; the
			// member is then still null and the message shows " null ".
			StringBuilder message=new StringBuilder();
			message.append(e.getClass().getName()).append(" : ")
					.append(field != null?field.toString():(method != null?
							method.toString():" null ")).append(" : ")
					.append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}

	/**
	 * First-call path: the last element of args is the key used to resolve the real handle. The
	 * site is relinked so later calls bypass this method, and the current call is completed
	 * through the new handle.
	 */
	private static Object linkAndInvoke(MethodHandles.Lookup lookup,MutableCallSite site,String name,
			MethodType type,Object[] args)
	{
		try
		{
			MethodHandle handle=resolveHandle(lookup,site,name,type,((Long)args[args.length-1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle,type));
			// asSpreader with args.length spreads the array back into separate arguments, key
			// included, which the added long parameter then absorbs.
			return handle.asSpreader(Object[].class,args.length).invoke(args);
		}
		catch(Throwable thrown)
		{
			// sneakyThrow rethrows any Throwable, checked ones included, without wrapping, so
			// callers see the member's own exception.
			throw sneakyThrow(thrown);
		}
	}

static
{
	// Runs at class initialization, before any resolver can read resolvedCache.
	initTables();
}
/**
 * Seeds the slots: String entries mark slots still to be decoded and resolved, while slot 1 is
 * preset to the int primitive type.
 */
private static void initTables()
{
	Object[] cache=resolvedCache;
	cache[0]="";
	cache[1]=Integer.TYPE;
	lazyStrings[1]="java/lang/Integer";
	cache[2]="";
	cache[3]="";
	cache[4]="";
}
	/**
	 * Linear scan of one class's own declared fields for an exact name and type match; inherited
	 * members are left to the callers' walks.
	 */
	private static Field findDeclaredField(Class <?> type,String name,Class <?> fieldType)
	{
		Field[] fields=type.getDeclaredFields();
		for(int idx=0;idx < fields.length;idx++)
		{
			Field field=fields[idx];
			if(field.getName().equals(name) && field.getType() == fieldType) return field;
		}
		return null;
	}

	// Decodes the masked string of the slot given in the key's top bits and caches it
	private static int decodeStringSlot(long key)
	{
		// Bits 46 and up give the slot index used in both tables.
		int slot=(int)(key >>> 46);
		// These early returns limit decoding to once per slot and skip slots already holding
		// resolved objects.
		if(lazyStrings[slot] != null) return slot;
		Object cached=resolvedCache[slot];
		if(!(cached instanceof String)) return slot;
		int selector=0;
		int shift=0;
		// Six bits starting at bit 42 choose a shift from the fixed table below; selector 63 takes
		// the default.
		selector=(int)(key >>> 42&0x3FL);
		switch(selector)
		{
		case 0:shift=42;
		break;
		case 1:shift=49;
		break;
		case 2:shift=53;
		break;
		case 3:shift=1;
		break;
		case 4:shift=52;
		break;
		case 5:shift=27;
		break;
		case 6:shift=57;
		break;
		case 7:shift=59;
		break;
		case 8:shift=61;
		break;
		case 9:shift=17;
		break;
		case 10:shift=26;
		break;
		case 11:shift=9;
		break;
		case 12:shift=14;
		break;
		case 13:shift=19;
		break;
		case 14:shift=45;
		break;
		case 15:shift=4;
		break;
		case 16:shift=31;
		break;
		case 17:shift=5;
		break;
		case 18:shift=3;
		break;
		case 19:shift=44;
		break;
		case 20:shift=39;
		break;
		case 21:shift=56;
		break;
		case 22:shift=18;
		break;
		case 23:shift=24;
		break;
		case 24:shift=33;
		break;
		case 25:shift=15;
		break;
		case 26:shift=62;
		break;
		case 27:shift=10;
		break;
		case 28:shift=55;
		break;
		case 29:shift=29;
		break;
		case 30:shift=54;
		break;
		case 31:shift=20;
		break;
		case 32:shift=63;
		break;
		case 33:shift=12;
		break;
		case 34:shift=11;
		break;
		case 35:shift=21;
		break;
		case 36:shift=16;
		break;
		case 37:shift=60;
		break;
		case 38:shift=30;
		break;
		case 39:shift=48;
		break;
		case 40:shift=2;
		break;
		case 41:shift=51;
		break;
		case 42:shift=22;
		break;
		case 43:shift=37;
		break;
		case 44:shift=38;
		break;
		case 45:shift=7;
		break;
		case 46:shift=41;
		break;
		case 47:shift=50;
		break;
		case 48:shift=47;
		break;
		case 49:shift=6;
		break;
		case 50:shift=58;
		break;
		case 51:shift=25;
		break;
		case 52:shift=8;
		break;
		case 53:shift=13;
		break;
		case 54:shift=35;
		break;
		case 55:shift=46;
		break;
		case 56:shift=34;
		break;
		case 57:shift=40;
		break;
		case 58:shift=23;
		break;
		case 59:shift=0;
		break;
		case 60:shift=43;
		break;
		case 61:shift=36;
		break;
		case 62:shift=28;
		break;
		default:shift=32;
		}
		int offset=shift;
		int[] mask=new int[6];
		for(int i=0;i<6;i++)
		{
			// The low 42 bits hold six 7-bit parts, most significant first, and each has the shift
			// subtracted modulo 128. Example: part 5 with shift 42 gives -37, which becomes 91.
			int part=(int)(key >>> 7*(5-i)&0x7FL)-offset;
			if(part < 0) part+=128;
			mask[i]=part;
		}
		char[] chars=((String)cached).toCharArray();
		for(int i=0;i<chars.length;i++)
		{
			// The six mask values repeat across the text; a zero mask value stops the XOR and
			// leaves the remaining characters as they are.
			int maskValue=mask[i%mask.length];
			if(maskValue == 0) break;
			chars[i]^=maskValue;
		}
		// resolvedCache keeps its String entry, so the resolvers still treat the slot as
		// unresolved and read this decoded text.
		lazyStrings[slot]=new String(chars);
		return slot;
	}

	/**
	 * Exact match on name, return type, parameter count and each parameter type by identity; no
	 * widening or boxing is considered.
	 */
	private static Method findDeclaredMethod(Class <?> type,String name,Class <?> returnType,int paramCount,Class <?>[] paramTypes)
	{
		Method[] methods=type.getDeclaredMethods();
		for(int idx=0;idx < methods.length;idx++)
		{
			Method method=methods[idx];
			if(method.getName().equals(name) && method.getReturnType() == returnType)
			{
				Class<?>[] actualTypes=method.getParameterTypes();
				if(actualTypes.length == paramCount)
				{
					boolean matches=true;
					for(int i=0;i < paramCount;i++)
					{
						if(actualTypes[i] != paramTypes[i])
						{
							matches=false;
							break;
						}
					}
					if(matches) return method;
				}
			}
		}
		return null;
	}

	// Descriptor layout: owner class key, method name, parameter type keys, return type key, separated by '\b'
	private static Method resolveMethod(long key)
	{
		int slot=decodeStringSlot(key);
		Object cached=resolvedCache[slot];
		if(cached instanceof String)
		{
			String descriptor=lazyStrings[slot];
			int ownerEnd=descriptor.indexOf('\b');
			Class<?> owner=resolveClass(Long.parseLong(descriptor.substring(0,ownerEnd),36));
			int nameStart=ownerEnd+1;
			int nameEnd=descriptor.indexOf('\b',nameStart);
			String methodName=descriptor.substring(nameStart,nameEnd);
			// Counts the separators after the name, one part each. Example: "A\bm\bB\bC\b" gives
			// partCount 2, so B is the one parameter and C the return type.
			int partCount=-1;
			int pos=nameEnd;
			do
			{
				partCount++;
				pos++;
			}
			while((pos=descriptor.indexOf('\b',pos)) > -1);
			Class<?> returnType=null;
			// Every part but the last is a parameter type. The last one stays in returnType after
			// the loop.
			Class<?>[] paramTypes=new Class[partCount-1];
			int partStart=nameEnd+1;
			for(int i=0;i<partCount;i++)
			{
				int partEnd=descriptor.indexOf('\b',partStart);
				returnType=resolveClass(Long.parseLong(descriptor.substring(partStart,partEnd),36));
				if(i < paramTypes.length) paramTypes[i]=returnType;
				partStart=partEnd+1;
			}
			// The first pass walks only the superclass chain, checking each class's declared
			// methods.
			Class<?> current=owner;
			while(true)
			{
				Method found=findDeclaredMethod(current,methodName,returnType,paramTypes.length,paramTypes);
				if(found != null)
				{
					resolvedCache[slot]=found;
					return found;
				}
				if(current.getName().equals("java.lang.Object")) break;
				current=current.getSuperclass();
				if(current == null)
				{
					current=resolveClass(259419430795498L);
				}
			}
			// The second pass runs only if the first fails, searching the interfaces of the owner
			// and of each superclass. A class method therefore always wins over an interface one.
			Class<?> search=owner;
			while(true)
			{
				Class<?>[] interfaces;
				if((interfaces=search.getInterfaces()) != null)
				{
					for(int idx=0;idx < interfaces.length;idx++)
					{
						Method found=searchMethod(interfaces[idx],methodName,returnType,
								paramTypes.length,paramTypes);
						if(found != null)
						{
							resolvedCache[slot]=found;
							return found;
						}
					}
				}
				if(search.getName().equals("java.lang.Object")) break;
				search=search.getSuperclass();
				if(search == null) search=resolveClass(259419430795498L);
			}
			StringBuffer buffer=(new StringBuffer()).append("NoSuchMethodException in ")
					.append(owner.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(methodName).append('(');
			int j=0;
			while(j < paramTypes.length)
			{
				buffer.append(paramTypes[j].getName());
				if(++j < paramTypes.length)
					buffer.append(", ");
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) cached;
	}

	/**
	 * The generic cast lets a checked Throwable escape without a throws clause; the return type
	 * only allows callers to write throw sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	/**
	 * The four siteString methods differ only in LinkCell slot (0, 2, 3, 4). On first use each
	 * links its own call site from the slot 1 bootstrap handle, then invokes its target with the
	 * index and key.
	 */
	private static String siteString0(int index, long key) {
		LinkCell linkCell=LinkCell.cells.get(0);
		if (linkCell == null) {
			try {
				linkCell=LinkCell.keep(0,LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()),null);
			} catch (LinkageError error) {
				// A LinkageError during linking is stored in the cell, so later calls rethrow the
				// same error instead of linking again.
				linkCell=LinkCell.keep(0,null,error);
			}
		}
		try {
			// invokeExact needs the exact (int,long)String type, which LinkCell.site has already
			// checked against the target.
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(index,key);
		}
		catch (Throwable thrown) { throw LinkCell.pass(thrown); }
	}

	/**
	 * Looks up the three-argument bootstrap once and caches it in slot 1. Reflective failures are
	 * converted into the matching LinkageError and cached the same way.
	 */
	private static MethodHandle bootstrapHandle0() {
		LinkCell linkCell=LinkCell.cells.get(1);
		if (linkCell == null) {
			try {
				linkCell=LinkCell.keep(1,MethodHandles.lookup().findStatic(CallSiteLinker17.class, "", bootstrapType0()),null);
			} catch (ReflectiveOperationException error) {
				linkCell=LinkCell.keep(1,null,LinkCell.failure(error));
			} catch (LinkageError error) {
				linkCell=LinkCell.keep(1,null,error);
			}
		}
		return (MethodHandle) linkCell.get();
	}

	private static MethodType bootstrapType0() {
		Class<?>[] classes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, classes);
	}

	/**
	 * Type shared by all four string sites: (int,long)String.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] classes = new Class<?>[] { Integer.TYPE, Long.TYPE };
		return MethodType.methodType(String.class, classes);
	}

	private static String siteString1(int index, long key) {
		LinkCell linkCell=LinkCell.cells.get(2);
		if (linkCell == null) {
			try {
				linkCell=LinkCell.keep(2,LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()),null);
			} catch (LinkageError error) {
				linkCell=LinkCell.keep(2,null,error);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(index,key);
		}
		catch (Throwable thrown) { throw LinkCell.pass(thrown); }
	}

	private static String siteString2(int index, long key) {
		LinkCell linkCell=LinkCell.cells.get(3);
		if (linkCell == null) {
			try {
				linkCell=LinkCell.keep(3,LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()),null);
			} catch (LinkageError error) {
				linkCell=LinkCell.keep(3,null,error);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(index,key);
		}
		catch (Throwable thrown) { throw LinkCell.pass(thrown); }
	}

	private static String siteString3(int index, long key) {
		LinkCell linkCell=LinkCell.cells.get(4);
		if (linkCell == null) {
			try {
				linkCell=LinkCell.keep(4,LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()),null);
			} catch (LinkageError error) {
				linkCell=LinkCell.keep(4,null,error);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(index,key);
		}
		catch (Throwable thrown) { throw LinkCell.pass(thrown); }
	}

	/**
	 * Same pattern as bootstrapHandle0 for slot 5, yielding a handle with the parameter list that
	 * bootstrap binds as each site's first-call target.
	 */
	private static MethodHandle bootstrapHandle1() {
		LinkCell linkCell=LinkCell.cells.get(5);
		if (linkCell == null) {
			try {
				linkCell=LinkCell.keep(5,MethodHandles.lookup().findStatic(CallSiteLinker17.class, "", bootstrapType1()),null);
			} catch (ReflectiveOperationException error) {
				linkCell=LinkCell.keep(5,null,LinkCell.failure(error));
			} catch (LinkageError error) {
				linkCell=LinkCell.keep(5,null,error);
			}
		}
		return (MethodHandle) linkCell.get();
	}

	private static MethodType bootstrapType1() {
		Class<?>[] classes = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, classes);
	}

	/**
	 * Write-once holder of either a linked value or the LinkageError from linking it, kept by slot
	 * in cells.
	 */
	private static final class LinkCell {
		/**
		 * Slots 0 and 2 to 4 hold string call sites, while 1 and 5 hold bootstrap handles.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(6);
		final Object value;
		final LinkageError error;

		LinkCell(Object value,LinkageError error) {
			this.value=value;
			this.error=error;
		}

		static LinkCell keep(int cell,Object value,LinkageError error) {
			// compareAndSet from null keeps the first cell stored. A thread that loses the race
			// reads back the winner's cell, so all threads see one outcome.
			cells.compareAndSet(cell,null,new LinkCell(value,error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2].
		 * Errors pass through unchanged; any other Throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap,Object ...arguments) {
			Object made;
			try {
				made=bootstrap.invokeWithArguments(arguments);
				if ((made instanceof CallSite)) {
					if (!(((CallSite) made).getTarget().type().equals(arguments[2]))) {
						throw new WrongMethodTypeException();
					} 
				}
				else {
					throw new ClassCastException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap with a Lookup first parameter and at least two parameters, then
		 * casts its result to the class in arguments[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap,Object ...arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * An existing LinkageError cause is returned as is. Otherwise the exception maps to a
		 * matching Error, e.g. NoSuchFieldException to NoSuchFieldError with the same message,
		 * with IncompatibleClassChangeError as the default.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error=new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error=new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error=new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the reflective exception's own cause when present, else the exception
			// itself.
			error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as sneakyThrow, for callers inside LinkCell's users.
		 */
		static <T extends Throwable>RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
