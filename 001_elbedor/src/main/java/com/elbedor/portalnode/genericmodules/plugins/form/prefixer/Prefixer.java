package com.elbedor.portalnode.genericmodules.plugins.form.prefixer;

import javax.portlet.PortletURL;

/**
 * Gives the request parameters of form elements their names: the dotted path of the element,
 * e.g. "c.name.v" for field "v" of component "name".
 */
public interface Prefixer {

	/**
	 * @param name field name
	 * @return full parameter name of the field
	 */
	String encode(String name);

	/**
	 * @param name field name
	 * @return full parameter name of the field
	 */
	String getParameterName(String name);

	/**
	 * @param parameterName full parameter name
	 * @return field name relative to this prefixer, null if the parameter does not belong to it
	 */
	String decode(String parameterName);

	/**
	 * @param name name of a child element
	 * @return prefixer of the child
	 */
	Prefixer getPrefixer(String name);

	/**
	 * Create an action URL that addresses an action to the element of this prefixer (parameters ac
	 * and an)
	 * @param action action name
	 * @param element the element
	 * @param value a map of parameters (by field name) or a single value (field "value")
	 * @return action URL
	 */
	PortletURL getActionUrl(String action, Object element, Object value);

	/**
	 * @return mapper of field names to posted names
	 */
	ResponseNamespacePrefixMapper getMapper();
}
