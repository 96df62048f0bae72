/*
 * Exposes the portal's session to templates as a Changeable: reads return the portal's session
 * objects, except the key "id", which yields the session id, and writes store session objects.
 */
package com.elbedor.portalnode.session;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.portalnode.portal.Portal;

/**
 * $portal.session: objects stored in the portal's session ("id" gives the session id).
 */
public class SessionResolver implements Changeable {

	private Portal portal;

	/**
	 * @param portal portal
	 */
	public SessionResolver(Portal portal) {
		this.portal = portal;
	}

	/**
	 * "id" is checked first, so a session object stored under that name can never be read back
	 * through this resolver.
	 */
	public Object getProperty(String key) {
		if ("id".equals(key)) {
			return portal.getSession().getId();
		}
		return portal.getSessionObject(key);
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}

	/**
	 * Always reports a change, whether or not the stored value differs.
	 */
	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		portal.setSessionObject(name, value);
		return true;
	}
}
