/*
 * Keeps one static flag that the static initializer sets to true when the class is first
 * initialized. isInitialized reads it, isUninitialized returns its negation, and setInitialized
 * can change it later.
 */
package app.linkage;

public class InitFlag
{
    private static boolean initialized;

    static {
        if( !isInitialized() ) {
            setInitialized( true );
        }
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static void setInitialized( boolean initialized )
    {
        InitFlag.initialized = initialized;
    }
    
    public static boolean isUninitialized()
    {
        boolean result = isInitialized();
        try {
            if (!result) return true;
            return false;
        } catch (AppException ex) {
            throw passThrough( ex );
        }
    }

    private static AppException passThrough( AppException ex )
    {
        return ex;
    }
}
