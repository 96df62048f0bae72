package com.elbedor.portalnode.portlet.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * expiration-cache of a portlet (seconds).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpirationCacheType {

	@XmlValue
	protected Integer value;

	/**
	 * @return true when a value is set
	 */
	public boolean isSetValue() {
		return value != null;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value != null ? value.intValue() : 0;
	}
}
