package com.elbedor.portalnode.genericmodules.object.actions.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binding of the root element objects: a list of objects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectsType")
@XmlRootElement(name = "objects")
public class JAXBobjectsType {

	@XmlElement(name = "object")
	protected JAXBobjectType[] object;

	/**
	 * @return the objects
	 */
	public JAXBobjectType[] getObject() {
		return object != null ? object : new JAXBobjectType[0];
	}
}
