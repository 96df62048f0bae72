package com.elbedor.contentnode.activiti.session;

import org.activiti.engine.impl.identity.Authentication;

/**
 * Helper class that handles setting and unsetting of
 * the authenticated user ID inside a try body.
 *
 */
public class AuthTrx implements AutoCloseable {

	public AuthTrx(String userId) {
		Authentication.setAuthenticatedUserId(userId);

	}

	@Override
	public void close() throws Exception {
		Authentication.setAuthenticatedUserId(null);
	}

}
