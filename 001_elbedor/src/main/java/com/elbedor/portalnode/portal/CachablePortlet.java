package com.elbedor.portalnode.portal;

/**
 * A portlet whose output may be cached for some seconds.
 */
public interface CachablePortlet {

	/**
	 * @return expiration time of cached output in seconds (0: no caching, -1: never expires)
	 */
	int getExpirationDate();
}
