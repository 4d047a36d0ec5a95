/*
 * Holds a bridge that, depending on Build.getVersion(), prepares one of two reflective call
 * targets and forwards double and boolean arguments to it boxed in an Object array. The static
 * helpers turn a packed long id into a Class, Method or Field: the id's top bits pick a slot in
 * cellValues, decodeCell turns that slot's string into a signature in cellNames, and the resolved
 * object then replaces the string so later lookups return it at once. resolveHandle makes a
 * MethodHandle for that member, and createCallSite and invokeBootstrapped put it into a
 * MutableCallSite on the first call. LinkageCell caches bootstrap handles and call sites per slot,
 * keeping the first result or error.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class IndyBridge2 extends app.linkage.BaseAccessor
{
	/**
	 * The constructor sets exactly one of these two fields, chosen by Build.getVersion(); the
	 * other stays null.
	 */
	private ReflectiveCallSite longTarget;
	private ReflectiveCallSite shortTarget;

	public IndyBridge2()
	{
		super(Binding.INDY_BRIDGE);
		// Versions above 13 get the four-argument target (three doubles and a boolean), and the
		// rest get the five-argument one (four doubles and a boolean).
		if (Build.getVersion() > 13)
		{
			shortTarget = newCallRefOf(
										linkedString0(3114, 348522673833907L),
											false, void.class, double.class,double.class,double.class,boolean.class);
		}
		else {
			longTarget = newCallRefOf(
					linkedString1(3115, 348522673833907L),
					false, void.class, double.class, double.class, double.class,double.class,boolean.class);
		}
	}

 /**
  * Static route to the private invokeShort for a given bridge.
  */
 static Object invokeShortOn(IndyBridge2 bridge,double x,double y,double scale,boolean active){
	return bridge.invokeShort(x, y, scale, active);
 }

 /**
  * Uses longTarget, which the constructor sets only when Build.getVersion() is 13 or less.
  */
 public Object invoke4(double x,double y,double scale,double div,boolean active){
	return longTarget.invokeObject( new Object[] {
	Double.valueOf(x),Double.valueOf(y),Double.valueOf(scale),Double.valueOf(div),Boolean.valueOf(active) });
 }

 private Object invokeShort(double x,double y,double scale,boolean active)
 {
	return shortTarget.invokeObject(new Object[]{Double.valueOf(x), Double.valueOf(y), Double.valueOf(scale),Boolean.valueOf(active)});
 }

	/**
	 * Each slot starts as a String and is replaced by the Class, Method or Field it resolves to,
	 * while cellNames holds the decoded signature text once decodeCell has run.
	 */
	private static final Object[] cellValues=new Object[5];
	private static final String[] cellNames=new String[5];
	static
	{
		initCells();
	}
	/**
	 * Slot 1 is filled in advance with int.class and a name, so decodeCell returns at once for it
	 * and resolveClass hands back int.class without Class.forName; the other slots hold strings
	 * that are decoded on first use.
	 */
	private static void initCells(){
		cellValues[0]="";
		cellValues[1]=int.class;cellNames[1]="java/lang/Integer";
		cellValues[2]="";
		cellValues[3]="";
		cellValues[4]="";
	}
	private static Object invokeBootstrapped(java.lang.invoke.MethodHandles.Lookup l, java.lang.invoke.MutableCallSite c, String name, java.lang.invoke.MethodType type, Object[] args){
		try{
		// Callers pass the packed member id as the last argument; resolveHandle gives the handle a
		// matching ignored long parameter.
		long id = ((Long)args[args.length-1]).longValue();
		MethodHandle mh = resolveHandle(l,c, name, type, id);
		// Relinking the site means later calls go straight to the resolved member, cast to the
		// site's type, and skip this method.
		c.setTarget(MethodHandles.explicitCastArguments(mh,type));
		// This first call still has to be served, so the boxed arguments are spread back over the
		// handle's parameters, and the trailing id lands on the dropped long.
		return mh.asSpreader(Object[].class,args.length).invoke(args);
		}catch(Throwable e) { throw rethrowUnchecked(e); }
	}

	// signature parts are separated by char 8: declaring class, method name, parameter types, return type
	private static Method resolveMethod(long id){
		// Each type part, including the return type, must end with char 8, because the parsing
		// loop below looks for a separator after every part.
		int cellIdx = decodeCell(id);
		Object o = cellValues[cellIdx];
		if(o instanceof String){
		String sig = cellNames[cellIdx];
		int sigOffset = 0;
		int sigOffset2 = sig.indexOf(8);
		Class<?> sigClass = resolveClass(Long.parseLong(sig.substring(sigOffset , sigOffset2 ),36));
		sigOffset = sigOffset2+1;
		sigOffset2 = sig.indexOf(8,sigOffset);
		String sigMethodName = sig.substring(sigOffset , sigOffset2 );
		// Counts the type parts after the name: for parameter types p1 and p2 and return type r,
		// each followed by char 8, the loop finds three separators, giving 3 and so two
		// parameters.
		int sigParamCount = -1;
		int sigOffset3 = sigOffset2;
		do { sigParamCount++; sigOffset3++;
		}while((sigOffset3=sig.indexOf(8,sigOffset3))>-1);
		Class<?>[]sigParams = new Class[sigParamCount-1];
		Class<?>sigRetType =null;
		int sigRetOffset = sigOffset2 + 1;
		// Every part is parsed into sigRetType, and only the first sigParamCount-1 go into
		// sigParams, so the last part stays as the return type.
		for(int i=0;i<sigParamCount;i++){
			int sigRetEnd = sig.indexOf(8,sigRetOffset );
			sigRetType = resolveClass(Long.parseLong(sig.substring(sigRetOffset,sigRetEnd),36));
			if(i<sigParamCount-1){ sigParams[i]=sigRetType; }
			sigRetOffset = sigRetEnd+1;
		}
		// The first pass checks only declared methods on the superclass chain up to
		// java.lang.Object; a null superclass is replaced by the class for a fixed id so the walk
		// can go on.
		Class<?> declaringClass = sigClass;
		do{
			Method found = findDeclaredMethod(declaringClass,sigMethodName,sigRetType,sigParamCount-1,sigParams);
			// Storing the Method in the slot makes the next call skip the parse and return it at
			// the end of the method.
			if(null!=found){ cellValues[cellIdx]=found; return found; }
			if(declaringClass.getName().equals( "java.lang.Object")){ break; }
			declaringClass = declaringClass.getSuperclass();
			if(declaringClass==null){ declaringClass = resolveClass(245860245723455L); }
		} while(true);
		// The second pass walks the same chain again, this time searching each class's interfaces
		// and, recursively, their superinterfaces.
		declaringClass = sigClass;
		do{
			Class<?>[] intrfaces = declaringClass.getInterfaces();
			if(null!=intrfaces){ for(int intrfcs=0;intrfcs<intrfaces.length;intrfcs++){
				Method found = findMethodInHierarchy(intrfaces[intrfcs],sigMethodName,sigRetType,sigParamCount-1,sigParams);
				if(null!=found){ cellValues[cellIdx]=found; return found; }
			} }
			if(declaringClass.getName().equals( "java.lang.Object")){ break; }
			declaringClass = declaringClass.getSuperclass();
			if(declaringClass==null){ declaringClass = resolveClass(245860245723455L); }
		} while(true);
		// Reached only when neither pass finds a match; the message lists the class, return type,
		// name and parameter types.
		StringBuffer tmp = new StringBuffer();
		tmp.append("NoSuchMethodException in ")
			.append(sigClass.getName()).append(' ')
			.append(sigRetType.getName()).append(' ')
			.append(sigMethodName).append('(');
		for(int j=0;j<sigParamCount-1;j++){ tmp.append(sigParams[j].getName()); if(j+1<sigParamCount-1){ tmp.append(", "); } }
		tmp.append(')');
		throw new RuntimeException(tmp.toString());
		}
		return (Method)o;
	}
	/**
	 * Matching is exact: the name, the return type and each parameter type must be identical Class
	 * objects, so neither subtypes nor boxed forms match.
	 */
	private static  Method findDeclaredMethod(Class<?> sigClass,String sigMethodName,Class<?> sigRetType,int sigParamCount,Class<?>[]sigParams){
outer:		for(Method mm: sigClass.getDeclaredMethods()){
				if(mm.getName().equals(sigMethodName)&&mm.getReturnType()==sigRetType){
					Class<?>[] mmParams = mm.getParameterTypes();
					if(mmParams.length!=sigParamCount){ continue; }
					for(int k=0;k<sigParamCount;k++){
						if(mmParams[k]!=sigParams[k]){ continue outer; }
					}
					return mm;
				}
				
			}
 return null;
	}
	/**
	 * Depth-first: declared methods of this type first, then each superinterface in the order
	 * getInterfaces returns them.
	 */
	private static  Method findMethodInHierarchy(Class<?> sigClass,String sigMethodName,Class<?> sigRetType,int sigParamCount,Class<?>[]sigParams){


				Method mm = findDeclaredMethod(sigClass,sigMethodName,sigRetType,sigParamCount,sigParams);
				if(null!=mm){
					return mm;
				}
				Class<?>[] intrfaces = sigClass.getInterfaces();
				if(null!=intrfaces){ for(int intrfcs=0;intrfcs<intrfaces.length;intrfcs++){
					mm = findMethodInHierarchy(intrfaces[intrfcs],sigMethodName,sigRetType,sigParamCount,sigParams);
					if(null!=mm){ return mm; }
				} }
 return null;
	}

	// signature parts are separated by char 8: declaring class, field name, field type
	private static Field resolveField(long id){
		// Unlike a method signature, the field type part runs to the end of the string with no
		// trailing separator.
		int cellIdx = decodeCell(id);
		Object o = cellValues[cellIdx];
		if( o instanceof String){
		String sig = cellNames[cellIdx];
		int sigOffset = 0;
		int sigOffset2 = sig.indexOf(8);
		Class<?> sigClass = resolveClass(Long.parseLong(sig.substring(sigOffset , sigOffset2 ),36));
		sigOffset = sigOffset2+1;
		sigOffset2 = sig.indexOf(8,sigOffset);
		String fieldName = sig.substring(sigOffset , sigOffset2 );
		sigOffset2++;
		Class<?>fieldType = resolveClass(Long.parseLong(sig.substring(sigOffset2),36));
		Class<?>declaringClass = sigClass;
		// At each class level, declared fields are checked before fields inherited through
		// interfaces, and only then does the walk move to the superclass.
		do{
			Field f = findDeclaredField(declaringClass,fieldName,fieldType);
			if(f!=null){ cellValues[cellIdx]=f; return f; }
			Class<?>[] intrfaces = declaringClass.getInterfaces();
			if(null!=intrfaces){ for(int intrfcs=0;intrfcs<intrfaces.length;intrfcs++){
				f = findFieldInHierarchy(intrfaces[intrfcs],fieldName,fieldType);
				if(null!=f){
					cellValues[cellIdx]=f; return f; }
				} }
			if(declaringClass.getName().equals("java.lang.Object")){ break; }
			declaringClass = declaringClass.getSuperclass();
			if(declaringClass==null){
				declaringClass = resolveClass(245860245723455L); 
			}
		} while(true);
		StringBuffer tmp = new StringBuffer();
		tmp.append("NoSuchFieldException in ")
			.append(sigClass.getName()).append(' ')
			.append(fieldType.getName()).append(' ')
			.append(fieldName);
		throw new RuntimeException(tmp.toString());
		}
		return (Field)o;
	}
	private static  Field findDeclaredField(Class<?> sigClass,String fieldName,Class<?>fieldType){
		for(Field f: sigClass.getDeclaredFields()){ if(f.getName().equals(fieldName)&&f.getType()==fieldType){
 return f; } }
 return null;
	}
	private static Field findFieldInHierarchy(Class<?> sigClass,String fieldName,Class<?>fieldType){
		Field f = findDeclaredField(sigClass,fieldName,fieldType);
		if(f!=null){
 return f;
		}
		Class<?>[] intrfaces = sigClass.getInterfaces();
		if(null!=intrfaces){ for(int intrfcs=0;intrfcs<intrfaces.length;intrfcs++){
			f = findFieldInHierarchy(intrfaces[intrfcs],fieldName,fieldType);
			if(null!=f){
 return f; }
			} }
 return null;
	}
	// the first char of the name selects the kind of handle (field getter/setter, virtual, static or special)
	private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup l, java.lang.invoke.MutableCallSite c, String name, java.lang.invoke.MethodType type, long idx){

		char prefix = name.charAt(0);
		Method	m = null;
				Field f = null;
		try{
			Class<?>clazz;
			String methodName;
			MethodType mt;
			MethodHandle mh = null;
			if(prefix=='C'||prefix=='\u00f5'||prefix=='\u00c0'||prefix=='\u00e7'){
				f = resolveField(idx);
				clazz = f.getDeclaringClass();
				methodName = f.getName();
				Class<?>ty = f.getType();
				if(prefix=='C'){ mh = l.findGetter(clazz,methodName,ty); }
				else if(prefix=='\u00f5'){ mh = l.findSetter(clazz,methodName,ty); }
				else if(prefix=='\u00c0'){ mh = l.findStaticGetter(clazz,methodName,ty); }
				else { mh = l.findStaticSetter(clazz,methodName,ty); }
			}
			else {
				m = resolveMethod(idx);
				clazz = m.getDeclaringClass();
				methodName = m.getName();
				mt = MethodType.methodType(m.getReturnType(),m.getParameterTypes());
				if(prefix=='\u00ce'){ mh = l.findVirtual(clazz,methodName,mt); }
				else if(prefix=='\u00e6'){ mh = l.findStatic(clazz,methodName,mt); }
				else { mh = l.findSpecial(clazz,methodName,mt,l.lookupClass()); }
			}
			// Inserts an ignored long at the position of the site type's last parameter, so the id
			// that every call passes last is absorbed.
			mh=MethodHandles.dropArguments(mh,type.parameterCount()-1,long.class);
 return mh;
		}catch(Exception e){ StringBuilder sb=new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
			.append(f != null ? f.toString():m!=null?m.toString():" null ").append(" : ")
				.append(e.toString());
			throw new RuntimeException(sb.toString()); }
	}
	private static java.lang.invoke.CallSite createCallSite(java.lang.invoke.MethodHandles.Lookup l, String name, java.lang.invoke.MethodType type){
		java.lang.invoke.MutableCallSite cs = new java.lang.invoke.MutableCallSite(type);
		try{
			// The first target binds lookup, site, name and type in front of bootstrapHandle1 and
			// collects the call's arguments into an Object[], so the first call through the site
			// enters the relinking path with the id included.
			cs.setTarget(MethodHandles.explicitCastArguments(java.lang.invoke.MethodHandles.insertArguments(bootstrapHandle1()
					.asCollector(Object[].class, type.parameterCount()), 0,l,cs,name,type),type));
			return cs;
		}catch(Exception e){
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e); }
	}

	// decodes the cell's string in place with a key derived from the id
	private static int decodeCell(long id){

// The top 18 bits of the id give the slot; a slot whose name is already set has been decoded
// before and is left alone.
int	cellIdx = (int)(id>>>46);
	if(cellNames[cellIdx]!=null){ return cellIdx; }
		Object obj = cellValues[ cellIdx ];
		if(!(obj instanceof String)){ return cellIdx; }
		String str = (String)obj;
	int dechyper;

	// Bits 42 to 47 choose the offset that is taken off every key part.
	switch((int)((id>>>42) & 0x3fL)){
	case 0: dechyper=57;break;
	case 1: dechyper=46;break;
	case 2: dechyper=41;break;
	case 3: dechyper=49;break;
	case 4: dechyper=1;break;
	case 5: dechyper=53;break;
	case 6: dechyper=20;break;
	case 7: dechyper=25;break;
	case 8: dechyper=30;break;
	case 9: dechyper=39;break;
	case 10: dechyper=28;break;
	case 11: dechyper=34;break;
	case 12: dechyper=60;break;
	case 13: dechyper=10;break;
	case 14: dechyper=26;break;
	case 15: dechyper=27;break;
	case 16: dechyper=48;break;
	case 17: dechyper=13;break;
	case 18: dechyper=56;break;
	case 19: dechyper=38;break;
	case 20: dechyper=0;break;
	case 21: dechyper=6;break;
	case 22: dechyper=9;break;
	case 23: dechyper=33;break;
	case 24: dechyper=23;break;
	case 25: dechyper=45;break;
	case 26: dechyper=61;break;
	case 27: dechyper=18;break;
	case 28: dechyper=47;break;
	case 29: dechyper=24;break;
	case 30: dechyper=21;break;
	case 31: dechyper=42;break;
	case 32: dechyper=59;break;
	case 33: dechyper=4;break;
	case 34: dechyper=63;break;
	case 35: dechyper=58;break;
	case 36: dechyper=51;break;
	case 37: dechyper=43;break;
	case 38: dechyper=17;break;
	case 39: dechyper=19;break;
	case 40: dechyper=29;break;
	case 41: dechyper=40;break;
	case 42: dechyper=14;break;
	case 43: dechyper=54;break;
	case 44: dechyper=52;break;
	case 45: dechyper=35;break;
	case 46: dechyper=16;break;
	case 47: dechyper=15;break;
	case 48: dechyper=7;break;
	case 49: dechyper=50;break;
	case 50: dechyper=36;break;
	case 51: dechyper=3;break;
	case 52: dechyper=37;break;
	case 53: dechyper=11;break;
	case 54: dechyper=32;break;
	case 55: dechyper=22;break;
	case 56: dechyper=62;break;
	case 57: dechyper=12;break;
	case 58: dechyper=55;break;
	case 59: dechyper=5;break;
	case 60: dechyper=44;break;
	case 61: dechyper=31;break;
	case 62: dechyper=8;break;
	default: dechyper=2;break;
	}
	int dekey[] = new int[6];
	for(int dk=0;dk<6;dk++){
	// Each of the six 7-bit groups in the low 42 bits, minus the offset, wraps into 0..127: a
	// group of 5 with offset 9 gives -4, then 124.
	int keybyte = (int)((id>>>(7*(5-dk)))&((1<<7)-1)) - dechyper;
	if(keybyte<0){ keybyte+=1<<7; }
	dekey[dk]=keybyte;
	}
	char[] hm=str.toCharArray();
	for(int init=0;init<hm.length;init++){
		int key = dekey[init%dekey.length];
		// A zero key part stops decoding, so that char and every char after it stay as stored.
		if(key==0){ break; }
		hm[init]^=key;
	}
	// The decoded text goes into cellNames, and the string in cellValues stays until a resolve
	// method replaces it.
	cellNames[cellIdx]=new String(hm);
 return cellIdx;
	}
	private static Class<?> resolveClass(long id){int cellIdx;
	Class<?>cls;
		cellIdx=decodeCell(id);
		Object obj = cellValues[ cellIdx ];
		try{
		if(obj instanceof String){
			// The decoded text is passed to Class.forName, and the Class replaces the string in
			// the slot; a failure is rethrown as a RuntimeException holding only the message.
			cls = Class.forName(cellNames [cellIdx]);
			cellValues[ cellIdx ]=cls;
			return cls;
		}
		}catch(Exception e){ throw new RuntimeException(e.toString()); }
		cls = (Class<?>)obj;
	 return cls; 
	}
	private static final class LinkageCell {
	/**
	 * Four slots: 0 and 2 hold call sites for the two string links, and 1 and 3 hold bootstrap
	 * method handles.
	 */
	static final AtomicReferenceArray<LinkageCell> cells =
			new AtomicReferenceArray<>(4);
	final Object value;
	final LinkageError error;
		LinkageCell(Object value, LinkageError error){
	this.value=value;this.error=error;
		}
	static LinkageCell keep(int cellIndex, Object value, LinkageError error){
	// compareAndSet keeps only the first stored cell, so threads racing on a slot all get back the
	// same result or error.
	cells.compareAndSet(cellIndex, null, new LinkageCell(value, error));
	return cells.get(cellIndex);
	}
	Object get(){
	// A stored error is thrown again on every call, so a failed link keeps failing the same way.
	if(error!=null){ throw error; }
	return value;
	}

	static Object site(MethodHandle mh, Object... args) {
	try{
	Object o = mh.invokeWithArguments(args);
	if(!(o instanceof CallSite)){ throw new ClassCastException(); }
	// args[2] is the requested MethodType, so a call site of any other target type is rejected.
	if(!((CallSite)o).getTarget().type().equals(args[2])){ throw new WrongMethodTypeException(); }
	return o;
	}catch(Error e){ throw e; }catch (Throwable t) { throw new BootstrapMethodError(t); }
	}

	static Object constant(MethodHandle mh, Object... args) {
	try{
	if(mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
	// Passing the result through an identity handle of the class in args[2] converts it to that
	// type, and a failure becomes a BootstrapMethodError.
	return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
	}catch(Error e){ throw e; }catch (Throwable t) { throw new BootstrapMethodError(t); }
	}

	static LinkageError failure(ReflectiveOperationException e){
	// The if checks below are tested in order, so the last one that matches sets the error kind;
	// the cause is the original's cause, or the exception itself when there is none.
	if(e.getCause()instanceof LinkageError){ return(LinkageError)e.getCause(); }
	else{ LinkageError err = new IncompatibleClassChangeError(e.getMessage());
	if(e instanceof IllegalAccessException){ err = new IllegalAccessError(e.getMessage()); }
	if(e instanceof NoSuchMethodException){ err = new NoSuchMethodError(e.getMessage()); }
	if(e instanceof NoSuchFieldException){ err = new NoSuchFieldError(e.getMessage()); }
	err.initCause(e.getCause()==null?e:e.getCause()); return err; }
	}
	/**
	 * Throws any Throwable unchanged, without a wrapper; the return type lets a caller write throw
	 * pass(e).
	 */
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T{ throw (T)t; }
}//class LinkageCell
	private static String linkedString0(int sig,long callsiteId){
		LinkageCell cell = LinkageCell.cells.get(0);
		if(cell==null){try{
		cell=LinkageCell.keep(0, LinkageCell.site(bootstrapHandle0(),MethodHandles.lookup(), "", intLongStringType()),null);
		}catch(LinkageError e){
			cell=LinkageCell.keep(0, null, e); }}
		try{
// invokeExact requires the call to match (int,long)String exactly, which the casts and the int and
// long arguments provide.
return((String)((CallSite)cell.get()).getTarget()
.invokeExact(sig,callsiteId));}catch(Throwable e){throw LinkageCell.pass(e);}
	}
	private static MethodHandle bootstrapHandle0(){LinkageCell cell =LinkageCell.cells.get(1);
		// The static method looked up in this class must have type (Lookup, String,
		// MethodType)CallSite; a reflective failure is stored as the matching LinkageError.
		if(cell ==null){try{ cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IndyBridge2.class, "", callSiteLookupType()),null);}catch(ReflectiveOperationException e){
			cell = LinkageCell.keep(1, null,LinkageCell.failure(e));}catch(LinkageError e){
			cell = LinkageCell.keep(1, null,e);}
		}
		return(MethodHandle)cell.get();
	}
	private static MethodType callSiteLookupType(){
	return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class});
	}
	private static MethodType intLongStringType(){
	return MethodType.methodType(String.class, new Class<?>[]{int.class,long.class});
	}
	private static String linkedString1(int sig,long callsiteId){
		LinkageCell cell = LinkageCell.cells.get(2);
		if(cell==null){try{
		// Uses the same bootstrap handle as linkedString0 but keeps its own call site in slot 2.
		cell=LinkageCell.keep(2, LinkageCell.site(bootstrapHandle0(),MethodHandles.lookup(), "", intLongStringType()),null);
		}catch(LinkageError e){
			cell=LinkageCell.keep(2, null, e); }}
		try{
return((String)((CallSite)cell.get()).getTarget()
.invokeExact(sig,callsiteId));}catch(Throwable e){throw LinkageCell.pass(e);}
	}
	private static MethodHandle bootstrapHandle1(){LinkageCell cell =LinkageCell.cells.get(3);
		// The type requested here has the same parameter list as invokeBootstrapped and returns
		// Object.
		if(cell ==null){try{ cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(IndyBridge2.class, "", bootstrapInvokeType()),null);}catch(ReflectiveOperationException e){
			cell = LinkageCell.keep(3, null,LinkageCell.failure(e));}catch(LinkageError e){
			cell = LinkageCell.keep(3, null,e);}
		}
		return(MethodHandle)cell.get();
	}
	private static MethodType bootstrapInvokeType(){
		return MethodType.methodType(Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,java.lang.invoke.MutableCallSite.class,java.lang.String.class,java.lang.invoke.MethodType.class, Object[].class});
	}
	/**
	 * Lets invokeBootstrapped pass on whatever the relinked call throws, checked exceptions
	 * included, without wrapping it.
	 */
	private static<T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T{
	throw(T)e;
	}
}//class IndyBridge2
