/*
 * Holds the portlet list of a portlets element and hands it out as arrays.
 */
package com.elbedor.portalnode.portalpages.impl;

import com.elbedor.portalnode.portalpages.JAXBportletType;
import com.elbedor.portalnode.portalpages.JAXBportletsType;
import com.elbedor.portalnode.portalpages.PortletInPosition;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binding of &lt;portlets&gt; (the portlets are read as {@link PortletInPosition}).
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBportletsTypeImpl implements JAXBportletsType {

	/**
	 * Each portlet element is created as a PortletInPosition, which PortalPagesConfiguration.init
	 * casts to when it links each portlet to its position and page.
	 */
	@XmlElement(name = "portlet", type = PortletInPosition.class)
	protected List<JAXBportletType> portlet = new Vector<JAXBportletType>();

	public JAXBportletType[] getPortlet() {
		// Returns a new array, so changing it does not change the list.
		return portlet.toArray(new JAXBportletType[portlet.size()]);
	}

	public void setPortlet(JAXBportletType[] portlet) {
		// The given array is copied into a new Vector.
		this.portlet = new Vector<JAXBportletType>(Arrays.asList(portlet));
	}
}
