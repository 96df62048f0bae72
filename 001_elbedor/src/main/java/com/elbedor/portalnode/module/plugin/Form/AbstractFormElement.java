package com.elbedor.portalnode.module.plugin.Form;

import java.util.regex.Pattern;

/**
 * Base of the form fields: name, values, posted values and their validation (required, regular
 * expression).
 */
public abstract class AbstractFormElement implements FormElement {

	protected String name;

	protected String description = "";

	protected String[] values = new String[0];

	protected String[] inputValues;

	protected boolean required;

	protected String expression;

	protected String error = "";

	protected boolean valid = true;

	/**
	 * Create a field
	 * @param name name (posted parameter)
	 */
	protected AbstractFormElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description != null ? description : "";
	}

	public void setValues(String[] values) {
		this.values = values != null ? values : new String[0];
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setExpression(String expression, String error) {
		this.expression = expression;
		this.error = error != null ? error : "";
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Take the posted values and validate the first one
	 * @see com.elbedor.portalnode.module.plugin.Form.FormElement#setInputValues(java.lang.String[])
	 */
	public void setInputValues(String[] values) {
		inputValues = values;
		String value = values != null && values.length > 0 && values[0] != null ? values[0] : "";

		valid = !(required && value.trim().length() == 0) && (expression == null || expression.length() == 0 || Pattern.matches(expression, value));
	}

	public boolean isValid() {
		return valid;
	}

	public String getErrorForExpression() {
		return error;
	}

	public void reset() {
		inputValues = null;
		valid = true;
	}

	/**
	 * @return the posted value, else the first value
	 */
	protected String getValue() {
		String[] shown = inputValues != null ? inputValues : values;

		return shown.length > 0 && shown[0] != null ? shown[0] : "";
	}

	/**
	 * @param text text
	 * @return text escaped for HTML
	 */
	protected static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
