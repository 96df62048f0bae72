/*
 * Runs the shared list, sort and filter test against the scheduler task listing. data() pairs each
 * sortable or filterable TaskModel attribute with a function that turns an item into the String
 * the base class compares. createItem() stores a new scheduler task with random text and returns
 * its REST form. getResult() queries the listing with the sort, filter and paging it is given.
 */
package com.elbedor.contentnode.tests.rest.scheduler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.scheduler.SchedulerTask;
import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.model.scheduler.TaskModel;
import com.elbedor.contentnode.rest.resource.impl.scheduler.SchedulerResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PermsParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.tests.rest.AbstractListSortAndFilterTest;
import com.elbedor.contentnode.tests.utils.Builder;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.runners.Parameterized;

public class SchedulerResourceListTasksTest extends AbstractListSortAndFilterTest<TaskModel> {

	/**
	 * The placeholders index into each Object[] row built by data(sortAttributes,
	 * filterAttributes), so element {1} is not part of the test name.
	 */
	@Parameterized.Parameters(name = "{index}: sortBy {0}, ascending {2}, filter {3}")
	public static Collection<Object[]> data() {
		// Numeric attributes go through addLeadingZeros because every extractor here must yield a
		// String.
		List<Pair<String, Function<TaskModel, String>>> sortAttributes = Arrays.asList(
			Pair.of("id", item -> addLeadingZeros(item.getId())),
			Pair.of("name", TaskModel::getName),
			Pair.of("description", TaskModel::getDescription),
			Pair.of("command", TaskModel::getCommand),
			Pair.of("cdate", item -> addLeadingZeros(item.getCdate())),
			Pair.of("edate", item -> addLeadingZeros(item.getEdate())));

		// Creation and edit dates can be sorted on but are not offered as filter attributes.
		List<Pair<String, Function<TaskModel, String>>> filterAttributes = Arrays.asList(
			Pair.of("id", item -> addLeadingZeros(item.getId())),
			Pair.of("name", TaskModel::getName),
			Pair.of("description", TaskModel::getDescription),
			Pair.of("command", TaskModel::getCommand));

		return data(sortAttributes, filterAttributes);
	}

	@Override
	protected TaskModel createItem() throws NodeException {
		SchedulerTask task = Builder.create(SchedulerTask.class, t -> {
			t.setName(randomStringGenerator.generate(5, 10));
			t.setDescription(randomStringGenerator.generate(10, 20));
			t.setInternal(false);
			t.setCommand(randomStringGenerator.generate(5, 10));
		}).build();
		// The conversion to TaskModel runs inside a transaction via Trx.supply.
		return Trx.supply(() -> SchedulerTask.TRANSFORM2REST.apply(task));
	}

	@Override
	protected AbstractListResponse<TaskModel> getResult(SortParameterBean sort, FilterParameterBean filter,
			PagingParameterBean paging) throws NodeException {
		// The resource takes filter before sort, unlike this method's own parameter order, and is
		// given a PermsParameterBean built with its no-argument constructor.
		return new SchedulerResourceImpl().listTasks(filter, sort, paging, new PermsParameterBean());
	}
}
