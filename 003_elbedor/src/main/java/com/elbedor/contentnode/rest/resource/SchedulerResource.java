package com.elbedor.contentnode.rest.resource;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.response.scheduler.TaskListResponse;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PermsParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;

/**
 * Resource for the scheduler
 */
public interface SchedulerResource {
	/**
	 * List the scheduler tasks
	 * @param filter filter (on id, name, description and command)
	 * @param sorting sorting (by id, name, description, command, cdate or edate)
	 * @param paging paging
	 * @param perms permissions parameter
	 * @return list of tasks
	 * @throws NodeException
	 */
	TaskListResponse listTasks(FilterParameterBean filter, SortParameterBean sorting, PagingParameterBean paging, PermsParameterBean perms)
			throws NodeException;
}
