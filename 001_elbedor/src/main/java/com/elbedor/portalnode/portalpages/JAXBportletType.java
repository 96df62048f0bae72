package com.elbedor.portalnode.portalpages;

/**
 * A portlet placed in a position.
 */
public interface JAXBportletType {

	String getId();

	void setId(String id);

	boolean isSetWindowstate();

	String getWindowstate();

	void setWindowstate(String windowstate);
}
