package com.elbedor.portalnode.portal;

import com.elbedor.api.lib.resolving.ResolverContext;

/**
 * Resolver context "portal": the portal of the current request.
 */
public class PortalResolverContext implements ResolverContext {

	/**
	 * @return the current portal or null outside of the request cycle
	 */
	public Object getBaseObject() {
		try {
			return Portal.getCurrentPortal();
		} catch (IllegalStateException e) {
			return null;
		}
	}
}
