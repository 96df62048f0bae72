package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * An action offered on the nodes of a datasource tree.
 */
public interface DatasourceTreeNodeAction {

	String getId();

	String getLabel();

	/**
	 * @return the actions invoked when the node action is clicked
	 */
	Actions getActionContainer();

	Object getEnabled();

	boolean isSetEnabled();

	Object getVisible();

	boolean isSetVisible();

	ComponentPropertiesType getProperties();

	boolean isSetProperties();
}
