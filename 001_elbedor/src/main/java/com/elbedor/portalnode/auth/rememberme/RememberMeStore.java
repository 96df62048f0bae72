package com.elbedor.portalnode.auth.rememberme;

import com.elbedor.api.lib.exception.NodeException;
import java.util.Properties;

/**
 * Stores the remember-me tokens: a key (stored in a cookie) and the token of the user.
 */
public interface RememberMeStore {

	/**
	 * @param properties configuration of the store
	 * @throws NodeException on configuration errors
	 */
	void init(Properties properties) throws NodeException;

	/**
	 * @param key key
	 * @return user token for the key or null
	 * @throws NodeException
	 */
	String getUserTokenForKey(String key) throws NodeException;

	/**
	 * @param key key
	 * @param userToken token of the user
	 * @throws NodeException if the key already exists
	 */
	void storeKeyWithUserToken(String key, String userToken) throws NodeException;

	/**
	 * @param key key
	 * @throws NodeException
	 */
	void deleteToken(String key) throws NodeException;
}
