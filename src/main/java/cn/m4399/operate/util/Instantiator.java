/*
 * Creates an object of a class through its no-argument constructor, even a non-public one, and
 * gives null instead of throwing on failure.
 */
package cn.m4399.operate.util;

import java.lang.reflect.Constructor;

/**
 * Creates objects through their no-argument constructor, also when the class or the constructor
 * is not public (e.g. a private nested model).
 */
public class Instantiator {
    /**
     * @return the new object, or null when the class can't be instantiated
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Lifts the access check so private or package-private constructors can be called.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
