package com.elbedor.portalnode.portal.rule;

import com.elbedor.lib.parser.rule.DefaultRuleTree;
import com.elbedor.portalnode.portal.Portal;

/**
 * Rule tree with the portal as resolver "portal".
 */
public class PortalRuleTree extends DefaultRuleTree {

	/**
	 * Create an instance
	 * @param portal portal (may be null)
	 */
	public PortalRuleTree(Portal portal) {
		super();
		if (portal != null) {
			addResolver("portal", portal);
		}
	}
}
