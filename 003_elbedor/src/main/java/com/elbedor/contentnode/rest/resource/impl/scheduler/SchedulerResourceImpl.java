/*
 * Lists the scheduler tasks as REST models, filtered by the query string, sorted by a requested
 * attribute and cut to one page. All task ids are read from scheduler_task and the tasks are
 * loaded in the current transaction. Each task is then turned into a TaskModel, and ListBuilder
 * applies filter, sort and paging in that order to fill a TaskListResponse.
 */
package com.elbedor.contentnode.rest.resource.impl.scheduler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.scheduler.SchedulerTask;
import com.elbedor.contentnode.rest.model.response.scheduler.TaskListResponse;
import com.elbedor.contentnode.rest.model.scheduler.TaskModel;
import com.elbedor.contentnode.rest.resource.SchedulerResource;
import com.elbedor.contentnode.rest.resource.impl.AttributeSorting;
import com.elbedor.contentnode.rest.resource.impl.AuthenticatedContentNodeResource;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PermsParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.util.ListBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * The scheduler: its tasks
 */
@Path("/scheduler")
public class SchedulerResourceImpl extends AuthenticatedContentNodeResource implements SchedulerResource {

	@Override
	@GET
	@Path("/task")
	public TaskListResponse listTasks(@BeanParam FilterParameterBean filter, @BeanParam SortParameterBean sorting, @BeanParam PagingParameterBean paging,
			@BeanParam PermsParameterBean perms) throws NodeException {
		List<TaskModel> tasks = new ArrayList<>();
		// Every row of scheduler_task is loaded, because filtering, sorting and paging are all
		// done in memory afterwards.
		for (SchedulerTask task : getTransaction().getObjects(SchedulerTask.class, DBUtils.select("SELECT id FROM scheduler_task", DBUtils.IDLIST))) {
			tasks.add(SchedulerTask.TRANSFORM2REST.apply(task));
		}
		// The keys are the attribute names the sort parameter can name; each maps a task to the
		// value it is compared by.
		Map<String, Function<TaskModel, Object>> sortAttributes = new LinkedHashMap<>();
		sortAttributes.put("id", TaskModel::getId);
		sortAttributes.put("name", TaskModel::getName);
		sortAttributes.put("description", TaskModel::getDescription);
		sortAttributes.put("command", TaskModel::getCommand);
		sortAttributes.put("cdate", TaskModel::getCdate);
		sortAttributes.put("edate", TaskModel::getEdate);
		// The id is zero-padded to ten digits, so the filter sees it as a fixed-width string; for
		// example, id 42 becomes 0000000042.
		List<Function<TaskModel, Object>> filterAttributes = Arrays.asList(task -> String.format("%010d", task.getId()), TaskModel::getName,
				TaskModel::getDescription, TaskModel::getCommand);
		// Filtering comes before sorting and paging, so page numbers count only the matching
		// tasks, in the requested order.
		return ListBuilder.from(tasks, (TaskModel task) -> task).filter(AttributeSorting.filter(filter, filterAttributes))
				.sort(AttributeSorting.comparator(sorting, sortAttributes)).page(paging).to(new TaskListResponse());
	}
}
