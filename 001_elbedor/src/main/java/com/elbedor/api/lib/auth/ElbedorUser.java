package com.elbedor.api.lib.auth;

/**
 * A user of the portal.
 */
public interface ElbedorUser {

	/**
	 * @return id of the user (null for anonymous users)
	 */
	String getId();
}
