package app.linkage;

/**
 * Base of the accessors over the game's classes. An accessor is made for one game class, named by
 * a class key or by its class name, and makes the field refs and call refs on that class that its
 * methods go through. Types are given as classes or as class keys.
 */
public abstract class BaseAccessor {
    private final Class targetClass;

    protected BaseAccessor(Class targetClass) {
        this.targetClass = targetClass;
    }

    protected BaseAccessor(Binding key) {
        this(key.getType());
    }

    protected BaseAccessor(String className) {
        this(classNamed(className));
    }

    public Class getTargetClass() {
        return targetClass;
    }

    /** A ref to the field of that name and type; declared: a field of the target class itself. */
    protected Accessor newFieldRef(String name, boolean declared, Object type) {
        return new Accessor(targetClass, name, declared, true, typeOf(type).descriptorString());
    }

    /**
     * A ref to the method of that name and signature. An instance method is called on a target
     * object and may be inherited; a static method is the target class's own and is called with no
     * target.
     */
    protected ReflectiveCallSite newCallRefOf(String name, boolean instance, Object returnType, Object... parameterTypes) {
        Class[] parameters = new Class[parameterTypes.length];
        for (int i = 0; i < parameters.length; i++)
            parameters[i] = typeOf(parameterTypes[i]);
        return new ReflectiveCallSite(targetClass, name, !instance, !instance, typeOf(returnType), parameters);
    }

    /** A ref to the method of that name, its signature given as a descriptor. */
    protected ReflectiveCallSite newCallRefByName(String name, boolean instance, String descriptor) {
        return new ReflectiveCallSite(targetClass, name, !instance, !instance, descriptor);
    }

    private static Class typeOf(Object type) {
        return type instanceof Binding ? ((Binding) type).getType() : (Class) type;
    }

    private static Class classNamed(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new ReflectiveException(e);
        }
    }
}
