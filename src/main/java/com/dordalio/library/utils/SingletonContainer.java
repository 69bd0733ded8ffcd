/*
 * Keeps one lazily created instance per class in a static map, built with the class's no-argument
 * constructor.
 */
package com.dordalio.library.utils;

import java.util.HashMap;

public class SingletonContainer {

    private static HashMap<Class<?>, Object> clsMap = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static<T> T getInstance(Class<?> cls){
        Object target = null;
        if(clsMap.containsKey(cls)){
            target = clsMap.get(cls);
        } else{
            // If construction fails, null is returned and nothing is cached, so the next call
            // tries again.
            try {
                target = cls.newInstance();
                clsMap.put(cls, target);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return (T) target;
    }

}
