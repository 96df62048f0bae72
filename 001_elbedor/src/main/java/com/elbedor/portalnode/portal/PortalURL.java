package com.elbedor.portalnode.portal;

/**
 * A URL to a portal part or portal action.
 */
public interface PortalURL {

	/**
	 * Set a parameter
	 * @param name name
	 * @param value value
	 */
	void setParameter(String name, String value);

	/**
	 * Set a parameter
	 * @param name name
	 * @param values values
	 */
	void setParameter(String name, String[] values);

	/**
	 * @return the URL
	 */
	String toString();
}
