/*
 * Adapts a module's PortletSessionHandler to the PortletSession interface. Portlet-scope attribute
 * calls go to the handler, and application-scope calls go straight to the handler's HTTP session.
 * Id, timing and invalidation always use that HTTP session. The overloads without a scope argument
 * default to portlet scope.
 */
package com.elbedor.portalnode.portal;

import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.portlet.PortletContext;
import javax.portlet.PortletSession;
import javax.servlet.http.HttpSession;

/**
 * The portlet session of a module: portlet scope attributes are kept under the module's prefix,
 * application scope attributes directly in the HTTP session of the portlet application.
 */
public class ElbedorPortletSession implements PortletSession {

	private PortletSessionHandler handler;

	private ElbedorPortletContext context;

	/**
	 * Create an instance
	 * @param handler session handler of the module
	 * @param context context of the module
	 */
	public ElbedorPortletSession(PortletSessionHandler handler, ElbedorPortletContext context) {
		this.handler = handler;
		this.context = context;
	}

	/**
	 * The HTTP session is asked of the handler on each call, not stored when this object is built.
	 */
	private HttpSession session() {
		return handler.getHttpSession();
	}

	public Object getAttribute(String name) {
		return getAttribute(name, PORTLET_SCOPE);
	}

	public Object getAttribute(String name, int scope) {
		// Any scope other than APPLICATION_SCOPE, even an unknown number, is treated as portlet
		// scope and goes to the handler.
		return scope == APPLICATION_SCOPE ? session().getAttribute(name) : handler.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return getAttributeNames(PORTLET_SCOPE);
	}

	public Enumeration<String> getAttributeNames(int scope) {
		return scope == APPLICATION_SCOPE ? session().getAttributeNames() : handler.getAttributeNames();
	}

	public long getCreationTime() {
		return session().getCreationTime();
	}

	public String getId() {
		return session().getId();
	}

	public long getLastAccessedTime() {
		return session().getLastAccessedTime();
	}

	public int getMaxInactiveInterval() {
		return session().getMaxInactiveInterval();
	}

	public void invalidate() {
		// This ends the whole HTTP session, not only this module's portlet-scope attributes.
		session().invalidate();
	}

	public boolean isNew() {
		return session().isNew();
	}

	public void removeAttribute(String name) {
		removeAttribute(name, PORTLET_SCOPE);
	}

	public void removeAttribute(String name, int scope) {
		if (scope == APPLICATION_SCOPE) {
			session().removeAttribute(name);
		} else {
			handler.removeAttribute(name);
		}
	}

	public void setAttribute(String name, Object value) {
		setAttribute(name, value, PORTLET_SCOPE);
	}

	public void setAttribute(String name, Object value, int scope) {
		if (scope == APPLICATION_SCOPE) {
			session().setAttribute(name, value);
		} else {
			handler.setAttribute(name, value);
		}
	}

	public void setMaxInactiveInterval(int interval) {
		session().setMaxInactiveInterval(interval);
	}

	public PortletContext getPortletContext() {
		return context;
	}

	public Map<String, Object> getAttributeMap() {
		return getAttributeMap(PORTLET_SCOPE);
	}

	/**
	 * Builds a snapshot by reading each named attribute once at call time. The returned map is
	 * unmodifiable, so later session changes do not appear in it, and put calls throw
	 * UnsupportedOperationException.
	 */
	public Map<String, Object> getAttributeMap(int scope) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Enumeration<String> e = getAttributeNames(scope); e.hasMoreElements();) {
			String name = e.nextElement();
			map.put(name, getAttribute(name, scope));
		}
		return Collections.unmodifiableMap(map);
	}
}
