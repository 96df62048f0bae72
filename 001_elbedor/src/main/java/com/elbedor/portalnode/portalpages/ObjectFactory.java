package com.elbedor.portalnode.portalpages;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Object factory of the JAXB context "com.elbedor.portalnode.portalpages".
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return new pages section
	 */
	public PortalPagesConfiguration createPortalPagesConfiguration() {
		return new PortalPagesConfiguration();
	}

	/**
	 * @return new stored pages setting
	 */
	public PagesSection createPagesSection() {
		return new PagesSection();
	}
}
