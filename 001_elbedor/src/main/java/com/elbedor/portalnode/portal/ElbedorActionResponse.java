package com.elbedor.portalnode.portal;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.portlet.ActionResponse;
import javax.portlet.Event;
import javax.portlet.PortletConfig;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.Cookie;
import javax.xml.namespace.QName;
import org.w3c.dom.Element;

/**
 * The action response of a module: collects redirect, render parameters, mode and window state
 * changes, removed public render parameters and events for the portal.
 */
public class ElbedorActionResponse implements ActionResponse {

	/**
	 * id of the module
	 */
	protected String moduleId;

	/**
	 * id of the pbox (or position)
	 */
	protected String pboxId;

	/**
	 * config of the module
	 */
	protected PortletConfig portletConfig;

	private String redirectLocation;

	private Map<String, String[]> renderParameters = new HashMap<String, String[]>();

	private List<String> removedPublicRenderParams = new Vector<String>();

	private PortletMode portletMode;

	private WindowState windowState;

	private List<Event> events = new Vector<Event>();

	private Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Create an instance
	 * @param moduleId id of the module
	 * @param pboxId id of the pbox
	 * @param portletConfig config of the module
	 */
	public ElbedorActionResponse(String moduleId, String pboxId, PortletConfig portletConfig) {
		this.moduleId = moduleId;
		this.pboxId = pboxId;
		this.portletConfig = portletConfig;
	}

	/**
	 * @return location of a redirect or null
	 */
	public String getRedirectLocation() {
		return redirectLocation;
	}

	/**
	 * @return the removed public render parameters
	 */
	public List<String> getRemovedPublicRenderParams() {
		return removedPublicRenderParams;
	}

	/**
	 * @return true when events were set
	 */
	public boolean isEventsSet() {
		return !events.isEmpty();
	}

	/**
	 * @return the events that were set
	 */
	public List<Event> getEvents() {
		return events;
	}

	/**
	 * @return the properties set on the response
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public void sendRedirect(String location) throws IOException {
		redirectLocation = location;
	}

	public void sendRedirect(String location, String renderUrlParamName) throws IOException {
		redirectLocation = location;
	}

	public void setWindowState(WindowState windowState) throws WindowStateException {
		this.windowState = windowState;
	}

	public void setPortletMode(PortletMode portletMode) throws PortletModeException {
		this.portletMode = portletMode;
	}

	public void setRenderParameters(Map<String, String[]> parameters) {
		renderParameters = new HashMap<String, String[]>(parameters);
	}

	public void setRenderParameter(String key, String value) {
		renderParameters.put(key, new String[] { value });
	}

	public void setRenderParameter(String key, String[] values) {
		renderParameters.put(key, values);
	}

	public void setEvent(final QName name, final Serializable value) {
		events.add(new Event() {
			public QName getQName() {
				return name;
			}

			public String getName() {
				return name.getLocalPart();
			}

			public Serializable getValue() {
				return value;
			}
		});
	}

	public void setEvent(String name, Serializable value) {
		String namespace = portletConfig != null ? portletConfig.getDefaultNamespace() : null;
		setEvent(new QName(namespace != null ? namespace : javax.xml.XMLConstants.NULL_NS_URI, name), value);
	}

	public Map<String, String[]> getRenderParameterMap() {
		return renderParameters;
	}

	public PortletMode getPortletMode() {
		return portletMode;
	}

	public WindowState getWindowState() {
		return windowState;
	}

	public void removePublicRenderParameter(String name) {
		removedPublicRenderParams.add(name);
	}

	public void addProperty(Cookie cookie) {
		properties.put(cookie.getName(), cookie.getValue());
	}

	public void addProperty(String key, Element element) {
		properties.put(key, element.getTextContent());
	}

	public void addProperty(String key, String value) {
		properties.put(key, value);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public String encodeURL(String path) {
		return path;
	}

	public String getNamespace() {
		return "elbedor_" + moduleId + "_";
	}

	public Element createElement(String tagName) {
		try {
			return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(tagName);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
