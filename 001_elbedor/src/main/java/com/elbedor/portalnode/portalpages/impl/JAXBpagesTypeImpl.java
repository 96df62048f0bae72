/*
 * Holds the page list of a pages element and hands it out as arrays.
 */
package com.elbedor.portalnode.portalpages.impl;

import com.elbedor.portalnode.portalpages.JAXBpageType;
import com.elbedor.portalnode.portalpages.JAXBpagesType;
import com.elbedor.portalnode.portalpages.PortalPage;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binding of &lt;pages&gt; (the pages are read as {@link PortalPage}).
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBpagesTypeImpl implements JAXBpagesType {

	/**
	 * Each page element is created as a PortalPage, which is what lets PortalPagesConfiguration
	 * cast the entries to PortalPage.
	 */
	@XmlElement(name = "page", type = PortalPage.class)
	protected List<JAXBpageType> page = new Vector<JAXBpageType>();

	public JAXBpageType[] getPage() {
		// Returns a new array, so changing it does not change the list.
		return page.toArray(new JAXBpageType[page.size()]);
	}

	public void setPage(JAXBpageType[] page) {
		// A null array clears the list; otherwise the array is copied into a new Vector.
		this.page = page != null ? new Vector<JAXBpageType>(Arrays.asList(page)) : new Vector<JAXBpageType>();
	}
}
