/*
 * Wraps a class so its declared methods can be fetched from inside a privileged action's run
 * method.
 */
package app.linkage;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;

class ClassMethodsAction implements PrivilegedAction<Method[]> {

	final Class type;

	ClassMethodsAction(Class c) {
		type = c;
	}

	@Override
	public Method[] run() {
		return type.getDeclaredMethods();
	}

}
