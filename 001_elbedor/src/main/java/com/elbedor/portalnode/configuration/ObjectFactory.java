package com.elbedor.portalnode.configuration;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Object factory of the JAXB context "com.elbedor.portalnode.configuration" (elbedor-portlet.xml).
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return new portlet application settings
	 */
	public JAXBElbedorPortletApplication createJAXBElbedorPortletApplication() {
		return new JAXBElbedorPortletApplication();
	}
}
