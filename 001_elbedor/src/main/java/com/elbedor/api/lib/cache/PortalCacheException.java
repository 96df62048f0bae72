package com.elbedor.api.lib.cache;

/**
 * Error of a portal cache.
 */
public class PortalCacheException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message message
	 */
	public PortalCacheException(String message) {
		super(message);
	}
}
