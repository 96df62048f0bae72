package com.elbedor.portalnode.administration;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Object factory of the JAXB context "com.elbedor.portalnode.administration".
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return new administration section
	 */
	public JAXBadminSectionType createJAXBadminSectionType() {
		return new JAXBadminSectionType();
	}
}
