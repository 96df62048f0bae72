package com.elbedor.portalnode.genericmodules.plugins.form.component;

/**
 * A component with a value.
 */
public interface ResultComponentInterface {

	/**
	 * @return the value entered or selected
	 */
	Object getResultValue();

	/**
	 * @param value the value shown before input
	 */
	void setDefaultValue(Object value);

	/**
	 * Clear the value
	 */
	void clear();
}
