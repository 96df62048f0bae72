package com.elbedor.portalnode.urlmapping;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Object factory of the JAXB context "com.elbedor.portalnode.urlmapping".
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return new URL mapping section
	 */
	public JAXBurlmappingSectionType createJAXBurlmappingSectionType() {
		return new JAXBurlmappingSectionType();
	}

	/**
	 * @return new mapping
	 */
	public JAXBurlmappingSectionType.MappingType createMappingType() {
		return new JAXBurlmappingSectionType.MappingType();
	}

	/**
	 * @return new expression
	 */
	public JAXBparametersType.ParameterType.Expression createExpression() {
		return new JAXBparametersType.ParameterType.Expression();
	}
}
