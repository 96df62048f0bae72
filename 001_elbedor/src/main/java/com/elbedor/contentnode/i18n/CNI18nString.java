package com.elbedor.contentnode.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A translated text of the content server, looked up by key in the bundle
 * com.elbedor.contentnode.i18n.messages; an unknown key stands for itself.
 */
public class CNI18nString {

	/**
	 * Key
	 */
	private String key;

	/**
	 * Create the string
	 * @param key key
	 */
	public CNI18nString(String key) {
		this.key = key;
	}

	/**
	 * Get the translation
	 */
	@Override
	public String toString() {
		try {
			return ResourceBundle.getBundle("com.elbedor.contentnode.i18n.messages").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
