package com.elbedor.lib.util;

import com.elbedor.api.lib.etc.ObjectTransformer;
import java.lang.reflect.Method;

/**
 * Calls bean setters and getters by property name.
 */
public class ClassHelper {

	private ClassHelper() {
	}

	/**
	 * Call the setter set&lt;Name&gt; of the object with the value (converted to the setter's
	 * parameter type for strings, numbers and booleans)
	 * @param object object
	 * @param name property name
	 * @param value value
	 * @throws Exception if there is no such setter or the call fails
	 */
	public static void invokeSetter(Object object, String name, Object value) throws Exception {
		String methodName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : object.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == 1) {
				method.invoke(object, convert(value, method.getParameterTypes()[0]));
				return;
			}
		}
		throw new NoSuchMethodException(object.getClass().getName() + "." + methodName);
	}

	private static Object convert(Object value, Class type) {
		if (type == String.class) {
			return ObjectTransformer.getString(value, null);
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(ObjectTransformer.getInt(value, 0));
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(ObjectTransformer.getLong(value, 0));
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(ObjectTransformer.getBoolean(value, false));
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(ObjectTransformer.getDouble(value, 0));
		}
		return value;
	}

	/**
	 * Call the getter get&lt;Name&gt; (or is&lt;Name&gt;) of the object
	 * @param object object
	 * @param name property name
	 * @return value, or null if there is no such getter
	 * @throws Exception if the call fails
	 */
	public static Object invokeGetter(Object object, String name) throws Exception {
		if (name == null || name.length() == 0) {
			return null;
		}
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method method = object.getClass().getMethod(prefix + suffix);
				return method.invoke(object);
			} catch (NoSuchMethodException e) {
				// try the next prefix
			}
		}
		return null;
	}
}
