package com.elbedor.lib.base;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.elbedor.api.lib.resolving.Resolvable;

/**
 * Resolvable (and read-only map) over the entries of a map.
 */
public class MapResolver extends AbstractMap implements Resolvable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The resolved properties
	 */
	protected Map properties;

	/**
	 * Create a resolver over the given map
	 * @param properties map of properties (null for an empty map)
	 */
	public MapResolver(Map properties) {
		this.properties = properties != null ? properties : new HashMap();
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
	 */
	public Object get(String key) {
		return properties.get(key);
	}

	/**
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public Object get(Object key) {
		return properties.get(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return true;
	}

	/**
	 * @see java.util.AbstractMap#entrySet()
	 */
	@Override
	public Set entrySet() {
		return properties.entrySet();
	}
}
