package com.elbedor.portalnode.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of one authentication system (section authentication, element system).
 */
public class AuthenticationSTRUCT {

	/**
	 * true for the default authentication system
	 */
	public boolean DefaultID = false;

	/**
	 * id of the authentication system
	 */
	public String id;

	/**
	 * class name of the authentication system
	 */
	public String ClassName;

	private Map parameterMap = new HashMap();

	private Map mappings = new HashMap();

	/**
	 * @return attribute mappings of the users of this system
	 */
	public Map getMappings() {
		return mappings;
	}

	/**
	 * @return parameters of the system
	 */
	public Map getParameterMap() {
		return parameterMap;
	}
}
