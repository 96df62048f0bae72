package com.elbedor.portalnode.portlet.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An element of portlet.xml holding a string value (portlet-name, role-link).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ValueType {

	@XmlValue
	protected String value;

	/**
	 * @return the value
	 */
	public String getValue() {
		return value != null ? value.trim() : null;
	}
}
