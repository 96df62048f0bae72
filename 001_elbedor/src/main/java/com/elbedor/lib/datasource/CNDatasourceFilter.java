package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.content.DatatypeHelper;
import com.elbedor.lib.db.DBHandle;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Filter of the content repository datasource: the expression is turned into an SQL statement over
 * contentmap (alias cm) joined with contentattribute (one alias per attribute), with the values as
 * parameters. The SQL is generated when the filter is used, so the base resolvables added later
 * are used.
 */
public class CNDatasourceFilter implements DatasourceFilter {

	/**
	 * the expression
	 */
	protected EvaluableExpression expression;

	/**
	 * database handle (for the attribute types)
	 */
	protected DBHandle handle;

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
	 * @param handle database handle
	 */
	public CNDatasourceFilter(EvaluableExpression expression, DBHandle handle) {
		this.expression = expression;
		this.handle = handle;
	}

	public void addBaseResolvable(String name, Resolvable resolvable) {
		baseResolvables.put(name, resolvable);
	}

	/**
	 * Add the resolvers of a rule tree (Maps or Resolvables) as base resolvables
	 * @param resolvers resolvers by name
	 */
	public void addBaseResolvables(Map resolvers) {
		baseResolvables.putAll(resolvers);
	}

	public void setCustomResolver(PropertyResolver resolver) {
		this.customResolver = resolver;
	}

	public PropertyResolver getResolver() {
		return new PropertyResolver(new Resolvable() {
			public Object get(String key) {
				if (baseResolvables.containsKey(key)) {
					return baseResolvables.get(key);
				}
				return customResolver != null ? customResolver.get(key) : null;
			}

			public Object getProperty(String key) {
				return get(key);
			}

			public boolean canResolve() {
				return true;
			}
		});
	}

	public Class getDatasourceClass() {
		return CNDatasource.class;
	}

	public String getExpressionString() {
		return expression.getExpressionString();
	}

	/**
	 * Generate the SQL statement
	 * @param count true to count the objects
	 * @param sorting sorting (may be null)
	 * @param start index of the first object
	 * @param max maximum number of objects (&lt;= 0 for all)
	 * @return statement and parameters
	 * @throws ExpressionParserException when the filter cannot be generated
	 */
	public Statement generateStatement(boolean count, Datasource.Sorting[] sorting, int start, int max) throws ExpressionParserException {
		SQLFilterPart part = new SQLFilterPart();

		expression.generateFilterPart(new ExpressionQueryRequest(this, getResolver(), null), part, ExpressionEvaluator.OBJECTTYPE_BOOLEAN);
		StringBuilder select = new StringBuilder(count ? "SELECT COUNT(DISTINCT cm.contentid)" : "SELECT DISTINCT cm.*");
		StringBuilder order = new StringBuilder();

		if (!count && sorting != null) {
			for (int i = 0; i < sorting.length; i++) {
				if (sorting[i] == null || sorting[i].getColumnName() == null || sorting[i].getSortOrder() == Datasource.SORT_NONE) {
					continue;
				}
				String column = part.column(sorting[i].getColumnName(), 0);

				select.append(", ").append(column).append(" sort").append(i);
				order.append(order.length() == 0 ? " ORDER BY " : ", ").append("sort").append(i)
						.append(sorting[i].getSortOrder() == Datasource.SORT_DESCENDING ? " DESC" : " ASC");
			}
		}
		List<Object> params = new ArrayList<Object>(part.joinParams);

		params.addAll(part.whereParams);
		StringBuilder sql = select.append(" FROM contentmap cm").append(part.joins).append(" WHERE ").append(part.where).append(order);

		if (!count && (max > 0 || start > 0)) {
			sql.append(" LIMIT ? OFFSET ?");
			params.add(Long.valueOf(max > 0 ? max : Long.MAX_VALUE));
			params.add(Integer.valueOf(Math.max(start, 0)));
		}
		return new Statement(sql.toString(), params);
	}

	/**
	 * Generated SQL statement with its parameters
	 */
	public static class Statement {

		/**
		 * the SQL
		 */
		public final String sql;

		/**
		 * the parameters
		 */
		public final List<Object> params;

		/**
		 * Create a statement
		 * @param sql SQL
		 * @param params parameters
		 */
		public Statement(String sql, List<Object> params) {
			this.sql = sql;
			this.params = params;
		}

