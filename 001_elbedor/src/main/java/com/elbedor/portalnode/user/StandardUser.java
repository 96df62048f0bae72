package com.elbedor.portalnode.user;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.portalnode.auth.AuthenticatedUser;
import com.elbedor.portalnode.auth.AuthenticationSystem;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain user with an id and attributes.
 */
public class StandardUser implements AuthenticatedUser, Resolvable {

	private String id;

	private boolean anonymous = false;

	private Map attributes = new HashMap();

	private AuthenticationSystem authenticationSystem;

	/**
	 * Create a user
	 * @param id id (null for anonymous users)
	 */
	public StandardUser(String id) {
		this.id = id;
	}

	/**
	 * @param anonymous true for anonymous users
	 */
	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	/**
	 * @param authenticationSystem system that created the user
	 */
	public void setAuthenticationSystem(AuthenticationSystem authenticationSystem) {
		this.authenticationSystem = authenticationSystem;
	}

	/**
	 * Set an attribute
	 * @param name name
	 * @param value value
	 */
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * @see com.elbedor.api.lib.auth.ElbedorUser#getId()
	 */
	public String getId() {
		return id;
	}

	/**
	 * @see AuthenticatedUser#isLoggedIn()
	 */
	public boolean isLoggedIn() {
		return !anonymous && id != null;
	}

	/**
	 * @see AuthenticatedUser#isAnonymous()
	 */
	public boolean isAnonymous() {
		return anonymous;
	}

	/**
	 * @see AuthenticatedUser#getAuthenticationSystem()
	 */
	public AuthenticationSystem getAuthenticationSystem() {
		return authenticationSystem;
	}

	/**
	 * @see Resolvable#getProperty(String)
	 */
	public Object getProperty(String key) {
		if ("id".equals(key)) {
			return id;
		}
		if ("isloggedin".equals(key)) {
			return Boolean.valueOf(isLoggedIn());
		}
		return attributes.get(key);
	}

	/**
	 * @see Resolvable#get(String)
	 */
	public Object get(String key) {
		return getProperty(key);
	}

	/**
	 * @see Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return true;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "StandardUser {" + id + (anonymous ? ", anonymous" : "") + "}";
	}
}
