/*
 * Root of the elbedor-portlet-app document: JAXB fills the two lists with every portlet and plugin
 * element in document order, and the accessors hand them out as arrays or by index.
 */
package com.elbedor.portalnode.configuration;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The portal settings of a portlet application (WEB-INF/elbedor-portlet.xml).
 */
@XmlRootElement(name = "elbedor-portlet-app")
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBElbedorPortletApplication {

	/**
	 * Initialized to an empty list so the getters and isSetPortlet also work when the document has
	 * no portlet element.
	 */
	@XmlElement(name = "portlet")
	protected List<JAXBElbedorPortlet> portlet = new Vector<JAXBElbedorPortlet>();

	@XmlElement(name = "plugin")
	protected List<JAXBElbedorPlugin> plugin = new Vector<JAXBElbedorPlugin>();

	public boolean isSetPortlet() {
		return !portlet.isEmpty();
	}

	public JAXBElbedorPortlet[] getPortlet() {
		return portlet.toArray(new JAXBElbedorPortlet[portlet.size()]);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getPortletLength() - 1.
	 */
	public JAXBElbedorPortlet getPortlet(int index) {
		return portlet.get(index);
	}

	public int getPortletLength() {
		return portlet.size();
	}

	public boolean isSetPlugin() {
		return !plugin.isEmpty();
	}

	public JAXBElbedorPlugin[] getPlugin() {
		return plugin.toArray(new JAXBElbedorPlugin[plugin.size()]);
	}
}
