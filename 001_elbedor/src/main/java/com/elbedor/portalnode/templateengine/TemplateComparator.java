package com.elbedor.portalnode.templateengine;

import java.util.Comparator;

/**
 * Compares templates (or a template and an internal id string) by internal id.
 */
public class TemplateComparator implements Comparator<Object> {

	private static final TemplateComparator instance = new TemplateComparator();

	/**
	 * @return the comparator
	 */
	public static TemplateComparator getInstance() {
		return instance;
	}

	private static String key(Object o) {
		return o instanceof Template ? ((Template) o).getInternalId() : String.valueOf(o);
	}

	public int compare(Object o1, Object o2) {
		return key(o1).compareTo(key(o2));
	}
}
