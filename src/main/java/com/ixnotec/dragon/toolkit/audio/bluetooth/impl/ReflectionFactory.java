package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class makes it easier to obtain Java reflection objects such as Class, Field, Method, and Object. If the object
 * can not be returned, these methods will return null and/or swallow the exceptions.
 */
public class ReflectionFactory {
	private ReflectionFactory() {
	}

	/**
	 * Needs an accessible no-argument constructor. Otherwise null is returned.
	 */
	public static Object newObject(String className) {
		Object newInstance = null;
		if (className != null) {
			try {
				newInstance = Class.forName(className).newInstance();
			} catch (ClassNotFoundException e) {
			} catch (IllegalAccessException e) {
			} catch (InstantiationException e) {
			}
		}
		return newInstance;
	}

	/**
	 * Returns null if the constructor is missing, inaccessible, or throws.
	 */
	public static Object newObject(Constructor constr, Object... initArgs) {
		Object newInstance = null;
		if (constr != null) {
			try {
				newInstance = constr.newInstance(initArgs);
			} catch (IllegalAccessException e) {
			} catch (InstantiationException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return newInstance;
	}

	/**
	 * Uses Class.getMethod, so only public methods, including inherited ones, are found. Any
	 * lookup failure returns null.
	 */
	public static Method getMethod(String className, String methodName, Class<?>... parameters) {
		Method method = null;
		if (className != null && methodName != null) {
			try {
				Class cls = Class.forName(className);
				method = cls.getMethod(methodName, parameters);
			} catch (ClassNotFoundException e) {
			} catch (IllegalArgumentException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		return method;
	}

	/**
	 * This is a convenience method for creating a Class without having to handle Exceptions. If you pass in one of the
	 * primitive Java types like "int" or "boolean", you will get the corresponding primitive Class (i.e., int.class
	 * or boolean.class).
	 * 
	 * @param className
	 * @return the Class, or null if it could not be found
	 */
	public static Class<?> getClassForName(String className) {
		// Class.forName cannot resolve primitive names such as "int", so these are mapped here
		// after the lookup fails. getMethodFromStrings relies on this for parameters like "int".
		Class<?> retVal = null;
		try {
			retVal = Class.forName(className);
		} catch (ClassNotFoundException e) {
			if ("int".equals(className)) {
				retVal = int.class;
			}
			else if ("boolean".equals(className))
			{
			    retVal = boolean.class;
			}
			else if ("float".equals(className))
			{
			    retVal = float.class;
			}
			else if ("double".equals(className))
			{
			    retVal = double.class;
			}
			else if ("char".equals(className))
			{
			    retVal = char.class;
			}
			else if ("byte".equals(className))
			{
			    retVal = byte.class;
			}
			else if ("void".equals(className))
			{
			    retVal = void.class;
			}
			else if ("short".equals(className))
			{
			    retVal = short.class;
			}
			else if ("long".equals(className))
			{
			    retVal = long.class;
			}
		}

		return retVal; // May be null, but swallow Exception on purpose
	}

	public static Method getMethodFromStrings(String className, String methodName, String... classNamesOfParameters) {
		Method method = null;

		// The name array must not be null; only className and methodName are null-checked. A name
		// that can't be resolved leaves a null entry in the parameter list.
		Class<?>[] clazzes = new Class<?>[classNamesOfParameters.length];
		for (int i = 0; i < clazzes.length; i++) {
			clazzes[i] = getClassForName(classNamesOfParameters[i]);
		}
		if (className != null && methodName != null) {
			try {
				Class cls = Class.forName(className);
				method = cls.getMethod(methodName, clazzes);
			} catch (ClassNotFoundException e) {
			} catch (IllegalArgumentException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		return method;
	}

	/**
	 * As with getMethodFromStrings, only public constructors are matched, and any failure returns
	 * null.
	 */
	public static Constructor<?> getConstructorFromStrings(String className,
			String... classNamesOfParameters) {
		Constructor<?> constructor = null;

		Class<?>[] clazzes = new Class<?>[classNamesOfParameters.length];
		for (int i = 0; i < clazzes.length; i++) {
			clazzes[i] = getClassForName(classNamesOfParameters[i]);
		}

		if (className != null) {
			try {
				Class<?> cls = Class.forName(className);
				constructor = cls.getConstructor(clazzes);
			} catch (ClassNotFoundException e) {
			} catch (IllegalArgumentException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		return constructor;
	}

	/**
	 * Only public fields, including inherited ones, are found.
	 */
	public static Field getField(String className, String fieldName) {
		Field field = null;
		if (className != null && fieldName != null) {
			try {
				Class cls = Class.forName(className);
				field = cls.getField(fieldName);
			} catch (ClassNotFoundException e) {
			} catch (NoSuchFieldException e) {
			}
		}
		return field;
	}
}
