/*
 * Access to a page position: its id, the portlets placed in it, its allowed window states and its
 * default window state; the isSet methods report presence.
 */
package com.elbedor.portalnode.portalpages;

/**
 * A position of a portal page.
 */
public interface JAXBpositionType {

	String getId();

	void setId(String id);

	boolean isSetPortlets();

	JAXBportletsType getPortlets();

	void setPortlets(JAXBportletsType portlets);

	boolean isSetAllowedwindowstates();

	String[] getAllowedwindowstates();

	void setAllowedwindowstates(String[] allowedwindowstates);

	boolean isSetDefaultwindowstate();

	String getDefaultwindowstate();

	void setDefaultwindowstate(String defaultwindowstate);
}
