package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.response.activiti.ProcessQueueResponse;

import java.util.List;

/**
 * Resource of the workflow engine integration
 */
public interface ActivitiResource {
	/**
	 * Get the entries of the process queues
	 * @param objTypes object types (tables &lt;type&gt;_processes)
	 * @param states states of the entries
	 * @param sortBy sort field
	 * @param sortOrder sort order (asc or desc)
	 * @return response with the entries
	 * @throws NodeException
	 */
	ProcessQueueResponse processQueue(List<String> objTypes, List<String> states, String sortBy, String sortOrder) throws NodeException;
}
