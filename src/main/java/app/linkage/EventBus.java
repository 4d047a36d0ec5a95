package app.linkage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes events to the listeners that are on: modules while they are enabled, bindings while they
 * are active. A listener's handlers are its public one-parameter methods that take an event, other
 * than the module hooks that the core calls itself.
 */
public class EventBus {
    private final Map<Class<?>, HandlerList> handlers = new ConcurrentHashMap<>();

    public HandlerList getHandlers(Class<?> eventType) {
        return handlers.computeIfAbsent(eventType, type -> new HandlerList());
    }

    public void register(Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (isHandler(method))
                getHandlers(method.getParameterTypes()[0]).add(listener, method);
        }
    }

    public void unregister(Object listener) {
        for (HandlerList list : handlers.values())
            list.remove(listener);
    }

    private static boolean isHandler(Method method) {
        if (method.getParameterCount() != 1 || Modifier.isStatic(method.getModifiers())
                || !Event2.class.isAssignableFrom(method.getParameterTypes()[0]))
            return false;
        try {
            Module.class.getMethod(method.getName(), method.getParameterTypes());
            return false;
        } catch (NoSuchMethodException notAHook) {
            return true;
        }
    }
}
