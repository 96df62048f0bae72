package com.elbedor.portalnode.templateparser;

/**
 * Module parameter tag of a pnode holding a condition expression.
 */
public class PConditionParameter {

	private String value;

	/**
	 * Create an instance
	 * @param value text of the tag
	 */
	public PConditionParameter(String value) {
		this.value = value;
	}

	/**
	 * @return text of the tag
	 */
	public String getStringValue() {
		return value;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		return obj instanceof PConditionParameter && (value == null ? ((PConditionParameter) obj).value == null : value.equals(((PConditionParameter) obj).value));
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}
}
