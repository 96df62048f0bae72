package com.elbedor.portalnode.portal;

import com.elbedor.portalnode.portalpages.PortalPage;
import javax.servlet.http.HttpServletRequest;

/**
 * Gives URLs access to the current request and rendered portal page.
 */
public interface PortalContextProvider {

	/**
	 * @return current HTTP request
	 */
	HttpServletRequest getRequest();

	/**
	 * @return currently rendered portal page or null
	 */
	PortalPage getRenderedPortalPage();
}
