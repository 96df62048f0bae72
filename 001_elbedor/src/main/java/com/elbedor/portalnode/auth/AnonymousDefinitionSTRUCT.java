package com.elbedor.portalnode.auth;

import java.util.Map;

/**
 * One anonymous user definition: the authentication system creating it and its parameters.
 */
public class AnonymousDefinitionSTRUCT {

	/**
	 * the authentication system
	 */
	public AuthenticationSTRUCT auth;

	/**
	 * id of the authentication system
	 */
	public String AuthenticationObjectID;

	/**
	 * parameters for creating the anonymous user
	 */
	public Map ParameterMap;
}
