package com.elbedor.portalnode.user;

import com.elbedor.api.lib.auth.ElbedorUser;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.user.DuplicateUserTypeException;
import com.elbedor.portalnode.auth.AuthenticatedUser;
import com.elbedor.portalnode.auth.AuthenticationSystem;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The users of one request, one per authentication system; the default system's user
 * represents the repository (id, logged in state). $portal.user.&lt;systemid&gt; resolves the
 * user of a system, other keys are resolved on the default user.
 */
public class UserRepository implements AuthenticatedUser, Resolvable {

	private Map<String, ElbedorUser> users = new LinkedHashMap<String, ElbedorUser>();

	private Map<String, Map> mappings = new LinkedHashMap<String, Map>();

	private String defaultId;

	/**
	 * Add the user of an authentication system
	 * @param user user
	 * @param authId id of the authentication system
	 * @param mapping attribute mappings of the system
	 * @throws DuplicateUserTypeException if a user of the system was already added
	 */
	public void addUser(ElbedorUser user, String authId, Map mapping) throws DuplicateUserTypeException {
		if (users.containsKey(authId)) {
			throw new DuplicateUserTypeException("user repository already holds a user of {" + authId + "}");
		}
		users.put(authId, user);
		mappings.put(authId, mapping);
	}

	/**
	 * @param authId id of the default authentication system
	 */
	public void setDefault(String authId) {
		this.defaultId = authId;
	}

	/**
	 * @return the user of the default system (or null)
	 */
	public ElbedorUser getDefaultUser() {
		return defaultId != null ? users.get(defaultId) : null;
	}

	/**
	 * @param authId id of an authentication system
	 * @return its user or null
	 */
	public ElbedorUser getUser(String authId) {
		return users.get(authId);
	}

	/**
	 * @see ElbedorUser#getId()
	 */
	public String getId() {
		ElbedorUser user = getDefaultUser();
		return user != null ? user.getId() : null;
	}

	/**
	 * @see AuthenticatedUser#isLoggedIn()
	 */
	public boolean isLoggedIn() {
		ElbedorUser user = getDefaultUser();
		return user instanceof AuthenticatedUser ? ((AuthenticatedUser) user).isLoggedIn() : user != null && user.getId() != null;
	}

	/**
	 * @see AuthenticatedUser#isAnonymous()
	 */
	public boolean isAnonymous() {
		ElbedorUser user = getDefaultUser();
		return user instanceof AuthenticatedUser ? ((AuthenticatedUser) user).isAnonymous() : user == null;
	}

	/**
	 * @see AuthenticatedUser#getAuthenticationSystem()
	 */
	public AuthenticationSystem getAuthenticationSystem() {
		ElbedorUser user = getDefaultUser();
		return user instanceof AuthenticatedUser ? ((AuthenticatedUser) user).getAuthenticationSystem() : null;
	}

	/**
	 * @see Resolvable#getProperty(String)
	 */
	public Object getProperty(String key) {
		if (users.containsKey(key)) {
			return users.get(key);
		}
		if ("id".equals(key)) {
			return getId();
		}
		if ("isloggedin".equals(key)) {
			return Boolean.valueOf(isLoggedIn());
		}
		ElbedorUser user = getDefaultUser();
		Map mapping = defaultId != null ? mappings.get(defaultId) : null;
		String mapped = mapping != null && mapping.containsKey(key) ? (String) mapping.get(key) : key;
		return user instanceof Resolvable ? ((Resolvable) user).get(mapped) : null;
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
		return "UserRepository {default " + defaultId + ": " + getDefaultUser() + ", users " + users.keySet() + "}";
	}
}
