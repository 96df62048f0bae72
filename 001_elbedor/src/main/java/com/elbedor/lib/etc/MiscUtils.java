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
}
