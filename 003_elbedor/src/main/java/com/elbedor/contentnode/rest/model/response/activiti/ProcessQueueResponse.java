package com.elbedor.contentnode.rest.model.response.activiti;

import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ProcessQueueEntry;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import java.util.List;

/**
 * Response with entries of the process queues
 */
public class ProcessQueueResponse extends GenericResponse {
	private static final long serialVersionUID = -2716436410497484236L;

	private List<ProcessQueueEntry> entries;

	/**
	 * Create an empty response
	 */
	public ProcessQueueResponse() {
	}

	/**
	 * Create a response without entries
	 * @param message message, may be null
	 * @param responseInfo response info
	 */
	public ProcessQueueResponse(Message message, ResponseInfo responseInfo) {
		super(message, responseInfo);
	}

	/**
	 * Create a response with entries
	 * @param entries entries
	 * @param message message, may be null
	 * @param responseInfo response info
	 */
	public ProcessQueueResponse(List<ProcessQueueEntry> entries, Message message, ResponseInfo responseInfo) {
		super(message, responseInfo);
		this.entries = entries;
	}

	/**
	 * Get the entries
	 * @return entries
	 */
	public List<ProcessQueueEntry> getEntries() {
		return entries;
	}

	/**
	 * Set the entries
	 * @param entries entries
	 */
	public void setEntries(List<ProcessQueueEntry> entries) {
		this.entries = entries;
	}
}
