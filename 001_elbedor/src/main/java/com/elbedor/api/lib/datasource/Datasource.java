package com.elbedor.api.lib.datasource;

import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.rule.RuleTree;

import java.util.Collection;

/**
 * Datasource: returns the objects selected by a rule tree or a filter.
 */
public interface Datasource {

	/** no sorting */
	int SORT_NONE = 0;

	/** ascending sort order */
	int SORT_ASCENDING = 1;

	/** descending sort order */
	int SORT_DESCENDING = 2;

	/**
	 * Set the rule tree used by {@link #getResult()} and {@link #getCount2()}
	 * @param ruleTree rule tree
	 */
	void setRuleTree(RuleTree ruleTree);

	/**
	 * Set the names of the attributes to fetch with the results
	 * @param names attribute names
	 */
	void setAttributeNames(String[] names);

	/**
	 * Get the objects selected by the rule tree
	 * @return record set
	 * @throws DatasourceNotAvailableException
	 */
	DatasourceRecordSet getResult() throws DatasourceNotAvailableException;

	/**
	 * Get the objects selected by the rule tree
	 * @param start index of the first object
	 * @param count maximum number of objects (-1 or 0 for all)
	 * @param sortBy attribute to sort by (may be null)
	 * @param sortOrder sort order
	 * @return record set
	 * @throws DatasourceNotAvailableException
	 */
	DatasourceRecordSet getResult(int start, int count, String sortBy, int sortOrder) throws DatasourceNotAvailableException;

	/**
	 * Count the objects selected by the rule tree
	 * @return number of objects
	 * @throws DatasourceNotAvailableException
	 */
	int getCount2() throws DatasourceNotAvailableException;

	/**
	 * Create a filter for this datasource from the expression
	 * @param expression expression
	 * @return filter
	 * @throws ExpressionParserException
	 */
	DatasourceFilter createDatasourceFilter(Expression expression) throws ExpressionParserException;

	/**
	 * Get the objects selected by the filter
	 * @param filter filter
	 * @param prefillAttributes attributes to fetch (may be null)
	 * @return collection of objects
	 * @throws DatasourceException
	 */
	Collection getResult(DatasourceFilter filter, String[] prefillAttributes) throws DatasourceException;

	/**
	 * Get the objects selected by the filter
	 * @param filter filter
	 * @param prefillAttributes attributes to fetch (may be null)
	 * @param start index of the first object
	 * @param count maximum number of objects (-1 for all)
	 * @param sortedColumns sorting (may be null)
	 * @return collection of objects
	 * @throws DatasourceException
	 */
	Collection getResult(DatasourceFilter filter, String[] prefillAttributes, int start, int count, Sorting[] sortedColumns) throws DatasourceException;

	/**
	 * Count the objects selected by the filter
	 * @param filter filter
	 * @return number of objects
	 * @throws DatasourceException
	 */
	int getCount(DatasourceFilter filter) throws DatasourceException;

	/**
	 * Get the handle pool
	 * @return handle pool
	 */
	HandlePool getHandlePool();

	/**
	 * Check whether the data changed since the given timestamp
	 * @param timestamp timestamp (seconds)
	 * @return true when changed
	 */
	boolean hasChanged(long timestamp);

	/**
	 * Clone the datasource
	 * @return clone
	 * @throws CloneNotSupportedException
	 */
	Object clone() throws CloneNotSupportedException;

	/**
	 * Sorting by an attribute
	 */
	class Sorting {

		/**
		 * attribute name
		 */
		private String columnName;

		/**
		 * sort order
		 */
		private int sortOrder;

		/**
		 * Create a sorting
		 * @param columnName attribute name
		 * @param sortOrder sort order
		 */
		public Sorting(String columnName, int sortOrder) {
			this.columnName = columnName;
			this.sortOrder = sortOrder;
		}

		/**
		 * Get the attribute name
		 * @return attribute name
		 */
		public String getColumnName() {
			return columnName;
		}

		/**
		 * Get the sort order
		 * @return sort order
		 */
		public int getSortOrder() {
			return sortOrder;
		}
	}
}
