package com.elbedor.contentnode.i18n;

import com.elbedor.lib.i18n.CNI18nString;

/**
 * Helper for translated texts with parameters: the placeholders {0}, {1}, ... of the translation
 * are replaced by the given parameters.
 */
public final class I18NHelper {

	/**
	 * Get the translation of the key with the parameters filled in
	 * @param key key
	 * @param params parameters
	 * @return translated text
	 */
	public static String get(String key, String... params) {
		CNI18nString text = new CNI18nString(key);
		for (String param : params) {
			text.addParameter(param);
		}
		return text.toString();
	}
}
