/*
 * Binds an element that has an id attribute and a text value; used for both property and parameter
 * elements.
 */
package com.elbedor.portalnode.portalpages.impl;

import com.elbedor.portalnode.portalpages.JAXBpropertyType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * JAXB binding of &lt;property id=".."&gt;value&lt;/property&gt; (also used for &lt;parameter id=".."&gt;).
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBpropertyTypeImpl implements JAXBpropertyType {

	@XmlAttribute(name = "id")
	protected String id;

	/**
	 * XmlValue takes the element's text content unchanged; PortalPagesConfiguration.getParameter
	 * trims it, but getValue returns it as read.
	 */
	@XmlValue
	protected String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
