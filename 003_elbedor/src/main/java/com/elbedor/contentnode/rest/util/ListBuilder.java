package com.elbedor.contentnode.rest.util;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds list responses: the source objects are filtered, sorted and paged, then transformed into
 * the items of the response
 * @param <O> type of the source objects
 * @param <T> type of the items
 */
public class ListBuilder<O, T> {

	private List<O> objects;

	private Transformer<O, T> transformer;

	private List<Filter<O>> filters = new ArrayList<>();

	private PermFunction perms;

	private Comparator<? super O> comparator;

	private PagingParameterBean paging;

	/**
	 * Start a list
	 * @param objects source objects
	 * @param transformer transformer of objects into items
	 * @return list builder
	 */
	public static <O, T> ListBuilder<O, T> from(Collection<O> objects, Transformer<O, T> transformer) {
		ListBuilder<O, T> builder = new ListBuilder<>();
		builder.objects = new ArrayList<>(objects);
		builder.transformer = transformer;
		return builder;
	}

	/**
	 * Keep only the objects that match the filter
	 * @param filter filter
	 * @return fluent API
	 */
	public ListBuilder<O, T> filter(Filter<O> filter) {
		filters.add(filter);
		return this;
	}

	/**
	 * Add the permissions of the user on the objects (NodeObjects) of the page
	 * @param perms permission function, null for none
	 * @return fluent API
	 */
	public ListBuilder<O, T> perms(PermFunction perms) {
		this.perms = perms;
		return this;
	}

	/**
	 * Sort the objects
	 * @param comparator comparator, null to keep the order
	 * @return fluent API
	 */
	public ListBuilder<O, T> sort(Comparator<? super O> comparator) {
		this.comparator = comparator;
		return this;
	}

	/**
	 * Page the objects
	 * @param paging paging, null for all objects
	 * @return fluent API
	 */
	public ListBuilder<O, T> page(PagingParameterBean paging) {
		this.paging = paging;
		return this;
	}

	/**
	 * Fill the response
	 * @param response response
	 * @return the response
	 * @throws NodeException
	 */
	public <R extends AbstractListResponse<T>> R to(R response) throws NodeException {
		List<O> filtered = new ArrayList<>();
		for (O object : objects) {
			boolean matches = true;
			for (Filter<O> filter : filters) {
				matches &= filter.matches(object);
			}
			if (matches) {
				filtered.add(object);
			}
		}
		if (comparator != null) {
			filtered.sort(comparator);
		}
		int from = 0;
		int to = filtered.size();
		if (paging != null && paging.pageSize > 0) {
			from = Math.min(filtered.size(), Math.max(0, paging.pageNumber - 1) * paging.pageSize);
			to = Math.min(filtered.size(), from + paging.pageSize);
		}
		List<T> items = new ArrayList<>();
		Map<Integer, Map<String, Boolean>> permMap = perms != null ? new HashMap<>() : null;
		for (O object : filtered.subList(from, to)) {
			items.add(transformer.transform(object));
			if (permMap != null && object instanceof NodeObject) {
				permMap.put(((NodeObject) object).getId(), perms.get((NodeObject) object));
			}
		}
		response.setItems(items);
		response.setNumItems(filtered.size());
		response.setHasMoreItems(to < filtered.size());
		response.setPerms(permMap);
		response.setResponseInfo(ResponseInfo.ok(""));
		return response;
	}

	/**
	 * Transformer of objects into items
	 * @param <O> type of the objects
	 * @param <T> type of the items
	 */
	@FunctionalInterface
	public interface Transformer<O, T> {
		/**
		 * Transform the object
		 * @param object object
		 * @return item
		 * @throws NodeException
		 */
		T transform(O object) throws NodeException;
	}

	/**
	 * Filter of objects
	 * @param <O> type of the objects
	 */
	@FunctionalInterface
	public interface Filter<O> {
		/**
		 * Check whether the object matches
		 * @param object object
		 * @return true when it matches
		 * @throws NodeException
		 */
		boolean matches(O object) throws NodeException;
	}

	/**
	 * Function giving the permissions of the user on an object
	 */
	@FunctionalInterface
	public interface PermFunction {
		/**
		 * Get the permissions
		 * @param object object
		 * @return map of permission name to granted flag
		 * @throws NodeException
		 */
		Map<String, Boolean> get(NodeObject object) throws NodeException;
	}
}
