package app.linkage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The handlers of one event class. A handler that fails is reported and the others still run. */
public class HandlerList {
    private final List<Object[]> entries = new CopyOnWriteArrayList<>();

    void add(Object listener, Method method) {
        method.setAccessible(true);
        entries.add(new Object[] { listener, method });
    }

    void remove(Object listener) {
        entries.removeIf(entry -> entry[0] == listener);
    }

    public void post(Event2 event) {
        for (Object[] entry : entries) {
            Method method = (Method) entry[1];
            try {
                method.invoke(entry[0], event);
            } catch (InvocationTargetException e) {
                System.err.println("handler " + entry[0].getClass().getSimpleName() + "." + method.getName() + " failed: " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
