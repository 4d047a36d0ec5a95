/*
 * Wraps a getDeclaredMethod lookup as a PrivilegedExceptionAction, so it can be run through
 * AccessController.doPrivileged. The class, name and parameter types are fixed at construction.
 * run returns the declared method or throws what the lookup throws.
 */
package app.linkage;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

class MethodLookup implements PrivilegedExceptionAction<Method> {

    final Class declaringClass;
    final String methodName;
    final Class[] parameterTypes;

    MethodLookup(Class cls, String methodName, Class[] paramTypes) {
        this.declaringClass = cls;
        this.methodName = methodName;
        this.parameterTypes = paramTypes;
    }

    @Override
    public Method run() throws Exception {
        return declaringClass.getDeclaredMethod(methodName, parameterTypes);
    }
}
