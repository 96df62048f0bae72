package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * Setting of a view: rule allowing to edit (element vieweditrule).
 */
public interface ViewNodesVieweditrule {

	/**
	 * @return the text of the element
	 */
	String getValue();
}
