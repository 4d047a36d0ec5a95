package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static java.lang.invoke.MethodHandles.dropArguments;
import static java.lang.invoke.MethodHandles.explicitCastArguments;
import static java.lang.invoke.MethodHandles.insertArguments;

public class TargetSeeker extends PlainBinding {
    private PermissionGate target;
    private int state = 0;
    private Timer timer = new Timer();
    private float yaw;
    private int startX, startY, startZ;
    public TargetSeeker() {
        super(Strings.get(2517));
    }

    private PermissionGate checkTarget(World world, int x, int y, int z) {
        PermissionGate gate = world.getGateAt(x, y, z);
        return !gate.isEmpty() && !gate.getKind().isInstanceOf(Environment.getInstance().getState().getKind().getClass()) ? gate : null;
    }

    @Override
    public void selectTarget() {
        try {
            List<Integer> hotbarSlots = this.findHotbarSlots();
            if (hotbarSlots.isEmpty()) {
                this.disable();
                return;
            }

            Player.getPlayerEntity().getInventory().selectSlot(hotbarSlots.get(0));
            PermissionGate found = this.findNearby();
            if (found == null) {
                this.disable();
                return;
            }

            this.target = found;
            this.state = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void tick(UpdateEvent event) {
        if (this.state == 1) {
            float yawOffset = ThreadLocalRandom.current().nextFloat() * 1.5F;
            if (ThreadLocalRandom.current().nextFloat() > 0.5F) {
                yawOffset = -yawOffset;
            }

            float pitchOffset = ThreadLocalRandom.current().nextFloat() * 1.5F;
            CameraRotation.setRotation(this.yaw + yawOffset, 80.0F + pitchOffset);
            this.state = 2;
            this.timer.reset();
        } else if (this.state == 2) {
            PlayerState settings = Player.getState();
            KeyBinds.setPressed(settings.getUseKey(), true);
            KeyBinds.press(settings.getUseKey());
            if (this.timer.hasElapsed(50L)) {
                KeyBinds.setPressed(settings.getUseKey(), false);
                this.disable();
            }
        }

    }

    @Override
    public void reset() {
        this.target = null;
        this.startX = this.startY = this.startZ = -1;
        this.state = 0;
        this.yaw = 0.0F;
    }

    private PermissionGate findNearby() {
        Entity player = Player.getPlayerEntity();
        World world = player.getWorld();
        int x = (int)player.getX();
        int y = (int)player.getY();
        int z = (int)player.getZ();
        if (!Config.preciseCoords) {
            --y;
            --z;
        }

        this.startY = y;
        this.startX = x + 1;
        this.startZ = z;

        PermissionGate gate = this.checkTarget(world, this.startX, this.startY, this.startZ);
        if (gate != null) {
            this.yaw = -90.0F;
            return gate;
        }

        this.startX = x - 1;
        this.startZ = z;
        gate = this.checkTarget(world, this.startX, this.startY, this.startZ);
        if (gate != null) {
            this.yaw = 90.0F;
            return gate;
        }

        this.startX = x;
        this.startZ = z + 1;
        gate = this.checkTarget(world, this.startX, this.startY, this.startZ);
        if (gate != null) {
            this.yaw = 0.0F;
            return gate;
        }

        this.startX = x;
        this.startZ = z - 1;
        gate = this.checkTarget(world, this.startX, this.startY, this.startZ);
        if (gate != null) {
            this.yaw = 180.0F;
            return gate;
        }

        return null;
    }

    private List<Integer> findHotbarSlots() {
        ArrayList found = new ArrayList();
        Entity player = Player.getPlayerEntity();

        for(int slot = 0; slot <= 8; ++slot) {
            ReflectiveWrapper stack = player.getInventory().getStack(slot);
            if (!stack.isNull() && !stack.getItem().isEmpty() && stack.getItem().hasBinding(Binding.TARGET_ITEM)) {
                String name = stack.getItem().getHandle().toString();
                if (!name.contains(decodeTextA(2518, 323741015918536L)) && !name.contains(decodeTextB(2519, 323741015918536L))) {
                    found.add(slot);
                }
            }
        }

        return found;
    }

    private static final Object[] slots = new Object[5];
    private static final String[] names = new String[5];
    static
    {
        initTables();
    }

    private static void initTables()
    {
        slots[0]= "";
        slots[1]=int.class;
        names[1]="java/lang/Integer";
        slots[2]= "";
        slots[3]= "";
        slots[4]= "";
    }

    private static CallSite bootstrap(Lookup lookup, String name, MethodType type)
    {
        MutableCallSite callsite = new MutableCallSite(type);
        try
        {
            MethodHandle boot = insertArguments(invokeResolvedHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callsite, name, type);
            callsite.setTarget(explicitCastArguments(boot, type));
            return callsite;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(""+" : "+name+" : "+type.toString(), ex);
        }
    }

    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite cs, String name, MethodType type, long data)
    {
        char kind = name.charAt(0);
        MethodHandle handle = null;
        Method fmethod = null;
        Field ffield = null;
        try
        {
            if( kind == 'ó' || kind == 'é' || kind == '£' || kind == 'Ü' )
            {
                ffield = resolveField(data);
                Class fowner = ffield.getDeclaringClass();
                String fname = ffield.getName();
                Class ftype = ffield.getType();

                if( kind == 'ó' ) handle = lookup.findGetter(fowner, fname, ftype);
                else if( kind == 'é' ) handle = lookup.findSetter(fowner, fname, ftype);
                else if( kind == '£' ) handle = lookup.findStaticGetter(fowner, fname, ftype);
                else handle = lookup.findStaticSetter(fowner, fname, ftype);

            }
            else
            {
                fmethod = resolveMethod(data);
                Class fowner = fmethod.getDeclaringClass();
                String fname = fmethod.getName();
                MethodType ftype = MethodType.methodType(fmethod.getReturnType(), fmethod.getParameterTypes());

                if( kind == 'h' ) handle = lookup.findVirtual(fowner, fname, ftype);
                else if( kind == 'æ' ) handle = lookup.findStatic(fowner, fname, ftype);
                else handle = lookup.findSpecial(fowner, fname, ftype, lookup.lookupClass());
            }
            handle = dropArguments(handle, type.parameterCount()-1, long.class);
            return handle;
        }
        catch (Exception e)
        {
            String txt = e.getClass().getName()+" : "+(ffield != null ? ffield.toString() : (fmethod != null ? fmethod.toString() : " null ") )+" : "+e.toString();
            throw new RuntimeException(txt);
        }
    }

    private static Object invokeResolved(Lookup lookup, MutableCallSite cs, String name, MethodType type, Object[] args)
    {
        try
        {
            long data = ((Long)args[args.length-1]).longValue();
            MethodHandle handle = resolveHandle(lookup, cs, name, type, data);
            cs.setTarget(explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    // XOR-decodes the name stored in slot (data >>> 46) once and caches it in names
    private static int decryptName(long data)
    {
        int index = (int)(data >>> 46);
        if( names[index] != null ) return index;
        Object obj = slots[index];
        if( !(obj instanceof String) ) return index;
        int cksum = (int)((data >>> 42) & 63L);

        int magic = 0;
        switch( cksum )
        {
            case 0: magic = 23; break;
            case 1: magic = 31; break;
            case 2: magic = 17; break;
            case 3: magic = 10; break;
            case 4: magic = 9; break;
            case 5: magic = 59; break;
            case 6: magic = 24; break;
            case 7: magic = 43; break;
            case 8: magic = 47; break;
            case 9: magic = 29; break;
            case 10: magic = 61; break;
            case 11: magic = 0; break;
            case 12: magic = 35; break;
            case 13: magic = 55; break;
            case 14: magic = 50; break;
            case 15: magic = 21; break;
            case 16: magic = 45; break;
            case 17: magic = 8; break;
            case 18: magic = 57; break;
            case 19: magic = 44; break;
            case 20: magic = 41; break;
            case 21: magic = 14; break;
            case 22: magic = 62; break;
            case 23: magic = 33; break;
            case 24: magic = 27; break;
            case 25: magic = 11; break;
            case 26: magic = 25; break;
            case 27: magic = 60; break;
            case 28: magic = 12; break;
            case 29: magic = 3; break;
            case 30: magic = 49; break;
            case 31: magic = 13; break;
            case 32: magic = 4; break;
            case 33: magic = 18; break;
            case 34: magic = 52; break;
            case 35: magic = 34; break;
            case 36: magic = 54; break;
            case 37: magic = 56; break;
            case 38: magic = 37; break;
            case 39: magic = 26; break;
            case 40: magic = 28; break;
            case 41: magic = 16; break;
            case 42: magic = 38; break;
            case 43: magic = 39; break;
            case 44: magic = 51; break;
            case 45: magic = 1; break;
            case 46: magic = 19; break;
            case 47: magic = 30; break;
            case 48: magic = 46; break;
            case 49: magic = 58; break;
            case 50: magic = 48; break;
            case 51: magic = 53; break;
            case 52: magic = 20; break;
            case 53: magic = 7; break;
            case 54: magic = 22; break;
            case 55: magic = 5; break;
            case 56: magic = 32; break;
            case 57: magic = 36; break;
            case 58: magic = 2; break;
            case 59: magic = 42; break;
            case 60: magic = 63; break;
            case 61: magic = 15; break;
            case 62: magic = 6; break;
            default: magic = 40;
        }

        int[] keys = new int[6];
        for(int ii=0; ii<keys.length; ii++)
        {
            int val = (int)((data >>> (7*(keys.length-1-ii)) ) & 127L) - magic;
            if( val<0 ) val += 128;
            keys[ii] = val;
        }

        char[] buff = ((String)obj).toCharArray();
        for(int ii=0; ii<buff.length; ii++)
        {
            int val = keys[ii%keys.length];
            if( val == 0 ) break;
            buff[ii] ^= val;
        }

        names[index] = new String(buff);
        return index;
    }

    private static Class resolveClass(long data)
    {
        Class c = null;
        Object obj;
        int index = decryptName(data);
        obj = slots[index];
        try
        {
            if( obj instanceof String )
            {
                c = Class.forName(names[index]);
                slots[index] = c;
                return c;
            }
        }
        catch(Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        c = (Class)obj;
        return c;
    }

    private static Method findMethod(Class fowner, String fname, Class ftype, int count, Class[] params)
    {
        Method[] list = fowner.getDeclaredMethods();
        for(int ii=0; ii<list.length; ii++)
        {
            Method m = list[ii];
            if( !m.getName().equals(fname) ) continue;
            if( m.getReturnType() != ftype ) continue;
            Class[] p = m.getParameterTypes();
            if( p.length != count ) continue;
            boolean ok = true;
            for(int jj=0; jj<count; jj++)
            {
                if( p[jj] != params[jj] )
                {
                    ok = false;
                    break;
                }
            }
            if( ok ) return m;
        }
        return null;
    }

    private static Method findInheritedMethod(Class owner, String fname, Class ftype, int count, Class[] params)
    {
        Method m = findMethod(owner, fname, ftype, count, params);
        if( m != null ) return m;
        Class[] interfaces = owner.getInterfaces();
        if( interfaces != null )
        {
            for(int ii=0; ii<interfaces.length; ii++)
            {
                m = findInheritedMethod(interfaces[ii], fname, ftype, count, params);
                if( m != null ) return m;
            }
        }
        return null;
    }

    private static Method resolveMethod(long data)
    {
        Method m = null;
        Class owner = null, returndesc = null;
        Object obj;
        int index = decryptName(data);
        obj = slots[index];
        if( obj instanceof String )
        {
            String txt = names[index];
            int start = 0, stop = txt.indexOf('\b');
            long cv = Long.parseLong(txt.substring(start, stop), 36);
            owner = resolveClass(cv);
            start = stop + 1;
            stop = txt.indexOf('\b', start);
            String fname = txt.substring(start, stop);
            start = stop + 1;
            int typesStart = start;
            int count = -1;
            do
            {
                count++;
                stop = txt.indexOf('\b', start);
                start = stop + 1;
            }
            while( stop > -1 );
            Class[] params = new Class[count - 1];
            int plen = params.length;
            start = typesStart;
            // parameter types followed by the return type
            for(int ii=0; ii<count; ii++)
            {
                stop = txt.indexOf('\b', start);
                cv = Long.parseLong(txt.substring(start, stop), 36);
                start = stop + 1;
                returndesc = resolveClass(cv);
                if( ii<plen ) params[ii] = returndesc;
            }
            Class scan = owner;
            while( true )
            {
                m = findMethod(scan, fname, returndesc, plen, params);
                if( m != null ) break;
                if( scan.getName().equals("java.lang.Object") ) break;
                scan = scan.getSuperclass();
                if( scan == null )
                {
                    scan = resolveClass(266798585468593L);
                }
            }
            if( m != null )
            {
                slots[index] = m;
            }
            else
            {
                scan = owner;
                while( true )
                {
                    // get possible inherited method from interface, ex.: HashMap->put => using Map
                    Class[] interfaces = scan.getInterfaces();
                    if( interfaces != null )
                    {
                        for(int ii=0; ii<interfaces.length; ii++)
                        {
                            m = findInheritedMethod(interfaces[ii], fname, returndesc, plen, params);
                            if( m != null )
                            {
                                slots[index] = m;
                                break;
                            }
                        }
                    }
                    if( m != null ) break;
                    if( scan.getName().equals("java.lang.Object") ) break;
                    scan = scan.getSuperclass();
                    if( scan == null ) scan = resolveClass(266798585468593L);
                }
            }
            if( m != null ) return m;
            StringBuffer buff = new StringBuffer();
            buff.append("NoSuchMethodException in ");
            buff.append(owner.getName()).append(' ').append(returndesc.getName()).append(' ').append(fname).append('(');
            for(int ii=0; ii<plen; ii++)
            {
                buff.append(params[ii].getName());
                if( ii+1<plen ) buff.append(", ");
            }
            buff.append(')');

            throw new RuntimeException(buff.toString());
        }
        m = (Method)obj;
        return m;
    }

    private static Field findField(Class fowner, String fname, Class ftype)
    {
        Field[] list = fowner.getDeclaredFields();
        for(int ii=0; ii<list.length; ii++)
        {
            Field f = list[ii];
            if( !f.getName().equals(fname) ) continue;
            if( f.getType() == ftype ) return f;
        }
        return null;
    }

    private static Field findInheritedField(Class fowner, String fname, Class ftype)
    {
        Field f = findField(fowner, fname, ftype);
        if( f != null ) return f;
        Class[] interfaces = fowner.getInterfaces();
        if( interfaces != null )
        {
            for(int ii=0; ii<interfaces.length; ii++)
            {
                Field ff = findInheritedField(interfaces[ii], fname, ftype);
                if( ff != null ) return ff;
            }
        }
        return null;
    }

    private static Field resolveField(long data)
    {
        Field f = null;
        Class fowner = null, ftype = null;
        Object obj;
        String fname;
        int index = decryptName(data);
        obj = slots[index];
        if( obj instanceof String )
        {
            String txt = names[index];
            int start = 0, stop = txt.indexOf('\b');
            long cv = Long.parseLong(txt.substring(start, stop), 36);
            fowner = resolveClass(cv);
            start = stop + 1;
            stop = txt.indexOf('\b', start);
            fname = txt.substring(start, stop);
            start = stop + 1;
            cv = Long.parseLong(txt.substring(start), 36);
            ftype = resolveClass(cv);

            Class scan = fowner;

            while( true )
            {
                f = findField(scan, fname, ftype);
                if( f != null ) break;

                // Check interface (static) fields before moving to the superclass
                Class[] interfaces = scan.getInterfaces();
                if( interfaces != null )
                {
                    for(int ii=0; ii<interfaces.length; ii++)
                    {
                        f = findInheritedField(interfaces[ii], fname, ftype);
                        if( f != null )
                        {
                            slots[index] = f;
                            break;
                        }
                    }
                }
                // Till the end: java.lang.Object
                if( f != null ) break;
                if( scan.getName().equals("java.lang.Object") ) break;
                // Move to superclass
                scan = scan.getSuperclass();
                if( scan == null ) scan = resolveClass(266798585468593L);
            }
            if( f != null )
            {
                slots[index] = f;
                return f;
            }
            StringBuffer buff = new StringBuffer();
            buff.append("NoSuchFieldException in ").append(fowner.getName()).append(' ').append(ftype.getName()).append(' ').append(fname);
            throw new RuntimeException(buff.toString());
        }
        f = (Field)obj;
        return f;
    }

    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get()
        {
            if( error != null ) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object result = bootstrap.invokeWithArguments(args);
                if( !(result instanceof CallSite) ) throw new ClassCastException();
                if( !((CallSite)result).getTarget().type().equals(args[2]) ) throw new WrongMethodTypeException();
                return result;
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                if( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class ) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException cause)
        {
            if( cause.getCause() instanceof LinkageError ) return (LinkageError)cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if( cause instanceof IllegalAccessException ) error = new IllegalAccessError(cause.getMessage());
            if( cause instanceof NoSuchMethodException ) error = new NoSuchMethodError(cause.getMessage());
            if( cause instanceof NoSuchFieldException ) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T)t;
        }
    }

    private static MethodHandle invokeResolvedHandle()
    {
        Linkage linkage = Linkage.cells.get(0);
        if( linkage == null )
        {
            try
            {
                linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(TargetSeeker.class, "", invokeResolvedType()), null);
            }
            catch(ReflectiveOperationException e)
            {
                linkage = Linkage.keep(0, null, Linkage.failure(e));
            }
            catch(LinkageError e)
            {
                linkage = Linkage.keep(0, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeResolvedType()
    {
        return MethodType.methodType(Object.class, new Class<?>[]{
                java.lang.invoke.MethodHandles.Lookup.class
                ,java.lang.invoke.MutableCallSite.class
                ,java.lang.String.class
                ,java.lang.invoke.MethodType.class
                ,java.lang.Object[].class
            });
    }

    private static String decodeTextA(int id, long key)
    {
        Linkage linkage = Linkage.cells.get(1);
        if( linkage == null )
        {
            try
            {
                linkage = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    decodeTextType()), null);
            }
            catch(LinkageError e)
            {
                linkage = Linkage.keep(1, null, e);
            }
        }
        try{ return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapHandle()
    {
        Linkage linkage = Linkage.cells.get(2);
        if( linkage == null )
        {
            try
            {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(TargetSeeker.class, "", bootstrapType()), null);
            }
            catch(ReflectiveOperationException e)
            {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            }
            catch(LinkageError e)
            {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
                java.lang.invoke.MethodHandles.Lookup.class
                ,java.lang.String.class
                ,java.lang.invoke.MethodType.class
            });
    }

    private static MethodType decodeTextType()
    {
        return MethodType.methodType(String.class, new Class<?>[]{int.class
                ,long.class
            });
    }

    private static String decodeTextB(int id, long key)
    {
        Linkage linkage = Linkage.cells.get(3);
        if( linkage == null )
        {
            try
            {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    decodeTextType()), null);
            }
            catch(LinkageError e)
            {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try{ return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

}
