package com.elbedor.contentnode.tests.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;

/**
 * Base of the tests of list resources that sort, filter and page: a number of items is created once,
 * then every parameter set (sort attribute, direction, filter attribute) compares the returned list
 * with the expected one
 * @param <T> type of the listed items
 */
@RunWith(Parameterized.class)
public abstract class AbstractListSortAndFilterTest<T> {
	/**
	 * Number of items created
	 */
	public final static int NUM_ITEMS = 20;

	/**
	 * Page size of the paging test
	 */
	public final static int PAGE_SIZE = 7;

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Random generator
	 */
	protected static Random random = new Random();

	/**
	 * Generator of random strings
	 */
	protected static RandomStrings randomStringGenerator = new RandomStrings(random);

	/**
	 * Expected items (all items of the list, before sorting and filtering), null until created
	 */
	protected static List<Object> items;

	/**
	 * All filter attributes, set by {@link #data(List, List)}: the filter matches items where any of them contains the query
	 */
	protected static List<Pair<String, Function<Object, String>>> allFilterAttributes = new ArrayList<>();

	/**
	 * Name of the sort attribute
	 */
	@Parameter(0)
	public String sortBy;

	/**
	 * Function giving the sorted attribute of an item
	 */
	@Parameter(1)
	public Function<T, String> sortFunction;

	/**
	 * True for ascending order
	 */
	@Parameter(2)
	public boolean ascending;

	/**
	 * Name of the attribute from which the filter query is taken (null for no filter)
	 */
	@Parameter(3)
	public String filterBy;

	/**
	 * Function giving the filtered attribute of an item (null for no filter)
	 */
	@Parameter(4)
	public Function<T, String> filterFunction;

	/**
	 * Reset the items: they are created before the first test of the class
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		items = null;
	}

	/**
	 * Make the parameter sets: every sort attribute in both directions, without filter and with every filter attribute
	 * @param sortAttributes sort attributes (name and function)
	 * @param filterAttributes filter attributes (name and function)
	 * @return parameter sets
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> Collection<Object[]> data(List<Pair<String, Function<T, String>>> sortAttributes,
			List<Pair<String, Function<T, String>>> filterAttributes) {
		allFilterAttributes = (List) new ArrayList<>(filterAttributes);
		Collection<Object[]> data = new ArrayList<>();
		for (Pair<String, Function<T, String>> sort : sortAttributes) {
			for (boolean ascending : new boolean[] { true, false }) {
				data.add(new Object[] { sort.getLeft(), sort.getRight(), ascending, null, null });
				for (Pair<String, Function<T, String>> filter : filterAttributes) {
					data.add(new Object[] { sort.getLeft(), sort.getRight(), ascending, filter.getLeft(), filter.getRight() });
				}
			}
		}
		return data;
	}

	/**
	 * Pad the number with leading zeros, so that the string order is the numerical order
	 * @param number number
	 * @return padded number
	 */
	public static String addLeadingZeros(int number) {
		return String.format("%010d", number);
	}

	/**
	 * Pad the number with leading zeros, so that the string order is the numerical order
	 * @param number number (null gives an empty string)
	 * @return padded number
	 */
	public static String addLeadingZeros(Integer number) {
		return number != null ? addLeadingZeros(number.intValue()) : "";
	}

	/**
	 * Create the items before the first test
	 * @throws NodeException
	 */
	@Before
	public void createItems() throws NodeException {
		if (items != null) {
			return;
		}
		List<Object> created = new ArrayList<>();
		for (int i = 0; i < NUM_ITEMS; i++) {
			T item = createItem();
			if (item != null) {
				created.add(item);
			}
		}
		fillItemsList(created);
		items = created;
	}

	/**
	 * Create an item of the list
	 * @return created item (in its REST model) or null, when the items are given by {@link #fillItemsList(List)}
	 * @throws NodeException
	 */
	protected abstract T createItem() throws NodeException;

	/**
	 * Add items, which are expected in the list beside the created ones
	 * @param items list of expected items
	 * @throws NodeException
	 */
	protected void fillItemsList(List<? super Object> items) throws NodeException {
	}

	/**
	 * Get the list from the resource
	 * @param sort sort parameter
	 * @param filter filter parameter
	 * @param paging paging parameter
	 * @return list response
	 * @throws NodeException
	 */
	protected abstract AbstractListResponse<T> getResult(SortParameterBean sort, FilterParameterBean filter, PagingParameterBean paging)
			throws NodeException;

