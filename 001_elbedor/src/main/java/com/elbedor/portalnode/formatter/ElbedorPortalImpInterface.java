package com.elbedor.portalnode.formatter;

import com.elbedor.portalnode.portal.Portal;

/**
 * An imp that works with the portal of the user.
 */
public interface ElbedorPortalImpInterface {

	/**
	 * @param portal portal of the user
	 */
	void setPortal(Portal portal);
}
