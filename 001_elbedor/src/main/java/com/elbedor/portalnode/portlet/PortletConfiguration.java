package com.elbedor.portalnode.portlet;

import com.elbedor.portalnode.portlet.jaxb.PortletType;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.portlet.PortletMode;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * One portlet of a portlet application (element portlet of portlet.xml).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "portletType")
public class PortletConfiguration extends PortletType {

	/**
	 * @return the name of the portlet
	 */
	public String getName() {
		return portletName != null ? portletName.getValue() : null;
	}

	/**
	 * Get the portlet modes the portlet supports for the mime type (VIEW is always supported)
	 * @param mimeType mime type (null or "*" for all)
	 * @return supported modes
	 */
	public PortletMode[] getSupportedPortletModes(String mimeType) {
		Set<PortletMode> modes = new LinkedHashSet<PortletMode>();
		modes.add(PortletMode.VIEW);
		for (Supports support : supports) {
			String type = support.mimeType != null ? support.mimeType.trim() : "*";
			if (mimeType == null || "*".equals(type) || "*".equals(mimeType) || type.equalsIgnoreCase(mimeType)) {
				for (String mode : support.portletMode) {
					modes.add(new PortletMode(mode.trim()));
				}
			}
		}
		return modes.toArray(new PortletMode[modes.size()]);
	}

	/**
	 * @return the default preferences
	 */
	public Map<String, String[]> getDefaultPreferences() {
		Map<String, String[]> defaults = new HashMap<String, String[]>();
		if (portletPreferences != null) {
			for (Preference preference : portletPreferences.preference) {
				defaults.put(preference.name, preference.value.toArray(new String[preference.value.size()]));
			}
		}
		return defaults;
	}

	/**
	 * @param key preference name
	 * @return true when the preference is read only
	 */
	public boolean isReadOnlyPreference(String key) {
		if (portletPreferences != null) {
			for (Preference preference : portletPreferences.preference) {
				if (preference.name.equals(key)) {
					return Boolean.TRUE.equals(preference.readOnly);
				}
			}
		}
		return false;
	}

	/**
	 * @return init parameters
	 */
	public Map<String, String> getInitParameters() {
		Map<String, String> params = new HashMap<String, String>();
		for (InitParam param : initParam) {
			params.put(param.name, param.value);
		}
		return params;
	}

	/**
	 * @return title of the portlet (portlet-info) or null
	 */
	public String getTitle() {
		return portletInfo != null ? portletInfo.title : null;
	}

	/**
	 * @return name of the resource bundle or null
	 */
	public String getResourceBundle() {
		return resourceBundle;
	}

	/**
	 * @return supported locales
	 */
	public List<Locale> getSupportedLocales() {
		List<Locale> locales = new java.util.Vector<Locale>();
		for (String locale : supportedLocale) {
			locales.add(Locale.forLanguageTag(locale.trim().replace('_', '-')));
		}
		return locales;
	}

	/**
	 * @return identifiers of the supported public render parameters
	 */
	public List<String> getSupportedPublicRenderParameters() {
		return supportedPublicRenderParameter;
	}

	/**
	 * @param defaultNamespace default namespace of the application
	 * @return names of the events the portlet processes
	 */
	public List<QName> getProcessingEventQNames(String defaultNamespace) {
		return toQNames(supportedProcessingEvent, defaultNamespace);
	}

	/**
	 * @param defaultNamespace default namespace of the application
	 * @return names of the events the portlet publishes
	 */
	public List<QName> getPublishingEventQNames(String defaultNamespace) {
		return toQNames(supportedPublishingEvent, defaultNamespace);
	}

	private static List<QName> toQNames(List<EventReference> references, String defaultNamespace) {
		List<QName> names = new java.util.Vector<QName>();
		for (EventReference reference : references) {
			names.add(reference.qname != null ? reference.qname : new QName(defaultNamespace, reference.name.trim()));
		}
		return names;
	}
}
