package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * Setting of a view: id of the view shown after this one (element viewfollower).
 */
public interface ViewNodesViewfollower {

	/**
	 * @return the text of the element
	 */
	String getValue();
}
