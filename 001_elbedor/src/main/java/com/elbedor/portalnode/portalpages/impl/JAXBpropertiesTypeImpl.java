/*
 * Holds the property list of a page's properties element and hands it out as arrays.
 */
package com.elbedor.portalnode.portalpages.impl;

import com.elbedor.portalnode.portalpages.JAXBpropertiesType;
import com.elbedor.portalnode.portalpages.JAXBpropertyType;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binding of &lt;properties&gt;.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBpropertiesTypeImpl implements JAXBpropertiesType {

	/**
	 * Each property element is created as a JAXBpropertyTypeImpl holding an id attribute and text
	 * value.
	 */
	@XmlElement(name = "property", type = JAXBpropertyTypeImpl.class)
	protected List<JAXBpropertyType> property = new Vector<JAXBpropertyType>();

	public JAXBpropertyType[] getProperty() {
		// Returns a new array, so changing it does not change the list.
		return property.toArray(new JAXBpropertyType[property.size()]);
	}

	public void setProperty(JAXBpropertyType[] property) {
		// The given array is copied into a new Vector.
		this.property = new Vector<JAXBpropertyType>(Arrays.asList(property));
	}
}
