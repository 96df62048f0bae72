package com.elbedor.contentnode.rest.model.response;

import java.util.Map;

/**
 * Response that holds the staging status of its objects (in the content package given with the request), by object key
 * @param <T> type of the object keys
 */
public interface StagingResponse<T> {
	/**
	 * Get the staging status by object key
	 * @return staging status by object key, null if no content package was given
	 */
	Map<T, StagingStatus> getStagingStatus();

	/**
	 * Set the staging status by object key
	 * @param stagingStatus staging status by object key
	 */
	void setStagingStatus(Map<T, StagingStatus> stagingStatus);
}
