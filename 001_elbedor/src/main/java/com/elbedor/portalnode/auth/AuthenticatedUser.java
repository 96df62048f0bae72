package com.elbedor.portalnode.auth;

import com.elbedor.api.lib.auth.ElbedorUser;

/**
 * The user of a portal.
 */
public interface AuthenticatedUser extends ElbedorUser {

	/**
	 * @return true when the user logged in
	 */
	boolean isLoggedIn();

	/**
	 * @return true for anonymous users
	 */
	boolean isAnonymous();

	/**
	 * @return the authentication system that created the user (may be null)
	 */
	AuthenticationSystem getAuthenticationSystem();
}
