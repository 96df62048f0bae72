package com.elbedor.portalnode.portal;

import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the rendered output of cachable portlets, per HTTP session and module.
 */
public class PortletCache {

	private static final Map<String, Map<String, Entry>> cache = new HashMap<String, Map<String, Entry>>();

	private static class Entry {
		String output;

		long expires;
	}

	/**
	 * Get the cached output of a module
	 * @param sessionId session id
	 * @param portlet module
	 * @return output or null if nothing valid is cached
	 */
	public static synchronized String get(String sessionId, ElbedorPortlet portlet) {
		Map<String, Entry> sessionCache = cache.get(sessionId);
		Entry entry = sessionCache != null ? sessionCache.get(portlet.getModuleId()) : null;
		if (entry == null) {
			return null;
		}
		if (entry.expires >= 0 && entry.expires < System.currentTimeMillis()) {
			sessionCache.remove(portlet.getModuleId());
			return null;
		}
		return entry.output;
	}

	/**
	 * Cache the output of a module
	 * @param sessionId session id
	 * @param portlet module
	 * @param output output
	 * @param expirationSeconds seconds the output stays valid (-1: until cleared)
	 */
	public static synchronized void put(String sessionId, ElbedorPortlet portlet, String output, int expirationSeconds) {
		Map<String, Entry> sessionCache = cache.get(sessionId);
		if (sessionCache == null) {
			sessionCache = new HashMap<String, Entry>();
			cache.put(sessionId, sessionCache);
		}
		Entry entry = new Entry();
		entry.output = output;
		entry.expires = expirationSeconds < 0 ? -1 : System.currentTimeMillis() + expirationSeconds * 1000L;
		sessionCache.put(portlet.getModuleId(), entry);
	}

	/**
	 * Clear the cache of a session
	 * @param sessionId session id
	 */
	public static synchronized void clearCache(String sessionId) {
		cache.remove(sessionId);
	}

	/**
	 * Clear the cached output of a module
	 * @param sessionId session id
	 * @param portlet module
	 */
	public static synchronized void clearCache(String sessionId, ElbedorPortlet portlet) {
		Map<String, Entry> sessionCache = cache.get(sessionId);
		if (sessionCache != null) {
			sessionCache.remove(portlet.getModuleId());
		}
	}
}
