package com.elbedor.contentnode.object.utility;

import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;

import java.util.Comparator;

/**
 * Comparators of pages for the sort parameter: id, name or filename, with a leading "-" for
 * descending and an optional leading "+" for ascending order
 */
public final class PageComparator {

	/**
	 * Get the comparator for the sort parameter
	 * @param sorting sort parameter
	 * @return comparator or null when no sorting is requested
	 */
	public static Comparator<Page> get(SortParameterBean sorting) {
		if (sorting == null || sorting.sort == null || sorting.sort.isEmpty()) {
			return null;
		}
		String attribute = sorting.sort;
		boolean descending = attribute.startsWith("-");
		if (descending || attribute.startsWith("+")) {
			attribute = attribute.substring(1);
		}
		Comparator<Page> comparator;
		switch (attribute.toLowerCase()) {
		case "name":
			comparator = Comparator.comparing(p -> String.valueOf(p.getName()).toLowerCase());
			break;
		case "filename":
			comparator = Comparator.comparing(p -> String.valueOf(p.getFilename()).toLowerCase());
			break;
		default:
			comparator = Comparator.comparing(Page::getId);
			break;
		}
		return descending ? comparator.reversed() : comparator;
	}
}
