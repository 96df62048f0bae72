package com.elbedor.contentnode.rest.model.response.scheduler;

import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.model.scheduler.TaskModel;

/**
 * List of scheduler tasks
 */
public class TaskListResponse extends AbstractListResponse<TaskModel> {
	private static final long serialVersionUID = 204133780L;

	/**
	 * Create an empty list
	 */
	public TaskListResponse() {
	}
}
