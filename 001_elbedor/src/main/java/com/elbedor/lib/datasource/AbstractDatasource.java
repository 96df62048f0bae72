package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.DatasourceRecordSet;
import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.rule.RuleTree;
import java.util.Collection;
import java.util.Map;

/**
 * Base of the datasources that select their objects by the filter of a rule tree: id, handle pool,
 * parameters, rule tree and the attributes to fetch.
 */
public abstract class AbstractDatasource implements Datasource, Cloneable {

	/**
	 * datasource id
	 */
	protected String id;

	/**
	 * handle pool
	 */
	protected HandlePool pool;

	/**
	 * parameters
	 */
	protected Map parameters;

	/**
	 * rule tree
	 */
	protected RuleTree ruleTree;

	/**
	 * attributes to fetch with the results of the rule tree
	 */
	protected String[] attributeNames;

	/**
	 * Create a datasource
	 * @param id datasource id
	 * @param pool handle pool
	 * @param parameters datasource parameters
	 */
	protected AbstractDatasource(String id, HandlePool pool, Map parameters) {
		this.id = id;
		this.pool = pool;
		this.parameters = parameters;
	}

	/**
	 * Make the filter of the rule tree, with its resolvers as base resolvables
	 * @return filter
	 * @throws DatasourceException
	 */
	protected DatasourceFilter getRuleTreeFilter() throws DatasourceException {
		if (ruleTree == null || ruleTree.getExpression() == null) {
			throw new DatasourceException("No rule set for datasource {" + id + "}");
		}
		try {
			DatasourceFilter filter = createDatasourceFilter(ruleTree.getExpression());

			filter.addBaseResolvables(ruleTree.getResolvers());
			return filter;
		} catch (ExpressionParserException e) {
			throw new DatasourceException("Could not create filter for rule {" + ruleTree.getRuleString() + "}", e);
		}
	}

	public String getId() {
		return id;
	}

	public void setRuleTree(RuleTree ruleTree) {
		this.ruleTree = ruleTree;
	}

	public void setAttributeNames(String[] names) {
		this.attributeNames = names;
	}

	public DatasourceRecordSet getResult() throws DatasourceNotAvailableException {
		return getResult(-1, -1, null, SORT_NONE);
	}

	public int getCount2() throws DatasourceNotAvailableException {
		try {
			return getCount(getRuleTreeFilter());
		} catch (DatasourceNotAvailableException e) {
			throw e;
		} catch (DatasourceException e) {
			throw new DatasourceNotAvailableException(e.getMessage(), e);
		}
	}

	public Collection getResult(DatasourceFilter filter, String[] prefillAttributes) throws DatasourceException {
		return getResult(filter, prefillAttributes, 0, -1, null);
	}

	public HandlePool getHandlePool() {
		return pool;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {" + id + "}";
	}
}
