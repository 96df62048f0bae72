package com.elbedor.portalnode.genericmodules.object.actions.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Binding of the element attribute (name, value) of an object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "attributeType")
public class JAXBattributeType {

	@XmlAttribute(name = "name")
	protected String name;

	@XmlAttribute(name = "value")
	protected String value;

	/**
	 * @return name of the attribute
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return value of the attribute
	 */
	public String getValue() {
		return value;
	}
}
