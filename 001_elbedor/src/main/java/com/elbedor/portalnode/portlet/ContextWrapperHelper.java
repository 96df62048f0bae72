package com.elbedor.portalnode.portlet;

import com.elbedor.api.lib.resolving.Resolvable;

/**
 * Wraps objects handed into template or expression contexts.
 */
public class ContextWrapperHelper {

	private ContextWrapperHelper() {
	}

	/**
	 * Wrap an object: resolvables get a {@link ContextResolvableWrapper}, other objects are
	 * returned as they are.
	 * @param object object
	 * @param owner module in whose context the object is used (may be null)
	 * @return wrapped object
	 */
	public static Object wrapObject(Object object, Object owner) {
		if (object instanceof Resolvable && !(object instanceof ContextResolvableWrapper)) {
			return new ContextResolvableWrapper((Resolvable) object, owner);
		}
		return object;
	}
}