	/**
	 * Test sorting and filtering
	 * @throws NodeException
	 */
	@Test
	public void testSortAndFilter() throws NodeException {
		String query = getQuery();
		List<String> expected = map(getExpected(query));

		AbstractListResponse<T> response = Trx.supply(() -> getResult(getSort(), getFilter(query), new PagingParameterBean()));
		assertResponse(response);
		assertEquals("Sorted and filtered items", expected, map(response.getItems()));
		assertEquals("Number of items", expected.size(), response.getNumItems());
	}

	/**
	 * Test paging of the sorted and filtered list
	 * @throws NodeException
	 */
	@Test
	public void testPaging() throws NodeException {
		String query = getQuery();
		List<String> expected = map(getExpected(query));
		PagingParameterBean paging = new PagingParameterBean();
		paging.pageNumber = 2;
		paging.pageSize = PAGE_SIZE;
		List<String> expectedPage = expected.subList(Math.min(expected.size(), PAGE_SIZE), Math.min(expected.size(), 2 * PAGE_SIZE));

		AbstractListResponse<T> response = Trx.supply(() -> getResult(getSort(), getFilter(query), paging));
		assertResponse(response);
		assertEquals("Items of page 2", expectedPage, map(response.getItems()));
		assertEquals("Number of items", expected.size(), response.getNumItems());
		assertEquals("More items", expected.size() > 2 * PAGE_SIZE, response.isHasMoreItems());
	}

	/**
	 * Get the filter query: a part of the filter attribute of the item in the middle of the list
	 * @return query or null for no filter
	 */
	@SuppressWarnings("unchecked")
	protected String getQuery() {
		if (filterFunction == null || items.isEmpty()) {
			return null;
		}
		String value = filterFunction.apply((T) items.get(items.size() / 2));
		if (value == null || value.isEmpty()) {
			return null;
		}
		return value.length() > 3 ? value.substring(1, 3) : value;
	}

	/**
	 * Get the expected items: filtered (any filter attribute contains the query, ignoring case) and sorted
	 * @param query filter query (may be null)
	 * @return expected items
	 */
	@SuppressWarnings("unchecked")
	protected List<T> getExpected(String query) {
		List<T> expected = new ArrayList<>();
		for (Object item : items) {
			if (query == null || allFilterAttributes.stream().map(attr -> attr.getRight().apply(item))
					.anyMatch(value -> value != null && value.toLowerCase().contains(query.toLowerCase()))) {
				expected.add((T) item);
			}
		}
		Comparator<T> comparator = Comparator.comparing(item -> sortFunction.apply(item), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
		expected.sort(ascending ? comparator : comparator.reversed());
		return expected;
	}

	/**
	 * Map the items to their sorted attribute (which identifies their position in the list)
	 * @param list list of items
	 * @return list of sorted attributes
	 */
	protected List<String> map(List<T> list) {
		assertNotNull("List of items", list);
		return list.stream().map(sortFunction).collect(Collectors.toList());
	}

	/**
	 * Get the sort parameter
	 * @return sort parameter
	 */
	protected SortParameterBean getSort() {
		SortParameterBean sort = new SortParameterBean();
		sort.sort = (ascending ? "+" : "-") + sortBy;
		return sort;
	}

	/**
	 * Get the filter parameter
	 * @param query query (may be null)
	 * @return filter parameter
	 */
	protected FilterParameterBean getFilter(String query) {
		FilterParameterBean filter = new FilterParameterBean();
		filter.query = query;
		return filter;
	}

	/**
	 * Assert that the response is OK
	 * @param response response
	 */
	protected void assertResponse(AbstractListResponse<T> response) {
		assertNotNull("Response", response);
		assertEquals("Response code", ResponseCode.OK, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Generator of random strings of letters
	 */
	public static class RandomStrings {
		/**
		 * Random generator
		 */
		protected Random random;

		/**
		 * Create an instance
		 * @param random random generator
		 */
		public RandomStrings(Random random) {
			this.random = random;
		}

		/**
		 * Generate a string of random letters
		 * @param minLength minimum length
		 * @param maxLength maximum length
		 * @return string
		 */
		public String generate(int minLength, int maxLength) {
			int length = minLength + random.nextInt(maxLength - minLength + 1);
			StringBuilder str = new StringBuilder(length);
			for (int i = 0; i < length; i++) {
				char c = (char) ('a' + random.nextInt(26));
				str.append(random.nextBoolean() ? Character.toUpperCase(c) : c);
			}
			return str.toString();
		}
	}
}
