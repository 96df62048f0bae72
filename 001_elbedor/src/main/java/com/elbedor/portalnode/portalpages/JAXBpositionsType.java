package com.elbedor.portalnode.portalpages;

/**
 * The positions of a portal page.
 */
public interface JAXBpositionsType {

	JAXBpositionType[] getPosition();

	void setPosition(JAXBpositionType[] position);
}
