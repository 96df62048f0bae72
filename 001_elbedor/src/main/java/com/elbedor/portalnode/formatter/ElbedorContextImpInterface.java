package com.elbedor.portalnode.formatter;

import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;

/**
 * An imp that works in the context of a module.
 */
public interface ElbedorContextImpInterface {

	/**
	 * @param context context of the module using the imp
	 */
	void setElbedorPortletContext(ElbedorPortletContext context);
}
