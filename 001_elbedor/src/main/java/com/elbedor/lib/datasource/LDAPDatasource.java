/*
 * Answers rule-tree queries against a directory server. Filters from LDAPDatasourceFilter become
 * LDAP filter strings, and each search runs over the subtree under the handle's base DN. Each
 * entry becomes an LDAPDatasourceRow built from a map of its attributes. Sorting and paging happen
 * in memory after the full search, so every query fetches all matching entries.
 */
package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.DatasourceRecordSet;
import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.lib.datasource.functions.LDAPAndOrFunction;
import com.elbedor.lib.datasource.functions.LDAPComparisonFunction;
import com.elbedor.lib.datasource.functions.LDAPNotFunction;
import com.elbedor.lib.expressionparser.functions.BasicFunction;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Datasource over a directory server (through its {@link LDAPHandle}): rules are turned into LDAP
 * search filters, the entries are returned as {@link LDAPDatasourceRow}s.
 */
public class LDAPDatasource extends AbstractDatasource {

	static {
		// Registering in the static block puts the LDAP filter functions in the shared registry
		// when the class is loaded, so they are present before any filter of this datasource is
		// generated.
		FunctionRegistry registry = FunctionRegistry.getInstance();

		registry.registerFunction(new LDAPAndOrFunction());
		registry.registerFunction(new LDAPComparisonFunction());
		registry.registerFunction(new LDAPNotFunction());
	}

	/**
	 * Create a datasource
	 * @param id datasource id
	 * @param pool handle pool (of {@link LDAPHandle}s)
	 * @param parameters datasource parameters
	 */
	public LDAPDatasource(String id, HandlePool pool, Map parameters) {
		super(id, pool, parameters);
	}

	public DatasourceRecordSet getResult(int start, int count, String sortBy, int sortOrder) throws DatasourceNotAvailableException {
		try {
			// Only a single sort column is built from sortBy; a null sortBy leaves the rows in the
			// order the directory returned them.
			Sorting[] sorting = sortBy != null ? new Sorting[] { new Sorting(sortBy, sortOrder) } : null;
			LDAPDatasourceRecordSet result = new LDAPDatasourceRecordSet();

			result.addAll(getResult(getRuleTreeFilter(), attributeNames, start, count, sorting));
			return result;
		} catch (DatasourceNotAvailableException e) {
			throw e;
		} catch (DatasourceException e) {
			throw new DatasourceNotAvailableException(e.getMessage(), e);
		}
	}

	public DatasourceFilter createDatasourceFilter(Expression expression) throws ExpressionParserException {
		if (!(expression instanceof EvaluableExpression)) {
			throw new FilterGeneratorException("Expression {" + (expression != null ? expression.getExpressionString() : null) + "} cannot be used as filter");
		}
		return new LDAPDatasourceFilter((EvaluableExpression) expression);
	}

	public Collection getResult(DatasourceFilter filter, String[] prefillAttributes, int start, int count, final Sorting[] sortedColumns)
			throws DatasourceException {
		List<LDAPDatasourceRow> rows = search(filter, prefillAttributes);

		if (sortedColumns != null) {
			// The columns are compared in order, and SORT_NONE columns are skipped. A null result
			// from BasicFunction.compare counts as equal, so rows that cannot be compared keep
			// their relative order. Descending order negates the comparison.
			rows.sort((r1, r2) -> {
				for (Sorting sorting : sortedColumns) {
					if (sorting.getSortOrder() == SORT_NONE) {
						continue;
					}
					Integer cmp = BasicFunction.compare(r1.get(sorting.getColumnName()), r2.get(sorting.getColumnName()));
					int c = cmp == null ? 0 : cmp.intValue();

					if (c != 0) {
						return sorting.getSortOrder() == SORT_DESCENDING ? -c : c;
					}
				}
				return 0;
			});
		}
		// Clamps the window to the list. With 12 rows, start 5 and count 10 give from 5 and to 12.
		// A start of -3 gives from 0, and a start past the end gives an empty result. A count of 0
		// or less returns every row from start onwards.
		int from = Math.min(Math.max(start, 0), rows.size());
		int to = count > 0 ? Math.min(from + count, rows.size()) : rows.size();

		// Copying the window means the result is not a view backed by the full row list.
		return new ArrayList<LDAPDatasourceRow>(rows.subList(from, to));
	}

	public int getCount(DatasourceFilter filter) throws DatasourceException {
		// Requests only objectClass to keep each entry small, but every matching entry is still
		// fetched and counted in memory.
		return search(filter, new String[] { "objectClass" }).size();
	}

	/**
	 * Search the directory
	 * @param filter filter
	 * @param attributes attributes to return (null for all)
	 * @return rows
	 * @throws DatasourceException
	 */
	protected List<LDAPDatasourceRow> search(DatasourceFilter filter, String[] attributes) throws DatasourceException {
		if (!(filter instanceof LDAPDatasourceFilter)) {
			throw new DatasourceException("Filter {" + filter + "} was not created by an LDAP datasource");
		}
		String filterString;

		try {
			filterString = ((LDAPDatasourceFilter) filter).generateFilterString();
		} catch (ExpressionParserException e) {
			throw new DatasourceException("Could not generate the filter {" + filter.getExpressionString() + "}: " + e.getMessage(), e);
		}
		// A new directory context is opened for each search and closed in the finally block.
		LDAPHandle handle = (LDAPHandle) pool.getHandle();
		List<LDAPDatasourceRow> rows = new ArrayList<LDAPDatasourceRow>();
		SearchControls controls = new SearchControls();

		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// A null attributes array returns all attributes of each entry.
		controls.setReturningAttributes(attributes);
		DirContext context = null;

		try {
			context = handle.connect();
			NamingEnumeration<SearchResult> results = context.search(handle.getBaseDN(), filterString, controls);

			while (results.hasMore()) {
				SearchResult result = results.next();
				Map<String, Object> map = new HashMap<String, Object>();

				// The entry's full name is stored under "dn". An attribute with exactly one value
				// is stored as that value, otherwise as a list, so cn with the single value "a"
				// gives "a", and mail with two values gives a two-element list.
				map.put("dn", result.getNameInNamespace());
				for (NamingEnumeration<? extends Attribute> attrs = result.getAttributes().getAll(); attrs.hasMore();) {
					Attribute attr = attrs.next();
					List<Object> values = new ArrayList<Object>();

					for (NamingEnumeration<?> v = attr.getAll(); v.hasMore();) {
						values.add(v.next());
					}
					map.put(attr.getID(), values.size() == 1 ? values.get(0) : values);
				}
				rows.add(new LDAPDatasourceRow(map));
			}
		} catch (NamingException e) {
			throw new DatasourceNotAvailableException("Error while searching datasource {" + id + "} with filter {" + filterString + "}", e);
		} finally {
			if (context != null) {
				try {
					// A failure while closing is ignored, so it cannot replace the rows or the
					// exception already being thrown.
					context.close();
				} catch (NamingException e) {}
			}
		}
		return rows;
	}

	/**
	 * A directory tells no modification times, so the data are always treated as changed
	 * @param timestamp timestamp
	 * @return true
	 */
	public boolean hasChanged(long timestamp) {
		return true;
	}
}
