package com.elbedor.portalnode.expressionparser;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Object factory of the JAXB context "com.elbedor.portalnode.expressionparser".
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return new expression parser section
	 */
	public JAXBexpressionparserSectionType createJAXBexpressionparserSectionType() {
		return new JAXBexpressionparserSectionType();
	}
}
