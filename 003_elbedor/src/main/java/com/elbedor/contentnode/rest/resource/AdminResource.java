package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.request.ContentMaintenanceActionRequest;
import com.elbedor.contentnode.rest.model.response.DirtQueueEntryList;
import com.elbedor.contentnode.rest.model.response.DirtQueueSummaryResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.PublishQueueResponse;

/**
 * Resource for the administration of the contents: publish queue and dirt queue
 */
public interface AdminResource {
	/**
	 * Get the numbers of objects in the publish queue per node
	 * @return response with the counts per node
	 * @throws NodeException
	 */
	PublishQueueResponse getPublishQueue() throws NodeException;

	/**
	 * Perform a maintenance action on the publish queue
	 * @param request action request
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse performContentMaintenanceAction(ContentMaintenanceActionRequest request) throws NodeException;

	/**
	 * Get the entries of the dirt queue
	 * @param failed true for the failed entries only
	 * @return list of entries
	 * @throws NodeException
	 */
	DirtQueueEntryList getDirtQueue(boolean failed) throws NodeException;

	/**
	 * Get the numbers of (not failed) dirt queue entries per kind
	 * @return summary
	 * @throws NodeException
	 */
	DirtQueueSummaryResponse getDirtQueueSummary() throws NodeException;

	/**
	 * Delete the failed dirt queue entry
	 * @param id entry id
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse deleteDirtQueueEntry(int id) throws NodeException;

	/**
	 * Let the failed dirt queue entry be handled again
	 * @param id entry id
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse redoDirtQueueEntry(int id) throws NodeException;
}
