/*
 * Binds one plugin element of the portlet application settings through JAXB field access. The
 * getters trim the name and class text so surrounding whitespace in the XML does not reach the
 * caller. The isSet methods tell an absent optional element from a present one.
 */
package com.elbedor.portalnode.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A plugin in elbedor-portlet.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBElbedorPlugin {

	@XmlElement(name = "plugin-name")
	protected String pluginName;

	@XmlElement(name = "plugin-class")
	protected String pluginClass;

	@XmlElement(name = "templates")
	protected JAXBTemplates templates;

	@XmlElement(name = "start-parameters")
	protected JAXBStartParameters startParameters;

	public String getPluginName() {
		// Returns null rather than an empty string when the plugin-name element is missing.
		return pluginName != null ? pluginName.trim() : null;
	}

	public String getPluginClass() {
		return pluginClass != null ? pluginClass.trim() : null;
	}

	public boolean isSetTemplates() {
		return templates != null;
	}

	public JAXBTemplates getTemplates() {
		return templates;
	}

	public boolean isSetStartParameters() {
		return startParameters != null;
	}

	public JAXBStartParameters getStartParameters() {
		return startParameters;
	}
}
