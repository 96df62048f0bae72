package com.elbedor.api.lib.etc;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Static, null-safe conversions of arbitrary objects (request parameters, database values, resolved
 * properties) into the types the code needs. Every method returns the given default value when the
 * object is null or cannot be converted.
 */
public final class ObjectTransformer {

	/**
	 * Hex digits used by {@link #encodeBinary(byte[])}
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ObjectTransformer() {}

	/**
	 * Get the single value of an object: the first element of a collection or an array, the object itself otherwise
	 * @param o object
	 * @return single value (may be null)
	 */
	private static Object single(Object o) {
		if (o instanceof Collection) {
			Iterator<?> it = ((Collection<?>) o).iterator();
			return it.hasNext() ? it.next() : null;
		}
		if (o != null && o.getClass().isArray() && !(o instanceof byte[]) && !(o instanceof char[])) {
			return Array.getLength(o) > 0 ? Array.get(o, 0) : null;
		}
		return o;
	}

	/**
	 * Get the object as String
	 * @param o object
	 * @param defaultValue value returned for null
	 * @return string value or default value
	 */
	public static String getString(Object o, String defaultValue) {
		o = single(o);
		if (o == null) {
			return defaultValue;
		}
		if (o instanceof String) {
			return (String) o;
		}
		if (o instanceof byte[]) {
			return new String((byte[]) o, StandardCharsets.UTF_8);
		}
		if (o instanceof char[]) {
			return new String((char[]) o);
		}
		return o.toString();
	}

	/**
	 * Get the object as a trimmed String token (the first value of collections or arrays)
	 * @param o object
	 * @param defaultValue value returned for null or blank values
	 * @return trimmed token or default value
	 */
	public static String getToken(Object o, String defaultValue) {
		String value = getString(o, null);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		return value.length() == 0 ? defaultValue : value;
	}

