package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * A relation of a datasource tree: the attribute of a node's object that holds its children and
 * the attribute that leads back to the parents.
 */
public interface DatasourceTreeComponentRelation {

	/**
	 * @return name of the attribute holding the related (child) objects
	 */
	String getAttribute();

	/**
	 * @return name of the attribute holding the parent objects
	 */
	String getReverseAttribute();

	boolean isSetReverseAttribute();
}
