package com.elbedor.lib.i18n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A translated text of the content server, looked up by key in the bundle
 * com.elbedor.contentnode.i18n.messages; an unknown key stands for itself. Parameters replace the
 * placeholders {0}, {1}, ... (added in order) or {name} (set by name).
 */
public class CNI18nString {

	/**
	 * Key
	 */
	private String key;

	/**
	 * Parameters in order
	 */
	private List<String> parameters = new ArrayList<>();

	/**
	 * Named parameters
	 */
	private Map<String, String> namedParameters = new LinkedHashMap<>();

	/**
	 * Create the string
	 * @param key key
	 */
	public CNI18nString(String key) {
		this.key = key;
	}

	/**
	 * Add the next parameter
	 * @param value value
	 */
	public void addParameter(String value) {
		parameters.add(value);
	}

	/**
	 * Set a named parameter
	 * @param name name
	 * @param value value
	 */
	public void setParameter(String name, Object value) {
		namedParameters.put(name, String.valueOf(value));
	}

	/**
	 * Get the translation with the parameters filled in
	 */
	@Override
	public String toString() {
		String text;
		try {
			text = ResourceBundle.getBundle("com.elbedor.contentnode.i18n.messages").getString(key);
		} catch (MissingResourceException e) {
			text = key;
		}
		for (int i = 0; i < parameters.size(); i++) {
			text = text.replace("{" + i + "}", String.valueOf(parameters.get(i)));
		}
		for (Map.Entry<String, String> entry : namedParameters.entrySet()) {
			text = text.replace("{" + entry.getKey() + "}", entry.getValue());
		}
		return text;
	}
}
