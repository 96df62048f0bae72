package com.elbedor.portalnode.portalpages;

/**
 * The properties of a portal page.
 */
public interface JAXBpropertiesType {

	JAXBpropertyType[] getProperty();

	void setProperty(JAXBpropertyType[] property);
}
