package com.elbedor.api.lib.datasource;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.lib.datasource.DefaultDatasourceRecordSet;
import com.elbedor.lib.expressionparser.functions.BasicFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Datasource over a list of resolvable objects held in memory: rules and filters are evaluated
 * against each object (reachable as "object").
 */
public class ResolvableDatasource implements Datasource, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * the objects
	 */
	protected List objects = new ArrayList();

	/**
	 * rule tree
	 */
	protected transient RuleTree ruleTree;

	/**
	 * time of the last change (seconds)
	 */
	protected long lastChange = System.currentTimeMillis() / 1000;

	/**
	 * Create an empty datasource
	 */
	public ResolvableDatasource() {}

	/**
	 * Create a datasource holding the given objects
	 * @param objects objects
	 */
	public ResolvableDatasource(Collection objects) {
		addAll(objects);
	}

	/**
	 * Add an object
	 * @param object object
	 */
	public void add(Resolvable object) {
		objects.add(object);
		lastChange = System.currentTimeMillis() / 1000;
	}

	/**
	 * Add objects
	 * @param objects objects
	 */
	public void addAll(Collection objects) {
		this.objects.addAll(objects);
		lastChange = System.currentTimeMillis() / 1000;
	}

	/**
	 * Remove all objects
	 */
	public void clear() {
		objects.clear();
		lastChange = System.currentTimeMillis() / 1000;
	}

	public void setRuleTree(RuleTree ruleTree) {
		this.ruleTree = ruleTree;
	}

	/**
	 * The objects hold all their attributes, so nothing has to be fetched
	 * @param names attribute names
	 */
	public void setAttributeNames(String[] names) {}

	public DatasourceRecordSet getResult() throws DatasourceNotAvailableException {
		return getResult(-1, -1, null, SORT_NONE);
	}

	public DatasourceRecordSet getResult(int start, int count, String sortBy, int sortOrder) throws DatasourceNotAvailableException {
		try {
			Sorting[] sorting = sortBy != null ? new Sorting[] { new Sorting(sortBy, sortOrder) } : null;

			return new DefaultDatasourceRecordSet(getResult(getRuleTreeFilter(), null, start, count, sorting));
		} catch (DatasourceException e) {
			throw new DatasourceNotAvailableException(e.getMessage(), e);
		}
	}

	public int getCount2() throws DatasourceNotAvailableException {
		try {
			return getCount(getRuleTreeFilter());
		} catch (DatasourceException e) {
			throw new DatasourceNotAvailableException(e.getMessage(), e);
		}
	}

	/**
	 * Make the filter of the rule tree (without rule tree all objects match)
	 */
	private DatasourceFilter getRuleTreeFilter() throws DatasourceException {
		try {
			if (ruleTree == null || ruleTree.getExpression() == null) {
				return createDatasourceFilter(ExpressionParser.getInstance().parse("true"));
			}
			ResolvableFilter filter = (ResolvableFilter) createDatasourceFilter(ruleTree.getExpression());

			filter.addBaseResolvables(ruleTree.getResolvers());
			return filter;
		} catch (ExpressionParserException | ParserException e) {
			throw new DatasourceException("Could not create filter for rule {" + (ruleTree != null ? ruleTree.getRuleString() : "true") + "}", e);
		}
	}

	public DatasourceFilter createDatasourceFilter(Expression expression) throws ExpressionParserException {
		if (!(expression instanceof EvaluableExpression)) {
			throw new FilterGeneratorException("Expression {" + (expression != null ? expression.getExpressionString() : null) + "} cannot be used as filter");
		}
		return new ResolvableFilter((EvaluableExpression) expression);
	}

	public Collection getResult(DatasourceFilter filter, String[] prefillAttributes) throws DatasourceException {
		return getResult(filter, prefillAttributes, 0, -1, null);
	}

	public Collection getResult(DatasourceFilter filter, String[] prefillAttributes, int start, int count, final Sorting[] sortedColumns)
			throws DatasourceException {
		List result = new ArrayList();

		if (!(filter instanceof ResolvableFilter)) {
			throw new DatasourceException("Filter {" + filter + "} was not created by a resolvable datasource");
		}
		for (Object object : objects) {
			try {
				if (((ResolvableFilter) filter).matches(object)) {
					result.add(object);
				}
			} catch (ExpressionParserException e) {
				throw new DatasourceException("Could not evaluate filter {" + filter.getExpressionString() + "}", e);
			}
		}
		if (sortedColumns != null) {
			result.sort((o1, o2) -> {
				for (Sorting sorting : sortedColumns) {
					if (sorting.getSortOrder() == SORT_NONE) {
						continue;
					}
					Integer cmp = BasicFunction.compare(new PropertyResolver(o1).get(sorting.getColumnName()),
							new PropertyResolver(o2).get(sorting.getColumnName()));

					if (cmp != null && cmp.intValue() != 0) {
						return sorting.getSortOrder() == SORT_DESCENDING ? -cmp.intValue() : cmp.intValue();
					}
				}
				return 0;
			});
		}
		int from = Math.min(Math.max(start, 0), result.size());
		int to = count > 0 ? Math.min(from + count, result.size()) : result.size();

		return new ArrayList(result.subList(from, to));
	}

	public int getCount(DatasourceFilter filter) throws DatasourceException {
		return getResult(filter, null).size();
	}

	/**
	 * The objects are held in memory, there is no handle pool
	 * @return null
	 */
	public HandlePool getHandlePool() {
		return null;
	}

	public boolean hasChanged(long timestamp) {
		return lastChange > timestamp;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ResolvableDatasource clone = (ResolvableDatasource) super.clone();

		clone.objects = new ArrayList(objects);
		return clone;
	}

	/**
	 * Filter of the resolvable datasource: evaluates the expression against each object
	 */
	protected static class ResolvableFilter implements DatasourceFilter {

		/**
		 * the expression
		 */
		protected EvaluableExpression expression;

		/**
		 * base resolvables
		 */
		protected Map<String, Object> baseResolvables = new HashMap<String, Object>();

		/**
		 * custom resolver
		 */
		protected PropertyResolver customResolver;

		/**
		 * Create a filter
		 * @param expression expression
		 */
		protected ResolvableFilter(EvaluableExpression expression) {
			this.expression = expression;
		}

		public void addBaseResolvable(String name, Resolvable resolvable) {
			baseResolvables.put(name, resolvable);
		}
		public void addBaseResolvables(Map resolvers) {
			baseResolvables.putAll(resolvers);
		}


		public void setCustomResolver(PropertyResolver resolver) {
			customResolver = resolver;
		}

		public PropertyResolver getResolver() {
			return resolver(null);
		}

		public Class getDatasourceClass() {
			return ResolvableDatasource.class;
		}

		public String getExpressionString() {
			return expression.getExpressionString();
		}

		/**
		 * Check whether the object matches the filter
		 * @param object object
		 * @return true when it matches
		 * @throws ExpressionParserException
		 */
		protected boolean matches(Object object) throws ExpressionParserException {
			return BasicFunction.bool(expression.evaluate(new ExpressionQueryRequest(this, resolver(object), null), ExpressionEvaluator.OBJECTTYPE_BOOLEAN));
		}

		/**
		 * Make the resolver: "object" is the given object, other names the base resolvables or the
		 * custom resolver
		 */
		private PropertyResolver resolver(final Object object) {
			return new PropertyResolver(new Resolvable() {
				public Object get(String key) {
					if ("object".equals(key) && object != null) {
						return object;
					}
					return baseResolvables.containsKey(key) ? baseResolvables.get(key) : customResolver != null ? customResolver.get(key) : null;
				}

				public Object getProperty(String key) {
					return get(key);
				}

				public boolean canResolve() {
					return true;
				}
			});
		}
	}
}