	/**
	 * Get the object as Number, parsing strings
	 * @param o object
	 * @return number or null
	 */
	private static Number getNumber(Object o) {
		o = single(o);
		if (o instanceof Number) {
			return (Number) o;
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue() ? 1 : 0;
		}
		if (o == null) {
			return null;
		}
		String s = getString(o, "").trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e2) {
				return null;
			}
		}
	}

	/**
	 * Get the object as int
	 * @param o object
	 * @param defaultValue value returned when the object is null or no number
	 * @return int value
	 */
	public static int getInt(Object o, int defaultValue) {
		Number n = getNumber(o);
		return n != null ? n.intValue() : defaultValue;
	}

	/**
	 * Get the object as Integer
	 * @param o object
	 * @param defaultValue value returned when the object is null or no number
	 * @return Integer value
	 */
	public static Integer getInteger(Object o, Integer defaultValue) {
		if (o instanceof Integer) {
			return (Integer) o;
		}
		Number n = getNumber(o);
		return n != null ? Integer.valueOf(n.intValue()) : defaultValue;
	}

	/**
	 * Get the object as long
	 * @param o object
	 * @param defaultValue value returned when the object is null or no number
	 * @return long value
	 */
	public static long getLong(Object o, long defaultValue) {
		Number n = getNumber(o);
		return n != null ? n.longValue() : defaultValue;
	}

	/**
	 * Get the object as Long
	 * @param o object
	 * @param defaultValue value returned when the object is null or no number
	 * @return Long value
	 */
	public static Long getLong(Object o, Long defaultValue) {
		Number n = getNumber(o);
		return n != null ? Long.valueOf(n.longValue()) : defaultValue;
	}

	/**
	 * Get the object as double
	 * @param o object
	 * @param defaultValue value returned when the object is null or no number
	 * @return double value
	 */
	public static double getDouble(Object o, double defaultValue) {
		Number n = getNumber(o);
		return n != null ? n.doubleValue() : defaultValue;
	}

	/**
	 * Get the object as Double
	 * @param o object
	 * @param defaultValue value returned when the object is null or no number
	 * @return Double value
	 */
	public static Double getDouble(Object o, Double defaultValue) {
		Number n = getNumber(o);
		return n != null ? Double.valueOf(n.doubleValue()) : defaultValue;
	}

	/**
	 * Get the object as boolean. Strings "true", "1", "yes", "on" are true, "false", "0", "no", "off" are false,
	 * numbers are true when not 0.
	 * @param o object
	 * @param defaultValue value returned when the object is null or not interpretable
	 * @return boolean value
	 */
	public static boolean getBoolean(Object o, boolean defaultValue) {
		o = single(o);
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		if (o == null) {
			return defaultValue;
		}
		String s = getString(o, "").trim().toLowerCase();
		if ("true".equals(s) || "1".equals(s) || "yes".equals(s) || "on".equals(s)) {
			return true;
		}
		if ("false".equals(s) || "0".equals(s) || "no".equals(s) || "off".equals(s)) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * Get the object as collection: collections are returned as they are, arrays as list, single objects as
	 * list of one element
	 * @param o object
	 * @param defaultValue value returned for null
	 * @return collection
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> getCollection(Object o, Collection<T> defaultValue) {
		if (o == null) {
			return defaultValue;
		}
		if (o instanceof Collection) {
			return (Collection<T>) o;
		}
		if (o instanceof Object[]) {
			return new ArrayList<>(Arrays.asList((T[]) o));
		}
		if (o.getClass().isArray()) {
			int length = Array.getLength(o);
			Collection<T> result = new ArrayList<>(length);
			for (int i = 0; i < length; i++) {
				result.add((T) Array.get(o, i));
			}
			return result;
		}
		if (o instanceof Map) {
			return new ArrayList<>(((Map<?, T>) o).values());
		}
		return new ArrayList<>(Collections.singletonList((T) o));
	}

	/**
	 * Get the object as array of Strings
	 * @param o object
	 * @param defaultValue value returned for null
	 * @return array of strings
	 */
	public static String[] getStringArray(Object o, String[] defaultValue) {
		if (o == null) {
			return defaultValue;
		}
		if (o instanceof String[]) {
			return (String[]) o;
		}
		Collection<Object> values = getCollection(o, null);
		String[] result = new String[values.size()];
		int i = 0;
		for (Object value : values) {
			result[i++] = value != null ? value.toString() : null;
		}
		return result;
	}

	/**
	 * Get the object as binary data: byte arrays are returned, strings are encoded in UTF-8, blobs are read
	 * @param o object
	 * @param defaultValue value returned for null or unreadable data
	 * @return binary data
	 */
	public static byte[] getBinary(Object o, byte[] defaultValue) {
		if (o instanceof byte[]) {
			return (byte[]) o;
		}
		if (o instanceof String) {
			return ((String) o).getBytes(StandardCharsets.UTF_8);
		}
		if (o instanceof Blob) {
			try {
				Blob blob = (Blob) o;
				return blob.getBytes(1, (int) blob.length());
			} catch (SQLException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Encode binary data as lowercase hex string (e.g. for digests)
	 * @param data binary data
	 * @return hex string, null for null
	 */
	public static String encodeBinary(byte[] data) {
		if (data == null) {
			return null;
		}
		char[] result = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			result[2 * i] = HEX[(data[i] >> 4) & 0x0f];
			result[2 * i + 1] = HEX[data[i] & 0x0f];
		}
		return new String(result);
	}

	/**
	 * Check whether the object is empty: null, an empty string, collection, map or array
	 * @param o object
	 * @return true when empty
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	/**
	 * Transform the object into an instance of the given class (strings, numbers, booleans and their primitive types)
	 * @param o object
	 * @param clazz target class
	 * @return transformed object or null when no transformation is possible
	 */
	public static Object transformObject(Object o, Class<?> clazz) {
		if (o == null || clazz == null) {
			return null;
		}
		if (clazz.isInstance(o)) {
			return o;
		}
		if (clazz == String.class) {
			return getString(o, null);
		}
		if (clazz == Integer.class || clazz == int.class) {
			return getInteger(o, null);
		}
		if (clazz == Long.class || clazz == long.class) {
			return getLong(o, (Long) null);
		}
		if (clazz == Double.class || clazz == double.class) {
			return getDouble(o, (Double) null);
		}
		if (clazz == Float.class || clazz == float.class) {
			Double d = getDouble(o, (Double) null);
			return d != null ? Float.valueOf(d.floatValue()) : null;
		}
		if (clazz == Short.class || clazz == short.class) {
			Number n = getNumber(o);
			return n != null ? Short.valueOf(n.shortValue()) : null;
		}
		if (clazz == Boolean.class || clazz == boolean.class) {
			Object value = single(o);
			if (value instanceof Boolean || value instanceof Number) {
				return Boolean.valueOf(getBoolean(value, false));
			}
			String s = getString(value, "").trim().toLowerCase();
			if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) {
				return Boolean.TRUE;
			}
			if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off")) {
				return Boolean.FALSE;
			}
			return null;
		}
		if (clazz == String[].class) {
			return getStringArray(o, null);
		}
		if (Collection.class.isAssignableFrom(clazz) && clazz.isAssignableFrom(ArrayList.class)) {
			return getCollection(o, null);
		}
		if (clazz == byte[].class) {
			return getBinary(o, null);
		}
		return null;
	}
}
