package com.elbedor.lib.etc;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Miscellaneous helpers.
 */
public class MiscUtils {

	private MiscUtils() {
	}

	/**
	 * @param left list
	 * @param right list
	 * @return elements of left that are not in right
	 */
	public static List getDifference(List left, List right) {
		List result = new Vector(left);
		result.removeAll(right);
		return result;
	}

	/**
	 * @param left list
	 * @param right list
	 * @return elements of left that are also in right
	 */
	public static List getIntersection(List left, List right) {
		List result = new Vector(left);
		result.retainAll(right);
		return result;
	}

	/**
	 * @param left list
	 * @param right list
	 * @return elements of both lists (each once)
	 */
	public static List getUnion(List left, List right) {
		Set result = new LinkedHashSet(left);
		result.addAll(right);
		return new Vector(result);
	}

	/**
	 * Replace all occurrences of a literal string
	 * @param text text (may be null)
	 * @param search literal to search
	 * @param replacement replacement
	 * @return text with all occurrences replaced, null for null
	 */
	public static String replaceAll(String text, String search, String replacement) {
		if (text == null || search == null || search.length() == 0) {
			return text;
		}
		return text.replace(search, replacement != null ? replacement : "");
	}

	/**
	 * Compare two objects: nulls first, numbers by value, comparable objects of one class by their
	 * order, everything else by the string form
	 * @param o1 first object
	 * @param o2 second object
	 * @param caseSensitive false to compare strings ignoring case
	 * @return negative, 0 or positive
	 */
	public static int compareObjects(Object o1, Object o2, boolean caseSensitive) {
		if (o1 == null || o2 == null) {
			return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
		}
		if (o1 instanceof Number && o2 instanceof Number) {
			return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
		}
		if (o1 instanceof Comparable && o1.getClass().equals(o2.getClass()) && !(o1 instanceof String)) {
			return ((Comparable) o1).compareTo(o2);
		}
		return caseSensitive ? o1.toString().compareTo(o2.toString()) : o1.toString().compareToIgnoreCase(o2.toString());
	}

	/**
	 * Get the unix timestamp (seconds) of the start of the given day in the default time zone
	 * @param day day of month
	 * @param month month (1-12)
	 * @param year year
	 * @return unix timestamp
	 */
	public static long toUnixTimestamp(int day, int month, int year) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();

		calendar.clear();
		calendar.set(year, month - 1, day);
		return calendar.getTimeInMillis() / 1000;
	}
}
