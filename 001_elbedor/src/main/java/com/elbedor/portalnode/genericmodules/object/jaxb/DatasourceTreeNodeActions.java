package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * The node actions of a datasource tree and the id of the action behind a click on a node.
 */
public interface DatasourceTreeNodeActions {

	/**
	 * @return id of the default action
	 */
	String getDefaultAction();

	/**
	 * @return the node actions
	 */
	DatasourceTreeNodeAction[] getNodeActions();
}
