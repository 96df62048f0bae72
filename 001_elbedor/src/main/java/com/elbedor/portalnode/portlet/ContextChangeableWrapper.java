package com.elbedor.portalnode.portlet;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Changeable;

/**
 * Wraps a changeable handed into a template or expression context (see {@link ContextResolvableWrapper});
 * properties can be set through the wrapper.
 */
public class ContextChangeableWrapper extends ContextResolvableWrapper implements Changeable {

	/**
	 * Create the wrapper
	 * @param wrapped wrapped changeable
	 * @param owner module in whose context the object is used (may be null)
	 */
	public ContextChangeableWrapper(Changeable wrapped, Object owner) {
		super(wrapped, owner);
	}

	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		return ((Changeable) wrapped).setProperty(name, value);
	}
}
