package com.elbedor.api.lib.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named cache region held in memory. Entries can be put directly or into named groups.
 */
public class PortalCache {

	private static final Map<String, PortalCache> regions = new ConcurrentHashMap<String, PortalCache>();

	private final String region;

	private final Map<Object, Object> entries = new ConcurrentHashMap<Object, Object>();

	private final Map<String, Map<Object, Object>> groups = new ConcurrentHashMap<String, Map<Object, Object>>();

	/**
	 * Get the cache of a region (created on first use)
	 * @param region name of the region
	 * @return cache
	 * @throws PortalCacheException if the region name is empty
	 */
	public static PortalCache getCache(String region) throws PortalCacheException {
		if (region == null || region.length() == 0) {
			throw new PortalCacheException("no cache region given");
		}
		return regions.computeIfAbsent(region, PortalCache::new);
	}

	private PortalCache(String region) {
		this.region = region;
	}

	/**
	 * @param key key
	 * @return cached value or null
	 * @throws PortalCacheException
	 */
	public Object get(Object key) throws PortalCacheException {
		return key != null ? entries.get(key) : null;
	}

	/**
	 * @param key key
	 * @param value value (null removes the entry)
	 * @throws PortalCacheException
	 */
	public void put(Object key, Object value) throws PortalCacheException {
		if (value == null) {
			entries.remove(key);
		} else {
			entries.put(key, value);
		}
	}

	/**
	 * @param key key
	 * @throws PortalCacheException
	 */
	public void remove(Object key) throws PortalCacheException {
		entries.remove(key);
	}

	/**
	 * Remove all entries and groups
	 * @throws PortalCacheException
	 */
	public void clear() throws PortalCacheException {
		entries.clear();
		groups.clear();
	}

	/**
	 * @param group group name
	 * @param key key
	 * @return cached value or null
	 * @throws PortalCacheException
	 */
	public Object getFromGroup(String group, Object key) throws PortalCacheException {
		Map<Object, Object> groupMap = groups.get(group);
		return groupMap != null ? groupMap.get(key) : null;
	}

	/**
	 * @param group group name
	 * @param key key
	 * @param value value
	 * @throws PortalCacheException
	 */
	public void putIntoGroup(String group, Object key, Object value) throws PortalCacheException {
		groups.computeIfAbsent(group, g -> new ConcurrentHashMap<Object, Object>()).put(key, value);
	}

	/**
	 * Remove a group
	 * @param group group name
	 * @throws PortalCacheException
	 */
	public void clearGroup(String group) throws PortalCacheException {
		groups.remove(group);
	}

	public String toString() {
		return "PortalCache {" + region + "}";
	}
}
