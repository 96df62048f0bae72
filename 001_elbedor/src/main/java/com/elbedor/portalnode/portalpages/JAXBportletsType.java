package com.elbedor.portalnode.portalpages;

/**
 * The portlets of a position.
 */
public interface JAXBportletsType {

	JAXBportletType[] getPortlet();

	void setPortlet(JAXBportletType[] portlet);
}
