package com.elbedor.lib.content;

import com.elbedor.api.lib.etc.ObjectTransformer;

/**
 * Helper to read attributes of content objects.
 */
public class ElbedorContentHelper {

	/**
	 * Get an attribute as string
	 * @param object object
	 * @param attribute attribute name
	 * @return value or null
	 */
	public static String getString(ElbedorContentObject object, String attribute) {
		return object == null ? null : ObjectTransformer.getString(object.get(attribute), null);
	}

	/**
	 * Get an attribute as long
	 * @param object object
	 * @param attribute attribute name
	 * @return value or 0
	 */
	public static long getLong(ElbedorContentObject object, String attribute) {
		return object == null ? 0 : ObjectTransformer.getLong(object.get(attribute), 0);
	}
}
