package com.elbedor.api.lib.i18n;

import java.util.Locale;
import java.util.Properties;

/**
 * A language of the portal with its locale and dictionary.
 */
public class Language {

	private String id;

	private Locale locale;

	private Properties dictionary;

	/**
	 * Create a language
	 * @param id id
	 * @param locale locale
	 * @param dictionary dictionary
	 */
	public Language(String id, Locale locale, Properties dictionary) {
		this.id = id;
		this.locale = locale;
		this.dictionary = dictionary;
	}

	/**
	 * @return id of the language
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return locale of the language
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @return dictionary of the language
	 */
	public Properties getDictionary() {
		return dictionary;
	}

	/**
	 * Translate a key
	 * @param key key
	 * @return translation or the key itself if the dictionary has none
	 */
	public String translate(String key) {
		return dictionary != null ? dictionary.getProperty(key, key) : key;
	}

	public String toString() {
		return id;
	}
}
