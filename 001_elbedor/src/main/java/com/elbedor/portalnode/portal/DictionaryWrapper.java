package com.elbedor.portalnode.portal;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * The dictionary of a language: reads through to the (reloadable) dictionary it wraps.
 */
public class DictionaryWrapper extends Properties {
	private static final long serialVersionUID = 1L;

	private Locale locale;

	private Properties dictionary;

	/**
	 * Create an instance
	 * @param locale locale of the language
	 * @param dictionary dictionary
	 */
	public DictionaryWrapper(Locale locale, Properties dictionary) {
		this.locale = locale;
		this.dictionary = dictionary;
	}

	/**
	 * @return locale of the dictionary
	 */
	public Locale getLocale() {
		return locale;
	}

	public String getProperty(String key) {
		return dictionary.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return dictionary.getProperty(key, defaultValue);
	}

	public synchronized Object get(Object key) {
		return dictionary.get(key);
	}

	public synchronized boolean containsKey(Object key) {
		return dictionary.containsKey(key);
	}

	public Enumeration<?> propertyNames() {
		return dictionary.propertyNames();
	}
}
