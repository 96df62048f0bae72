package com.elbedor.portalnode.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates (and keeps) the authentication system instances by their configuration.
 */
public class AuthenticationManagerFactory {

	private static Map<AuthenticationSTRUCT, AuthenticationSystem> systems = new HashMap<AuthenticationSTRUCT, AuthenticationSystem>();

	/**
	 * Get the initialized authentication system for the configuration
	 * @param auth configuration
	 * @return system or null if it could not be initialized
	 * @throws ClassNotFoundException if the class does not exist or is no authentication system
	 */
	public static synchronized AuthenticationSystem getAuthenticationSystem(AuthenticationSTRUCT auth) throws ClassNotFoundException {
		AuthenticationSystem system = systems.get(auth);
		if (system == null) {
			Class clazz = Class.forName(auth.ClassName);
			if (!AuthenticationSystem.class.isAssignableFrom(clazz)) {
				throw new ClassNotFoundException(auth.ClassName + " is no " + AuthenticationSystem.class.getName());
			}
			try {
				system = (AuthenticationSystem) clazz.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new ClassNotFoundException("cannot create " + auth.ClassName, e);
			}
			if (!system.init(auth)) {
				return null;
			}
			systems.put(auth, system);
		}
		return system;
	}
}
