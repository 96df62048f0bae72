package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * Links of a list column, each with a rule: the first link whose rule matches the row object is used.
 */
public interface LinkList {

	/**
	 * @return the links
	 */
	java.util.List getLink();
}
