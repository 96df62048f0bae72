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
	 * Set a named parameter to the text of the value
	 * @param name name
	 * @param value value
	 */
	default void setParameter(String name, Object value) {
		setParameter(name, String.valueOf(value));
	}

	/**
	 * Set the positional parameters
	 * @param values values
	 */
	void setParameters(java.util.List values);

	/**
	 * Set named parameters: each replaces $name in the text
	 * @param parameters parameter values by name (may be null)
	 */
	void setParameters(java.util.Map parameters);

	/**
	 * @return the translated text
	 */
	String toString();
}
