package cn.m4399.operate.util;

/**
 * Creates objects through their public no-argument constructor.
 */
public class Instantiator {
    /**
     * @return the new object, or null when the class can't be instantiated
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
