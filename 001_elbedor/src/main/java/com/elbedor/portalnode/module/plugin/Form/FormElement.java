package com.elbedor.portalnode.module.plugin.Form;

/**
 * A field of the template based form of FormPlugin.
 */
public interface FormElement {

	String getName();

	String getDescription();

	void setDescription(String description);

	/**
	 * @param values the values shown (for selections: the options)
	 */
	void setValues(String[] values);

	/**
	 * @param values the posted values (validated)
	 */
	void setInputValues(String[] values);

	void setRequired(boolean required);

	/**
	 * Set the validation
	 * @param expression regular expression the posted value must match (empty for none)
	 * @param error error text shown when it does not
	 */
	void setExpression(String expression, String error);

	/**
	 * @return true if the posted value is valid
	 */
	boolean isValid();

	/**
	 * @return error text of an invalid value
	 */
	String getErrorForExpression();

	/**
	 * @return HTML of the field
	 */
	String render();

	/**
	 * Forget the posted values
	 */
	void reset();
}
