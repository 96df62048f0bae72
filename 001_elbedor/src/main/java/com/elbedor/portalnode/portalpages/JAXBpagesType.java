/*
 * Array access to the page list of a pages element.
 */
package com.elbedor.portalnode.portalpages;

/**
 * The portal pages.
 */
public interface JAXBpagesType {

	JAXBpageType[] getPage();

	void setPage(JAXBpageType[] page);
}
