package com.elbedor.lib.i18n;

import com.elbedor.api.lib.i18n.I18nString;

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
public class CNI18nString implements I18nString {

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
	 * Add the next parameters
	 * @param values values
	 */
	public void addParameters(String[] values) {
		for (String value : values) {
			addParameter(value);
		}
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
	 * Set a named parameter
	 * @param name name
	 * @param value value
	 */
	public void setParameter(String name, String value) {
		namedParameters.put(name, String.valueOf(value));
	}

	/**
	 * Set the numbered parameters
	 * @param values values
	 */
	public void setParameters(List values) {
		parameters.clear();
		for (Object value : values) {
			parameters.add(String.valueOf(value));
		}
	}

	/**
	 * Set named parameters
	 * @param parameters parameters by name
	 */
	public void setParameters(Map parameters) {
		for (Object entry : parameters.entrySet()) {
			namedParameters.put(String.valueOf(((Map.Entry) entry).getKey()), String.valueOf(((Map.Entry) entry).getValue()));
		}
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
