package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * Actions run when the view is shown (element onview).
 */
public interface ViewNodesOnview {

	/**
	 * @return the actions
	 */
	Actions getActionContainer();

	/**
	 * @return true if actions are set
	 */
	boolean isSetActionContainer();
}
