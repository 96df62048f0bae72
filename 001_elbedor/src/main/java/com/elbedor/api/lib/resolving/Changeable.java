package com.elbedor.api.lib.resolving;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;

/**
 * A {@link Resolvable} whose properties can also be set.
 */
public interface Changeable extends Resolvable {

	/**
	 * Set the property with the given name
	 * @param name name of the property
	 * @param value new value
	 * @return true when the property was set
	 * @throws InsufficientPrivilegesException when the current user may not change the object
	 */
	boolean setProperty(String name, Object value) throws InsufficientPrivilegesException;
}
