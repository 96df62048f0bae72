package com.elbedor.api.lib.i18n;

/**
 * A translatable string: toString() gives the text in the current language, with parameters
 * ($name or {0}, {1}, ...) replaced.
 */
public interface I18nString {

	/**
	 * Set a named parameter
	 * @param name name
	 * @param value value
	 */
	void setParameter(String name, String value);

	/**
	 * Set the positional parameters
	 * @param values values
	 */
	void setParameters(java.util.List values);

	/**
	 * @return the translated text
	 */
	String toString();
}
