package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * Setting of a view: id of the view whose components this view uses (element viewreference).
 */
public interface ViewNodesViewreference {

	/**
	 * @return the text of the element
	 */
	String getValue();
}
