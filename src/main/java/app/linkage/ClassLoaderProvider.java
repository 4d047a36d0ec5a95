package app.linkage;

import javassist.util.proxy.ProxyFactory;

/**
 * Interface for resolving ClassLoaders for specific classes
 */
public interface ClassLoaderProvider {
    /**
     * Gets the ClassLoader that should be used for the specified class
     * @param factory ProxyFactory representing the class to find a loader for
     * @return The ClassLoader to use
     */
    ClassLoader getClassLoader(ProxyFactory factory);
}
