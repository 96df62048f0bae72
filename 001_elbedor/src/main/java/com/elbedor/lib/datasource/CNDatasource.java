/*
 * Runs rule-tree filters against the content repository and turns the matching contentmap rows
 * into content objects. For a result, the filter from the rule tree or the caller is turned by
 * CNDatasourceFilter into an SQL statement and its parameters, run on a connection of the pooled
 * handle's database handle, and each row becomes a ContentObject. The named attributes can then be
 * prefilled for the whole list. Counting takes the same path with a COUNT statement.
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
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.datasource.functions.CNDatasourceAndOrFunction;
import com.elbedor.lib.datasource.functions.CNDatasourceCalcFunction;
import com.elbedor.lib.datasource.functions.CNDatasourceComparisonFunction;
import com.elbedor.lib.datasource.functions.CNDatasourceContainsFunction;
import com.elbedor.lib.datasource.functions.CNDatasourceUnaryFunction;
import com.elbedor.lib.db.DBHandle;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Datasource over the content repository (tables contentmap, contentattribute and
 * contentattributetype) of the database of its {@link SQLHandle}.
 */
public class CNDatasource extends AbstractDatasource {

	static {
		// Runs once, at class initialization, so the datasource's filter functions are in the
		// shared registry before any filter of this class is generated.
		FunctionRegistry registry = FunctionRegistry.getInstance();

		registry.registerFunction(new CNDatasourceAndOrFunction());
		registry.registerFunction(new CNDatasourceCalcFunction());
		registry.registerFunction(new CNDatasourceUnaryFunction());
		registry.registerFunction(new CNDatasourceComparisonFunction());
		registry.registerFunction(new CNDatasourceContainsFunction());
	}

	/**
	 * Create a datasource
	 * @param id datasource id
	 * @param pool handle pool (of {@link SQLHandle}s)
	 * @param parameters datasource parameters
	 */
	public CNDatasource(String id, HandlePool pool, Map parameters) {
		super(id, pool, parameters);
	}

	/**
	 * Get the SQL handle
	 * @return handle
	 */
	public SQLHandle getHandle() {
		// Assumes the pool hands out SQLHandles; any other handle type fails here with a
		// ClassCastException.
		return (SQLHandle) pool.getHandle();
	}

	/**
	 * Get the database handle
	 * @return database handle
	 */
	protected DBHandle getDBHandle() {
		return getHandle().getDBHandle();
	}

	/**
	 * Get the id of the datasource
	 * @return id
	 */
	public DatasourceRecordSet getResult(int start, int count, String sortBy, int sortOrder) throws DatasourceNotAvailableException {
		try {
			Sorting[] sorting = null;

			// sortBy is a comma-separated list, and every column gets the same order: "name,
			// obj_id" with SORT_DESCENDING gives two descending Sorting entries. A null or blank
			// sortBy leaves sorting null, so there is no ORDER BY.
			if (sortBy != null && sortBy.trim().length() > 0) {
				String[] columns = sortBy.split(",");

				sorting = new Sorting[columns.length];
				for (int i = 0; i < columns.length; i++) {
					sorting[i] = new Sorting(columns[i].trim(), sortOrder);
				}
			}
			// The attribute names set on the datasource are used as prefill attributes. Without a
			// rule, getRuleTreeFilter throws a DatasourceException, which is wrapped below.
			return new DefaultDatasourceRecordSet(getResult(getRuleTreeFilter(), attributeNames, start, count, sorting));
		} catch (DatasourceNotAvailableException e) {
			// Rethrown as it is, so the broader catch below does not wrap it a second time.
			throw e;
		} catch (DatasourceException e) {
			throw new DatasourceNotAvailableException(e.getMessage(), e);
		}
	}

	public DatasourceFilter createDatasourceFilter(Expression expression) throws ExpressionParserException {
		// Only evaluable expressions can generate filter parts. A null expression is reported as
		// {null} in the message.
		if (!(expression instanceof EvaluableExpression)) {
			throw new FilterGeneratorException("Expression {" + (expression != null ? expression.getExpressionString() : null) + "} cannot be used as filter");
		}
		return new CNDatasourceFilter((EvaluableExpression) expression, getDBHandle());
	}

