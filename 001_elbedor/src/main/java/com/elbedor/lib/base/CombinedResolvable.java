package com.elbedor.lib.base;

import com.elbedor.api.lib.resolving.Resolvable;

/**
 * A resolvable that combines several resolvables: a property is taken from the first of them that
 * resolves it (not null).
 */
public class CombinedResolvable implements Resolvable {

	/**
	 * the combined resolvables in the order they are asked
	 */
	private Resolvable[] resolvables;

	/**
	 * Create an instance
	 * @param resolvables resolvables to combine (null entries are skipped)
	 */
	public CombinedResolvable(Resolvable[] resolvables) {
		this.resolvables = resolvables != null ? resolvables : new Resolvable[0];
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		return get(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
	 */
	public Object get(String key) {
		for (int i = 0; i < resolvables.length; i++) {
			if (resolvables[i] != null) {
				Object value = resolvables[i].get(key);

				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
	 */
	public boolean canResolve() {
		for (int i = 0; i < resolvables.length; i++) {
			if (resolvables[i] != null && resolvables[i].canResolve()) {
				return true;
			}
		}
		return false;
	}
}
