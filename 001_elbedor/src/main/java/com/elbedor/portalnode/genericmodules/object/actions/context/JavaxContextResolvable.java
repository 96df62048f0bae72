package com.elbedor.portalnode.genericmodules.object.actions.context;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

/**
 * The base object "javax" of expressions and actions: the current portlet request. Properties:
 * request (the PortletRequest), parameters (single request parameters by name), parametervalues
 * (all values by name), session (attributes of the portlet session), user (remote user name).
 */
public class JavaxContextResolvable implements Resolvable {

	/**
	 * the object the context belongs to (a view or null)
	 */
	private Object owner;

	/**
	 * Create an instance
	 * @param owner view the context belongs to (may be null)
	 */
	public JavaxContextResolvable(Object owner) {
		this.owner = owner;
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		return get(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
	 */
	public Object get(String key) {
		PortletRequest request = PortletRequestContext.getPortletRequest();

		if (request == null) {
			return null;
		}
		if ("portlet".equals(key)) {
			// javax.portlet.request.parameters.<name> (the form the callable actions map their input with)
			return new MapResolver(java.util.Collections.singletonMap("request", this));
		} else if ("request".equals(key)) {
			return request;
		} else if ("parameters".equals(key) || "parametervalues".equals(key)) {
			Map values = new HashMap();

			for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();

				values.put(name, "parameters".equals(key) ? request.getParameter(name) : request.getParameterValues(name));
			}
			return new MapResolver(values);
		} else if ("session".equals(key)) {
			PortletSession session = request.getPortletSession(false);
			Map values = new HashMap();

			if (session != null) {
				for (Enumeration e = session.getAttributeNames(); e.hasMoreElements();) {
					String name = (String) e.nextElement();

					values.put(name, session.getAttribute(name));
				}
			}
			return new MapResolver(values);
		} else if ("user".equals(key)) {
			return request.getRemoteUser();
		} else if ("owner".equals(key)) {
			return owner;
		}
		return null;
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return true;
	}
}