	public Collection getResult(DatasourceFilter filter, String[] prefillAttributes, int start, int count, Sorting[] sortedColumns)
			throws DatasourceException {
		// start and count become LIMIT/OFFSET only when one of them is positive. The -1/-1 of
		// getResult() fetches every match.
		CNDatasourceFilter.Statement statement = generate(filter, false, sortedColumns, start, count);
		List result = new ArrayList();
		DBHandle handle = getDBHandle();

		// try-with-resources closes the result set, statement and connection in reverse order,
		// also when reading fails.
		try (Connection c = handle.getConnection(); PreparedStatement st = prepare(c, statement); ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				result.add(readObject(rs, handle));
			}
			// Prefilling runs once for the whole list after all rows are read, while the
			// connection is still open.
			if (prefillAttributes != null && prefillAttributes.length > 0) {
				ElbedorContentFactory.prefillContentObjects(this, result, prefillAttributes, -1);
			}
		} catch (SQLException e) {
			// The message carries the generated SQL and its parameter list, so the failing query
			// can be seen.
			throw new DatasourceNotAvailableException("Error while querying datasource {" + id + "} with {" + statement + "}", e);
		}
		return result;
	}

	public int getCount(DatasourceFilter filter) throws DatasourceException {
		CNDatasourceFilter.Statement statement = generate(filter, true, null, 0, -1);

		try (Connection c = getDBHandle().getConnection(); PreparedStatement st = prepare(c, statement); ResultSet rs = st.executeQuery()) {
			// A COUNT query yields exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			throw new DatasourceNotAvailableException("Error while counting in datasource {" + id + "} with {" + statement + "}", e);
		}
	}

	/**
	 * Generate the statement of the filter
	 */
	private CNDatasourceFilter.Statement generate(DatasourceFilter filter, boolean count, Sorting[] sorting, int start, int max) throws DatasourceException {
		// Only a CNDatasourceFilter can produce the SQL this class runs, so filters from other
		// datasource types are refused.
		if (!(filter instanceof CNDatasourceFilter)) {
			throw new DatasourceException("Filter {" + filter + "} was not created by a content repository datasource");
		}
		try {
			return ((CNDatasourceFilter) filter).generateStatement(count, sorting, start, max);
		} catch (ExpressionParserException e) {
			throw new DatasourceException("Could not generate the filter {" + filter.getExpressionString() + "}: " + e.getMessage(), e);
		}
	}

	/**
	 * Prepare the statement with its parameters
	 */
	private PreparedStatement prepare(Connection c, CNDatasourceFilter.Statement statement) throws SQLException {
		PreparedStatement st = c.prepareStatement(statement.sql);

		// The parameter list is already in placeholder order (join parameters, then where
		// parameters, then limit and offset). JDBC indexes start at 1.
		for (int i = 0; i < statement.params.size(); i++) {
			st.setObject(i + 1, statement.params.get(i));
		}
		return st;
	}

	/**
	 * Make the object of a contentmap row
	 * @param rs result set
	 * @param handle database handle
	 * @return object
	 * @throws SQLException
	 */
	protected ElbedorContentObject readObject(ResultSet rs, DBHandle handle) throws SQLException {
		// The row's columns are copied into the object at construction. Attribute values are read
		// later, when first asked for.
		return new ContentObject(rs.getString("contentid"), handle, rs);
	}

	public boolean hasChanged(long timestamp) {
		try (Connection c = getDBHandle().getConnection();
				PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM contentmap WHERE updatetimestamp > ?")) {
			st.setLong(1, timestamp);
			try (ResultSet rs = st.executeQuery()) {
				// A single row with an updatetimestamp after the given one is enough to count as
				// changed.
				return rs.next() && rs.getInt(1) > 0;
			}
		} catch (SQLException e) {
			// when the repository cannot be asked, the data are treated as changed
			return true;
		}
	}

	/**
	 * Content object read from a contentmap row
	 */
	protected static class ContentObject extends ElbedorContentObject {

		/**
		 * Create the object
		 * @param contentId contentid
		 * @param handle database handle
		 * @param rs result set on the contentmap row
		 * @throws SQLException
		 */
		protected ContentObject(String contentId, DBHandle handle, ResultSet rs) throws SQLException {
			// The super constructor derives obj_type and obj_id from the contentid. readMapData
			// then puts the row's own column values over them.
			super(contentId, handle);
			readMapData(rs);
		}
	}
}
