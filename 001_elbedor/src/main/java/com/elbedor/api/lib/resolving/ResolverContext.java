package com.elbedor.api.lib.resolving;

/**
 * A named source of base objects for resolving property paths outside of a request specific
 * resolver (e.g. "portal" for the portal of the current request).
 */
public interface ResolverContext {

	/**
	 * @return the base object of the context in the current thread (may be null)
	 */
	Object getBaseObject();
}
