package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import java.lang.reflect.Method;

/**
 * Reflection lookups that answer null instead of throwing when the platform lacks a class, method
 * or field.
 */
public class Reflection {

    public Class<?> getClassForName(String className) {
        return ReflectionFactory.getClassForName(className);
    }

    /** A public method of the class (inherited ones included), or null. */
    public Method getMethod(Class<?> cls, String methodName, Class<?>... parameters) {
        if (cls == null || methodName == null) {
            return null;
        }
        try {
            return cls.getMethod(methodName, parameters);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** The value of a public static field of the class, or null. */
    public Object getFieldValue(Class<?> cls, String fieldName) {
        if (cls == null || fieldName == null) {
            return null;
        }
        try {
            return cls.getField(fieldName).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
