package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.response.ContentRepositoryResponse;

/**
 * Resource for content repositories
 */
public interface ContentRepositoryResource {
	/**
	 * Repair the structure of the content repository
	 * @param id content repository id
	 * @param waitMs milliseconds to wait for the repair (0 to wait until done)
	 * @return response with the content repository and the result of the repair
	 * @throws NodeException
	 */
	ContentRepositoryResponse repair(String id, long waitMs) throws NodeException;
}
