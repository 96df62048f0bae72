package com.elbedor.portalnode.portal;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides additional information about a request ($portal.request.&lt;key&gt;).
 */
public interface RequestInformationProvider {

	/**
	 * @param request HTTP request
	 * @return the information
	 */
	Object get(HttpServletRequest request);
}
