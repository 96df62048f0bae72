package com.elbedor.portalnode.portalpages;

/**
 * A property of a portal page (id and value).
 */
public interface JAXBpropertyType {

	String getId();

	void setId(String id);

	String getValue();

	void setValue(String value);
}
