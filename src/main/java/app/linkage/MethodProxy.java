/*
 * Wraps a target object, cast to ProxyTarget, and reaches its reflective methods by index and its
 * public fields by name through the target's ClassMetaobject. The constructor, setTarget and
 * readObject each derive descriptor and then methods from the target; only setTarget also
 * registers the proxy with the target. Serialization stores just the target and rebuilds the other
 * fields on read.
 */
package app.linkage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javassist.tools.reflect.CannotInvokeException;
import javassist.tools.reflect.ClassMetaobject;

public class MethodProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The args parameter is unused, and a target that is not a ProxyTarget fails with
     * ClassCastException.
     */
    public MethodProxy(Object target, Object[] args) {
        this.target = (ProxyTarget) target;
        descriptor = this.target.getDescriptor();
        methods = descriptor.getReflectiveMethods();
    }

    public final Class<?> returnTypeAt(int index) {
        return methods[index].getReturnType();
    }

    public final String methodNameAt(int index) {
        String name = methods[index].getName();
        int i = 3;
        char ch;
        do {
            // skip the digits after the three-character prefix and the character ending them
            ch = name.charAt(i++);
        } while (ch >= '0' && '9' >= ch);
        // For a method named abc12_run, i reads '1', '2' and '_' and stops at 6, so run is
        // returned.
        return name.substring(i);
    }

    public final ClassMetaobject getDescriptor() {
        return descriptor;

    }

    public Object invokeMethod(int index, Object[] args)
            throws Throwable {
        try {
            return methods[index].invoke(getTarget(), args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Rethrows the invoked method's own exception unwrapped rather than the reflection
            // wrapper.
            throw e.getTargetException();
        } catch (IllegalAccessException e) {
            throw new CannotInvokeException(e);
        }
    }

    public Object getFieldValue(String name) {
        Class<?> sclass = getDescriptor().getJavaClass();

        try {
            // getField sees only public fields, inherited ones included; failures become
            // RuntimeException carrying only the message text.
            Field fld = sclass.getField(name);
            return fld.get(getTarget());
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e.toString());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void setFieldValue(String name, Object val) {
        Class<?> sclass = getDescriptor().getJavaClass();

        try {
            Field fld = sclass.getField(name);
            fld.set(getTarget(), val);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e.toString());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final Class<?>[] parameterTypesAt(int index) {
        return methods[index].getParameterTypes();
    }

    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        target = (ProxyTarget) in.readObject();
        descriptor = target.getDescriptor();
        methods = descriptor.getReflectiveMethods();
    }

    private void writeObject(java.io.ObjectOutputStream out)
            throws IOException {
        out.writeObject(target);
    }

    /**
     * Leaves every field null, so setTarget must run before the other methods.
     */
    protected MethodProxy() {
    }

    public final void setTarget(Object target) {
        this.target = (ProxyTarget) target;
        descriptor = this.target.getDescriptor();
        methods = descriptor.getReflectiveMethods();
        this.target.register(this);
    }

    public final Object getTarget() {
        return target;
    };

    protected ProxyTarget target;
    protected ClassMetaobject descriptor;
    protected Method[] methods;
}
