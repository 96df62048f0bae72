package com.elbedor.api.lib.resolving;

/**
 * An object whose properties can be resolved by name, e.g. in property paths like "portal.user.name".
 */
public interface Resolvable {

	/**
	 * Get the property with the given name
	 * @param key name of the property
	 * @return value of the property or null
	 */
	Object getProperty(String key);

	/**
	 * Get the property with the given name (same as {@link #getProperty(String)})
	 * @param key name of the property
	 * @return value of the property or null
	 */
	Object get(String key);

	/**
	 * Check whether the object can currently resolve properties
	 * @return true when properties can be resolved
	 */
	boolean canResolve();
}
