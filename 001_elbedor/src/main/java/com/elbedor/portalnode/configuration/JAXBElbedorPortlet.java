/*
 * Binds the settings of one portlet through JAXB field access: its name, templates, start
 * parameters, parameter descriptions and a nested portlet-preferences element holding the
 * preferences-modifier text. Optional child elements stay null when absent, so callers check the
 * matching isSet method before using a getter. Text values are trimmed on read.
 */
package com.elbedor.portalnode.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Portal settings of one portlet in elbedor-portlet.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBElbedorPortlet {

	/**
	 * portlet-preferences: the class of the preferences modifier
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PortletPreferencesType {

		/**
		 * preferences-modifier element
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class PreferencesModifierType {
			/**
			 * XmlValue binds the element's text content, so the preferences modifier is written as
			 * the body of preferences-modifier rather than as an attribute.
			 */
			@XmlValue
			protected String value;

			public String getValue() {
				// Trimming removes the indentation and line breaks that surround the element body
				// in a formatted XML file.
				return value != null ? value.trim() : null;
			}
		}

		@XmlElement(name = "preferences-modifier")
		protected PreferencesModifierType preferencesModifier;

		public boolean isSetPreferencesModifier() {
			return preferencesModifier != null;
		}

		public PreferencesModifierType getPreferencesModifier() {
			return preferencesModifier;
		}
	}

	@XmlElement(name = "portlet-name")
	protected String portletName;

	@XmlElement(name = "templates")
	protected JAXBTemplates templates;

	@XmlElement(name = "start-parameters")
	protected JAXBStartParameters startParameters;

	@XmlElement(name = "parameter-description")
	protected JAXBParameterDescriptions parameterDescription;

	@XmlElement(name = "portlet-preferences")
	protected PortletPreferencesType portletPreferences;

	/**
	 * Trimmed for the same reason; null when the portlet-name element is missing.
	 */
	public String getPortletName() {
		return portletName != null ? portletName.trim() : null;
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

	public boolean isSetParameterDescription() {
		return parameterDescription != null;
	}

	public JAXBParameterDescriptions getParameterDescription() {
		return parameterDescription;
	}

	public boolean isSetPortletPreferences() {
		return portletPreferences != null;
	}

	public PortletPreferencesType getPortletPreferences() {
		return portletPreferences;
	}
}
