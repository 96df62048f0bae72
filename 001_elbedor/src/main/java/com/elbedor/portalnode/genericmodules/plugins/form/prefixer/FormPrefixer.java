/*
 * Builds and reads dotted request parameter names for one form element. Each prefixer holds its
 * element's path, and child prefixers extend it by one name. Encoded names pass through the form's
 * shared mapper, so a field mapped to another posted name is emitted under that name. Action URLs
 * addressed to the path can only be made while a MimeResponse is current.
 */
package com.elbedor.portalnode.genericmodules.plugins.form.prefixer;

import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Iterator;
import java.util.Map;

import javax.portlet.MimeResponse;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;

/**
 * Prefixer of a path of dot separated names.
 */
public class FormPrefixer implements Prefixer {

	private String path;

	private ResponseNamespacePrefixMapper mapper;

	/**
	 * Create an instance
	 * @param path path ("" for the root)
	 * @param mapper mapper of the form
	 */
	public FormPrefixer(String path, ResponseNamespacePrefixMapper mapper) {
		this.path = path;
		this.mapper = mapper;
	}

	public String encode(String name) {
		// The root path "" gives the bare name; otherwise, e.g., path "c.name" and name "v" look
		// up "c.name.v" in the mapper.
		return mapper.getPostName(path.length() == 0 ? name : path + "." + name);
	}

	public String getParameterName(String name) {
		return encode(name);
	}

	public String decode(String parameterName) {
		if (parameterName == null) {
			return null;
		}
		if (path.length() == 0) {
			return parameterName;
		}
		// Strips the path and its dot, e.g. "c.name.v" with path "c.name" gives "v"; names outside
		// the path give null.
		return parameterName.startsWith(path + ".") ? parameterName.substring(path.length() + 1) : null;
	}

	public Prefixer getPrefixer(String name) {
		return new FormPrefixer(path.length() == 0 ? name : path + "." + name, mapper);
	}

	public PortletURL getActionUrl(String action, Object element, Object value) {
		PortletResponse response = PortletRequestContext.getPortletResponse();

		if (!(response instanceof MimeResponse)) {
			throw new IllegalStateException("action urls can only be created while rendering");
		}
		PortletURL url = ((MimeResponse) response).createActionURL();

		url.setParameter("ac", path);
		url.setParameter("an", action);
		if (value instanceof Map) {
			for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();

				url.setParameter(getParameterName(String.valueOf(entry.getKey())), String.valueOf(entry.getValue()));
			}
		} else if (value != null) {
			url.setParameter(getParameterName("value"), value.toString());
		}
		return url;
	}

	public ResponseNamespacePrefixMapper getMapper() {
		return mapper;
	}

	public String toString() {
		return path;
	}
}
