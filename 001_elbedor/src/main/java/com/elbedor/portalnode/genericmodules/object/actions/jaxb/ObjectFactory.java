package com.elbedor.portalnode.genericmodules.object.actions.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the bindings of the objects XML read by CreateResolvablesAction.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return new objects element
	 */
	public JAXBobjectsType createJAXBobjectsType() {
		return new JAXBobjectsType();
	}

	/**
	 * @return new object element
	 */
	public JAXBobjectType createJAXBobjectType() {
		return new JAXBobjectType();
	}

	/**
	 * @return new attribute element
	 */
	public JAXBattributeType createJAXBattributeType() {
		return new JAXBattributeType();
	}
}
