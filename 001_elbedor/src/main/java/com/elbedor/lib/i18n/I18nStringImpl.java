/*
 * Translates the key when the object is turned into a string, asking the provider for its language
 * on every call so a later language change shows up. With no provider or no language, the key
 * itself is the text. Named parameters replace "$name" first, then the list values replace "{0}",
 * "{1}", ... in list order.
 */
package com.elbedor.lib.i18n;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.i18n.Language;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Translatable string in the language of a language provider (translated when printed, so a
 * language change applies).
 */
public class I18nStringImpl implements I18nString {

	private String key;

	private LanguageProvider provider;

	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	private List values = new Vector();

	/**
	 * @param key dictionary key
	 * @param provider language provider
	 */
	public I18nStringImpl(String key, LanguageProvider provider) {
		this.key = key;
		this.provider = provider;
	}

	/**
	 * @return the language to translate into
	 */
	protected Language getLanguage() {
		// The fixed-language subclass overrides this to return its own language, since it passes a
		// null provider.
		return provider != null ? provider.getLanguage() : null;
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void setParameters(List values) {
		// A null list is swapped for an empty one so that the index loop in toString still runs
		// safely.
		this.values = values != null ? values : new Vector();
	}

	public void setParameters(Map parameters) {
		if (parameters != null) {
			for (Object entry : parameters.entrySet()) {
				this.parameters.put(String.valueOf(((Map.Entry) entry).getKey()), String.valueOf(((Map.Entry) entry).getValue()));
			}
		}
	}

	public String toString() {
		Language language = getLanguage();
		String text = language != null ? language.translate(key) : key;
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			text = text.replace("$" + entry.getKey(), String.valueOf(entry.getValue()));
		}
		for (int i = 0; i < values.size(); i++) {
			text = text.replace("{" + i + "}", String.valueOf(values.get(i)));
		}
		return text;
	}
}
