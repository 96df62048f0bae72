package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * A sequence of actions (element actions).
 */
public interface Actions {

	/**
	 * @return list of the actions
	 */
	java.util.List getActionCollection();

	/**
	 * @return true if there are actions
	 */
	boolean isSetActionCollection();
}