		@Override
		public String toString() {
			return sql + " " + params;
		}
	}

	/**
	 * Filter part building the where clause and the joins
	 */
	protected class SQLFilterPart implements FilterPart {

		/**
		 * joins
		 */
		protected StringBuilder joins = new StringBuilder();

		/**
		 * parameters of the joins
		 */
		protected List<Object> joinParams = new ArrayList<Object>();

		/**
		 * where clause
		 */
		protected StringBuilder where = new StringBuilder();

		/**
		 * parameters of the where clause
		 */
		protected List<Object> whereParams = new ArrayList<Object>();

		/**
		 * aliases of the joined attributes
		 */
		protected Map<String, String> aliases = new HashMap<String, String>();

		public void addFilterStatementPart(String statementPart) {
			where.append(statementPart);
		}

		public void addLiteral(Object value, int expectedValueType) {
			if (value == null) {
				where.append("NULL");
			} else if (value instanceof Collection || value instanceof Object[]) {
				Collection values = value instanceof Collection ? (Collection) value : java.util.Arrays.asList((Object[]) value);
				boolean first = true;

				for (Iterator i = values.iterator(); i.hasNext();) {
					where.append(first ? "?" : ", ?");
					whereParams.add(toParameter(i.next()));
					first = false;
				}
				if (first) {
					where.append("NULL");
				}
			} else {
				where.append("?");
				whereParams.add(toParameter(value));
			}
		}

		public void addVariable(String name, int expectedValueType) throws ExpressionParserException {
			where.append(column(name.startsWith("object.") ? name.substring(7) : name, expectedValueType));
		}

		/**
		 * Get the SQL column of the attribute, joining contentattribute when necessary. Paths over
		 * link attributes (e.g. folder_id.pub_dir) join the attributes of the linked objects.
		 * @param attribute attribute name or path
		 * @param expectedValueType expected value type
		 * @return column
		 * @throws ExpressionParserException
		 */
		protected String column(String attribute, int expectedValueType) throws ExpressionParserException {
			String[] path = attribute.split("\\.");
			String base = "cm.contentid";

			for (int i = 0; i < path.length; i++) {
				String name = path[i];
				boolean last = i == path.length - 1;
				String key = base + "|" + name;
				String alias = aliases.get(key);

				if (DatatypeHelper.getDefaultColumnTypes().containsKey(name)) {
					if (i == 0) {
						if (last) {
							return "cm." + name;
						}
						base = "cm." + name;
						continue;
					}
					if (alias == null) {
						alias = "m" + aliases.size();
						aliases.put(key, alias);
						joins.append(" LEFT JOIN contentmap ").append(alias).append(" ON ").append(alias).append(".contentid = ").append(base);
					}
					if (last) {
						return alias + "." + name;
					}
					base = alias + "." + name;
					continue;
				}
				int[] type;

				try {
					type = DatatypeHelper.getAttributeType(handle, name);
				} catch (SQLException e) {
					throw new FilterGeneratorException("Could not read the type of attribute {" + name + "}: " + e.getMessage());
				}
				if (!last && type != null && type[0] != DatatypeHelper.ATTR_TYPE_OBJ) {
					throw new FilterGeneratorException("Attribute {" + name + "} in {" + attribute + "} is no link to other objects");
				}
				if (alias == null) {
					alias = "a" + aliases.size();
					aliases.put(key, alias);
					joins.append(" LEFT JOIN contentattribute ").append(alias).append(" ON ").append(alias).append(".contentid = ").append(base)
							.append(" AND ").append(alias).append(".name = ?");
					joinParams.add(name);
				}
				if (last) {
					return alias + "." + DatatypeHelper.getColumn(type != null ? type[0] : DatatypeHelper.ATTR_TYPE_TEXT);
				}
				base = alias + ".value_text";
			}
			return base;
		}

		/**
		 * Convert a value into a JDBC parameter
		 */
		protected Object toParameter(Object value) {
			if (value instanceof Date) {
				return new Timestamp(((Date) value).getTime());
			} else if (value instanceof Boolean) {
				return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
			} else if (value instanceof Resolvable && ((Resolvable) value).get("contentid") != null) {
				return ((Resolvable) value).get("contentid");
			} else if (value instanceof Number || value instanceof String || value == null) {
				return value;
			}
			return value.toString();
		}
	}
}
