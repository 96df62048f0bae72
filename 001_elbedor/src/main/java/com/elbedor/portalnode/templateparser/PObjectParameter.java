package com.elbedor.portalnode.templateparser;

/**
 * Module parameter tag of a pnode holding a property path resolved on the portal.
 */
public class PObjectParameter {

	private String value;

	/**
	 * Create an instance
	 * @param value text of the tag
	 */
	public PObjectParameter(String value) {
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
		return obj instanceof PObjectParameter && (value == null ? ((PObjectParameter) obj).value == null : value.equals(((PObjectParameter) obj).value));
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}
}
