package com.elbedor.portalnode.portlet.jaxb;

import com.elbedor.portalnode.portlet.PortletAppConfiguration;
import javax.xml.bind.annotation.XmlRegistry;

/**
 * Object factory of the JAXB context "com.elbedor.portalnode.portlet.jaxb" (portlet.xml).
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return a new portlet application configuration
	 */
	public PortletAppConfiguration createPortletAppConfiguration() {
		return new PortletAppConfiguration();
	}
}
