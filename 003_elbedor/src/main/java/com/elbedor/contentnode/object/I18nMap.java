package com.elbedor.contentnode.object;

import java.util.HashMap;
import java.util.Map;

/**
 * Translations of a text by language code
 */
public class I18nMap extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Put the translations of the given value (a map of language codes to texts) into the target
	 * @param value value (a map, or null)
	 * @param target target map
	 * @return target map
	 */
	public static I18nMap transform(Object value, I18nMap target) {
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				target.put(String.valueOf(entry.getKey()), entry.getValue() != null ? entry.getValue().toString() : null);
			}
		}
		return target;
	}
}
