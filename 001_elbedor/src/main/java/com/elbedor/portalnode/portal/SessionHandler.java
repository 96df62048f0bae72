package com.elbedor.portalnode.portal;

/**
 * Access to the attributes that one portal (or one portlet) keeps in the HTTP session.
 */
public interface SessionHandler {

	/**
	 * @param name attribute name
	 * @return attribute value or null
	 */
	Object getAttribute(String name);

	/**
	 * @param name attribute name
	 * @param value value (null removes the attribute)
	 */
	void setAttribute(String name, Object value);

	/**
	 * @param name attribute name
	 */
	void removeAttribute(String name);

	/**
	 * @return names of the attributes of this handler (without prefix)
	 */
	java.util.Enumeration<String> getAttributeNames();

	/**
	 * Remove all attributes of this handler
	 */
	void removeAll();

	/**
	 * @return id of the HTTP session
	 */
	String getId();
}
