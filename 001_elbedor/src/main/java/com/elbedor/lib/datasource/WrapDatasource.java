/*
 * Read-only facade over another datasource. Each method passes its arguments straight to the
 * wrapped datasource and returns its result or exception unchanged, so filters, results, counts
 * and change checks behave exactly as the wrapped one's do. Setters such as the rule tree and the
 * attribute names change the wrapped instance itself, so settings made through the wrapper are
 * seen by every other holder of that instance.
 */
package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.DatasourceRecordSet;
import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.rule.RuleTree;

import java.util.Collection;

/**
 * Read-only wrapper of a datasource: only the reading methods are reachable (a writeable datasource
 * wrapped here cannot be cast back to write).
 */
public class WrapDatasource implements Datasource {

	/**
	 * wrapped datasource
	 */
	protected Datasource datasource;

	/**
	 * Wrap the datasource
	 * @param datasource datasource
	 */
	public WrapDatasource(Datasource datasource) {
		// The reference is kept as given. A null datasource makes every later call fail with a
		// NullPointerException.
		this.datasource = datasource;
	}

	public void setRuleTree(RuleTree ruleTree) {
		datasource.setRuleTree(ruleTree);
	}

	public void setAttributeNames(String[] names) {
		datasource.setAttributeNames(names);
	}

	public DatasourceRecordSet getResult() throws DatasourceNotAvailableException {
		return datasource.getResult();
	}

	public DatasourceRecordSet getResult(int start, int count, String sortBy, int sortOrder) throws DatasourceNotAvailableException {
		return datasource.getResult(start, count, sortBy, sortOrder);
	}

	public int getCount2() throws DatasourceNotAvailableException {
		return datasource.getCount2();
	}

	public DatasourceFilter createDatasourceFilter(Expression expression) throws ExpressionParserException {
		return datasource.createDatasourceFilter(expression);
	}

	public Collection getResult(DatasourceFilter filter, String[] prefillAttributes) throws DatasourceException {
		return datasource.getResult(filter, prefillAttributes);
	}

	public Collection getResult(DatasourceFilter filter, String[] prefillAttributes, int start, int count, Sorting[] sortedColumns)
			throws DatasourceException {
		return datasource.getResult(filter, prefillAttributes, start, count, sortedColumns);
	}

	public int getCount(DatasourceFilter filter) throws DatasourceException {
		return datasource.getCount(filter);
	}

	public HandlePool getHandlePool() {
		return datasource.getHandlePool();
	}

	public boolean hasChanged(long timestamp) {
		return datasource.hasChanged(timestamp);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Clones the wrapped datasource and wraps the copy, so the clone keeps the read-only view.
		// A CloneNotSupportedException from the inner clone passes through unchanged.
		return new WrapDatasource((Datasource) datasource.clone());
	}

	@Override
	public String toString() {
		// Nests the wrapped datasource's own text, e.g. WrapDatasource {<inner text>}.
		return "WrapDatasource {" + datasource + "}";
	}
}
