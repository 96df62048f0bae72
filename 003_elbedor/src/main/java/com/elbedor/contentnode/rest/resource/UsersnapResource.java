package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.response.UsersnapResponse;

/**
 * Resource for the usersnap settings
 */
public interface UsersnapResource {
	/**
	 * Get the usersnap settings
	 * @return response with the settings
	 * @throws NodeException
	 */
	UsersnapResponse getSettings() throws NodeException;
}
