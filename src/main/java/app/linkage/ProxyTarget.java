package app.linkage;

import javassist.tools.reflect.ClassMetaobject;

/** An object whose calls a {@link MethodProxy} handles: it names its class's metaobject and takes the proxy. */
public interface ProxyTarget {
    ClassMetaobject getDescriptor();

    void register(MethodProxy proxy);
}
