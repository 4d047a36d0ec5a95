package app.linkage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A field ref: one field of a class, found by name and type descriptor, read and written
 * reflectively. A static field is direct: it is read and written on its class, and the object
 * passed along is not used.
 */
public class Accessor {
    private final String memberName;
    private final String descriptor;
    private final Field field;

    /**
     * @param declared only the owner's own fields are searched, otherwise its superclasses' too
     * @param required a missing field is an error; otherwise the ref stays unresolved and reads null
     */
    public Accessor(Class owner, String name, boolean declared, boolean required, String desc) {
        this.memberName = name;
        this.descriptor = desc;
        Field found = null;
        for (Class type = owner; type != null && found == null; type = declared ? null : type.getSuperclass()) {
            for (Field candidate : type.getDeclaredFields()) {
                if (candidate.getName().equals(name) && candidate.getType().descriptorString().equals(desc))
                    found = candidate;
            }
        }
        if (found != null)
            found.setAccessible(true);
        else if (required)
            throw new ReflectiveException("no field " + owner.getName() + "." + name + " " + desc);
        this.field = found;
    }

    public Object get(Object target) {
        if (field == null)
            return null;
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new ReflectiveException(e);
        }
    }

    private void set(Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new ReflectiveException(e);
        }
    }

    public int getInt(Object target) {
        return (Integer) get(target);
    }

    public void setInt(Object target, int value) {
        set(target, value);
    }

    public float getFloat(Object target) {
        return (Float) get(target);
    }

    public void setFloat(Object target, float value) {
        set(target, value);
    }

    public boolean getBoolean(Object target) {
        return (Boolean) get(target);
    }

    public void setBoolean(Object target, boolean value) {
        set(target, value);
    }

    /** Whether the field is static. */
    public boolean isDirect() {
        return Modifier.isStatic(field.getModifiers());
    }

    public String getMemberName() {
        return memberName;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
