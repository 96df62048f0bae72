package com.elbedor.lib.datasource;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;

import java.util.HashMap;
import java.util.Map;

/**
 * Filter of the {@link LDAPDatasource}: the expression is turned into an LDAP search filter
 * (RFC 4515), e.g. <code>object.uid == "a" || object.cn LIKE "b*"</code> into
 * <code>(|(uid=a)(cn=b*))</code>.
 */
public class LDAPDatasourceFilter implements DatasourceFilter {

	/**
	 * filter matching every entry
	 */
	public final static String MATCH_ALL = "(objectClass=*)";

	/**
	 * filter matching no entry
	 */
	public final static String MATCH_NONE = "(!(objectClass=*))";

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
	public LDAPDatasourceFilter(EvaluableExpression expression) {
		this.expression = expression;
	}

	public void addBaseResolvable(String name, Resolvable resolvable) {
		baseResolvables.put(name, resolvable);
	}

	/**
	 * Add the resolvers of a rule tree as base resolvables
	 * @param resolvers resolvers by name
	 */
	public void addBaseResolvables(Map resolvers) {
		baseResolvables.putAll(resolvers);
	}

	public void setCustomResolver(PropertyResolver resolver) {
		customResolver = resolver;
	}

	public PropertyResolver getResolver() {
		return new PropertyResolver(new Resolvable() {
			public Object get(String key) {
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

	public Class getDatasourceClass() {
		return LDAPDatasource.class;
	}

	public String getExpressionString() {
		return expression.getExpressionString();
	}

	/**
	 * Generate the LDAP search filter
	 * @return filter string
	 * @throws ExpressionParserException if the expression cannot be turned into an LDAP filter
	 */
	public String generateFilterString() throws ExpressionParserException {
		final StringBuilder filter = new StringBuilder();

		expression.generateFilterPart(new ExpressionQueryRequest(this, getResolver(), null), new FilterPart() {
			public void addFilterStatementPart(String statementPart) {
				filter.append(statementPart);
			}

			public void addLiteral(Object value, int expectedValueType) {
				if (value instanceof Boolean || expectedValueType == ExpressionEvaluator.OBJECTTYPE_BOOLEAN) {
					filter.append(Boolean.TRUE.equals(value) || "true".equals(value) ? MATCH_ALL : MATCH_NONE);
				} else {
					filter.append(escape(value == null ? "" : value.toString()));
				}
			}

			public void addVariable(String name, int expectedValueType) {
				filter.append(name.startsWith("object.") ? name.substring(7) : name);
			}
		}, 2);
		return filter.toString();
	}

	/**
	 * Escape a value for an LDAP filter
	 * @param value value
	 * @return escaped value
	 */
	public static String escape(String value) {
		StringBuilder escaped = new StringBuilder();

		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
