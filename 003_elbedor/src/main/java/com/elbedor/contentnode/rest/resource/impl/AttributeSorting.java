package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.util.ListBuilder;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

/**
 * Sorting and filtering of list items by named attributes, for the sort parameter (comma separated
 * attribute names, each with an optional leading "+" for ascending or "-" for descending order)
 * and the filter parameter (query, that one of the attributes must contain, ignoring case)
 */
public final class AttributeSorting {

	/**
	 * Get the comparator for the sort parameter
	 * @param sorting sort parameter (may be null)
	 * @param attributes functions giving the sortable attributes by name
	 * @return comparator or null when no sorting is requested
	 */
	public static <T> Comparator<T> comparator(SortParameterBean sorting, Map<String, Function<T, Object>> attributes) {
		if (sorting == null || sorting.sort == null || sorting.sort.trim().isEmpty()) {
			return null;
		}
		Comparator<T> comparator = null;
		for (String attribute : sorting.sort.split(",")) {
			attribute = attribute.trim();
			boolean descending = attribute.startsWith("-");
			if (descending || attribute.startsWith("+")) {
				attribute = attribute.substring(1);
			}
			Function<T, Object> function = attributes.get(attribute);
			if (function == null) {
				continue;
			}
			Comparator<T> next = (o1, o2) -> compare(function.apply(o1), function.apply(o2));
			if (descending) {
				next = next.reversed();
			}
			comparator = comparator == null ? next : comparator.thenComparing(next);
		}
		return comparator;
	}

	/**
	 * Get the filter for the filter parameter
	 * @param filter filter parameter (may be null)
	 * @param attributes functions giving the attributes, one of which must contain the query
	 * @return filter (matching everything when no query is given)
	 */
	public static <T> ListBuilder.Filter<T> filter(FilterParameterBean filter, Collection<Function<T, Object>> attributes) {
		if (filter == null || filter.query == null || filter.query.isEmpty()) {
			return object -> true;
		}
		String query = filter.query.toLowerCase();
		return object -> {
			for (Function<T, Object> function : attributes) {
				Object value = function.apply(object);
				if (value != null && value.toString().toLowerCase().contains(query)) {
					return true;
				}
			}
			return false;
		};
	}

	/**
	 * Compare two attribute values: strings ignoring case, other comparable values naturally, null first
	 * @param v1 first value
	 * @param v2 second value
	 * @return comparison result
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static int compare(Object v1, Object v2) {
		if (v1 == null || v2 == null) {
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		if (v1 instanceof String && v2 instanceof String) {
			return ((String) v1).compareToIgnoreCase((String) v2);
		}
		if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
			return ((Comparable) v1).compareTo(v2);
		}
		return v1.toString().compareToIgnoreCase(v2.toString());
	}
}
