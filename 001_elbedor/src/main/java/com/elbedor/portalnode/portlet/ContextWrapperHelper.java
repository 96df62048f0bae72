package com.elbedor.portalnode.portlet;

import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.Resolvable;

/**
 * Wraps objects handed into template or expression contexts.
 */
public class ContextWrapperHelper {

	private ContextWrapperHelper() {
	}

	/**
	 * Wrap an object: changeables get a {@link ContextChangeableWrapper}, other resolvables a
	 * {@link ContextResolvableWrapper}, other objects are
	 * returned as they are.
	 * @param object object
	 * @param owner module in whose context the object is used (may be null)
	 * @return wrapped object
	 */
	public static Object wrapObject(Object object, Object owner) {
		if (object instanceof Changeable && !(object instanceof ContextResolvableWrapper)) {
			return new ContextChangeableWrapper((Changeable) object, owner);
		}
		if (object instanceof Resolvable && !(object instanceof ContextResolvableWrapper)) {
			return new ContextResolvableWrapper((Resolvable) object, owner);
		}
		return object;
	}
}
