package com.elbedor.portalnode.templateengine;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletSecurityException;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

/**
 * A portlet URL handed to templates: parameters set in the template go into the wrapped URL,
 * the URL is written by its string form.
 */
public class TemplateURLWrapper implements PortletURL {

	/**
	 * wrapped URL
	 */
	protected PortletURL url;

	/**
	 * Wrap a portlet URL
	 * @param url portlet URL
	 * @throws PortletException when there is no URL to wrap
	 */
	public TemplateURLWrapper(PortletURL url) throws PortletException {
		if (url == null) {
			throw new PortletException("no portlet URL to wrap");
		}
		this.url = url;
	}

	public void setWindowState(WindowState windowState) throws WindowStateException {
		url.setWindowState(windowState);
	}

	public void setPortletMode(PortletMode portletMode) throws PortletModeException {
		url.setPortletMode(portletMode);
	}

	public PortletMode getPortletMode() {
		return url.getPortletMode();
	}

	public WindowState getWindowState() {
		return url.getWindowState();
	}

	public void removePublicRenderParameter(String name) {
		url.removePublicRenderParameter(name);
	}

	public void setParameter(String name, String value) {
		url.setParameter(name, value);
	}

	public void setParameter(String name, String[] values) {
		url.setParameter(name, values);
	}

	public void setParameters(Map<String, String[]> parameters) {
		url.setParameters(parameters);
	}

	public void setSecure(boolean secure) throws PortletSecurityException {
		url.setSecure(secure);
	}

	public Map<String, String[]> getParameterMap() {
		return url.getParameterMap();
	}

	public void write(Writer out) throws IOException {
		url.write(out);
	}

	public void write(Writer out, boolean escapeXML) throws IOException {
		url.write(out, escapeXML);
	}

	public void addProperty(String key, String value) {
		url.addProperty(key, value);
	}

	public void setProperty(String key, String value) {
		url.setProperty(key, value);
	}

	/**
	 * @return the URL
	 */
	public String toString() {
		return url.toString();
	}
}
