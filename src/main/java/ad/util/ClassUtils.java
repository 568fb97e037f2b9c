/*
 * Checks whether a class can be found by this class's loader without initialising it. Any loading
 * failure, including a linkage error, counts as absent.
 */
package ad.util;

public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Whether the class can be loaded, e.g. whether an ad network's SDK is linked into the app.
     */
    public static boolean classExists(String className) {
        try {
            Class.forName(className, false, ClassUtils.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
