package com.elbedor.portalnode.module;

/**
 * A boolean module parameter.
 */
public class BooleanParameter implements ModuleParameter {

	private boolean value;

	/**
	 * @param value value
	 */
	public BooleanParameter(boolean value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public boolean booleanValue() {
		return value;
	}

	/**
	 * @see ModuleParameter#getType()
	 */
	public String getType() {
		return "BooleanParameter";
	}

	/**
	 * @see ModuleParameter#getValue()
	 */
	public Object getValue() {
		return Boolean.valueOf(value);
	}

	/**
	 * @see ModuleParameter#getString()
	 */
	public String getString() {
		return String.valueOf(value);
	}

	/**
	 * @see ModuleParameter#destroyParameterEvent()
	 */
	public void destroyParameterEvent() {
	}
}
