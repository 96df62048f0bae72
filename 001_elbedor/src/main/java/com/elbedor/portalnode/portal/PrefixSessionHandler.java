package com.elbedor.portalnode.portal;

import java.util.Enumeration;
import java.util.Vector;
import javax.servlet.http.HttpSession;

/**
 * Session handler that stores its attributes in the HTTP session under a prefix (e.g. "a." for
 * the anonymous and "l." for the logged in portal).
 */
public class PrefixSessionHandler implements SessionHandler {

	/**
	 * prefix of the attribute names
	 */
	protected String prefix;

	/**
	 * the HTTP session
	 */
	protected HttpSession session;

	/**
	 * Create an instance
	 * @param prefix prefix of the attribute names
	 * @param session HTTP session
	 */
	public PrefixSessionHandler(String prefix, HttpSession session) {
		this.prefix = prefix;
		this.session = session;
	}

	/**
	 * @see SessionHandler#getAttribute(String)
	 */
	public Object getAttribute(String name) {
		return session.getAttribute(prefix + name);
	}

	/**
	 * @see SessionHandler#setAttribute(String, Object)
	 */
	public void setAttribute(String name, Object value) {
		session.setAttribute(prefix + name, value);
	}

	/**
	 * @see SessionHandler#removeAttribute(String)
	 */
	public void removeAttribute(String name) {
		session.removeAttribute(prefix + name);
	}

	/**
	 * @see SessionHandler#getAttributeNames()
	 */
	public Enumeration<String> getAttributeNames() {
		Vector<String> names = new Vector<String>();
		for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			if (name.startsWith(prefix)) {
				names.add(name.substring(prefix.length()));
			}
		}
		return names.elements();
	}

	/**
	 * @see SessionHandler#removeAll()
	 */
	public void removeAll() {
		for (Enumeration e = getAttributeNames(); e.hasMoreElements();) {
			removeAttribute((String) e.nextElement());
		}
	}

	/**
	 * @see SessionHandler#getId()
	 */
	public String getId() {
		return session.getId();
	}
}
