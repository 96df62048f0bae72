package com.elbedor.portalnode.genericmodules.object.actions.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binding of the element object: a list of attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectType")
public class JAXBobjectType {

	@XmlElement(name = "attribute")
	protected JAXBattributeType[] attribute;

	/**
	 * @return the attributes of the object
	 */
	public JAXBattributeType[] getAttribute() {
		return attribute != null ? attribute : new JAXBattributeType[0];
	}
}
