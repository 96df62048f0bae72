package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * Setting of a view: rule allowing to add objects (element viewaddrule).
 */
public interface ViewNodesViewaddrule {

	/**
	 * @return the text of the element
	 */
	String getValue();
}
