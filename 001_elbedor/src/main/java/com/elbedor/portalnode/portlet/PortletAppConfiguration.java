package com.elbedor.portalnode.portlet;

import com.elbedor.api.lib.exception.NodeException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.xml.XMLConstants;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

/**
 * The configuration of a portlet application (portlet.xml).
 */
@XmlRootElement(name = "portlet-app")
@XmlAccessorType(XmlAccessType.FIELD)
public class PortletAppConfiguration {

	/**
	 * A public render parameter supported by a portlet, as set by
	 * {@link PortletAppConfiguration#setPublicRenderParamValues(String, Map, Map)}
	 */
	public static class SupportedPublicRenderParameter {
		/**
		 * identifier of the parameter in the portlet
		 */
		public String identifier;

		/**
		 * name of the parameter
		 */
		public QName name;

		/**
		 * true when the value changed
		 */
		public boolean modified;
	}

	/**
	 * definition of a public render parameter
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PublicRenderParameter {
		@XmlElement
		public String identifier;

		@XmlElement
		public QName qname;

		@XmlElement
		public String name;
	}

	@XmlAttribute
	protected String version;

	@XmlElement(name = "portlet")
	protected List<PortletConfiguration> portlet = new Vector<PortletConfiguration>();

	@XmlElement(name = "default-namespace")
	protected String defaultNamespace;

	@XmlElement(name = "public-render-parameter")
	protected List<PublicRenderParameter> publicRenderParameter = new Vector<PublicRenderParameter>();

	private transient Map<String, PortletConfiguration> portletsMap;

	/**
	 * @return the portlets
	 */
	public List<PortletConfiguration> getPortlet() {
		return portlet;
	}

	/**
	 * @return map of the portlets by name
	 */
	public synchronized Map<String, PortletConfiguration> getPortletsMap() {
		if (portletsMap == null) {
			portletsMap = new LinkedHashMap<String, PortletConfiguration>();
			for (PortletConfiguration p : portlet) {
				portletsMap.put(p.getName(), p);
			}
		}
		return portletsMap;
	}

	/**
	 * @return default namespace of events and public render parameters
	 */
	public String getDefaultNamespace() {
		return defaultNamespace != null ? defaultNamespace.trim() : XMLConstants.NULL_NS_URI;
	}

	/**
	 * @param name local name of the event (in the default namespace)
	 * @return names of the portlets processing the event
	 */
	public List getEventProcessingPortlets(String name) {
		return getEventProcessingPortlets(new QName(getDefaultNamespace(), name));
	}

	/**
	 * @param qName name of the event
	 * @return names of the portlets processing the event
	 */
	public List getEventProcessingPortlets(QName qName) {
		List<String> names = new Vector<String>();
		for (PortletConfiguration p : portlet) {
			if (p.getProcessingEventQNames(getDefaultNamespace()).contains(qName)) {
				names.add(p.getName());
			}
		}
		return names;
	}

	/**
	 * Get the name of a public render parameter
	 * @param identifier identifier
	 * @return name or null if not defined
	 */
	protected QName getPublicRenderParameterName(String identifier) {
		for (PublicRenderParameter param : publicRenderParameter) {
			if (identifier.equals(param.identifier)) {
				return param.qname != null ? param.qname : new QName(getDefaultNamespace(), param.name.trim());
			}
		}
		return null;
	}

	private PortletConfiguration getPortletConfiguration(String portletName) throws NodeException {
		PortletConfiguration p = getPortletsMap().get(portletName);
		if (p == null) {
			throw new NodeException("portlet {" + portletName + "} is not defined");
		}
		return p;
	}

	/**
	 * Store the values of the public render parameters the portlet supports from its render parameters
	 * @param portletName portlet name
	 * @param renderParameters render parameters set by the portlet
	 * @param publicRenderParameters public render parameters of the portal (changed)
	 * @return the public render parameters found in the render parameters
	 * @throws NodeException if the portlet is not defined
	 */
	public List<SupportedPublicRenderParameter> setPublicRenderParamValues(String portletName, Map<String, String[]> renderParameters,
			Map<QName, String[]> publicRenderParameters) throws NodeException {
		List<SupportedPublicRenderParameter> result = new Vector<SupportedPublicRenderParameter>();
		for (String identifier : getPortletConfiguration(portletName).getSupportedPublicRenderParameters()) {
			identifier = identifier.trim();
			QName name = getPublicRenderParameterName(identifier);
			if (name != null && renderParameters.containsKey(identifier)) {
				SupportedPublicRenderParameter supported = new SupportedPublicRenderParameter();
				supported.identifier = identifier;
				supported.name = name;
				String[] value = renderParameters.get(identifier);
				supported.modified = !Arrays.equals(value, publicRenderParameters.get(name));
				publicRenderParameters.put(name, value);
				result.add(supported);
			}
		}
		return result;
	}

	/**
	 * Get the values of the public render parameters the portlet supports
	 * @param portletName portlet name
	 * @param publicRenderParameters public render parameters of the portal
	 * @return values by identifier
	 * @throws NodeException if the portlet is not defined
	 */
	public Map<String, String[]> getPublicRenderParamValues(String portletName, Map<QName, String[]> publicRenderParameters) throws NodeException {
		Map<String, String[]> values = new HashMap<String, String[]>();
		for (String identifier : getPortletConfiguration(portletName).getSupportedPublicRenderParameters()) {
			QName name = getPublicRenderParameterName(identifier.trim());
			if (name != null && publicRenderParameters.containsKey(name)) {
				values.put(identifier.trim(), publicRenderParameters.get(name));
			}
		}
		return values;
	}

	/**
	 * @param portletName portlet name
	 * @param publicParameters names of public render parameters
	 * @return true if the portlet supports one of them
	 * @throws NodeException if the portlet is not defined
	 */
	public boolean isPortletSupportingPublicRenderParam(String portletName, Collection<QName> publicParameters) throws NodeException {
		for (String identifier : getPortletConfiguration(portletName).getSupportedPublicRenderParameters()) {
			if (publicParameters.contains(getPublicRenderParameterName(identifier.trim()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param portletName portlet name
	 * @param identifiers identifiers of public render parameters of the portlet
	 * @return their names
	 * @throws NodeException if the portlet is not defined
	 */
	public List<QName> getPublicRenderParameters(String portletName, List<String> identifiers) throws NodeException {
		List<String> supported = new Vector<String>();
		for (String s : getPortletConfiguration(portletName).getSupportedPublicRenderParameters()) {
			supported.add(s.trim());
		}
		List<QName> names = new Vector<QName>();
		for (String identifier : identifiers) {
			QName name = getPublicRenderParameterName(identifier);
			if (name != null && supported.contains(identifier)) {
				names.add(name);
			}
		}
		return names;
	}
}
