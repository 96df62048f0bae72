package com.elbedor.api.lib.expressionparser;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluator for expressions. The evaluator itself is the base resolvable of the evaluation: its
 * properties (set with {@link #setProperty(String, Object)}) are reachable by name, the matched
 * object under the name "object".
 */
public class ExpressionEvaluator implements Resolvable {

	/** value type: anything */
	public final static int OBJECTTYPE_ANY = 0;

	/** value type: null */
	public final static int OBJECTTYPE_NULL = 1;

	/** value type: boolean */
	public final static int OBJECTTYPE_BOOLEAN = 2;

	/** value type: number */
	public final static int OBJECTTYPE_NUMBER = 3;

	/** value type: date */
	public final static int OBJECTTYPE_DATE = 4;

	/** value type: string */
	public final static int OBJECTTYPE_STRING = 5;

	/** value type: collection */
	public final static int OBJECTTYPE_COLLECTION = 6;

	/**
	 * properties of the evaluator
	 */
	protected Map properties = new HashMap();

	/**
	 * Create an instance
	 */
	public ExpressionEvaluator() {}

	/**
	 * Set a property, reachable by its name in expressions
	 * @param name name
	 * @param value value
	 */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object get(String key) {
		return properties.get(key);
	}

	public Object getProperty(String key) {
		return get(key);
	}

	public boolean canResolve() {
		return true;
	}

	/**
	 * Check whether the expression matches
	 * @param expression expression
	 * @return true when it evaluates to true
	 * @throws ExpressionParserException
	 */
	public boolean match(Expression expression) throws ExpressionParserException {
		return match(expression, null);
	}

	/**
	 * Check whether the expression matches the given object (reachable as "object")
	 * @param expression expression
	 * @param object object (may be null)
	 * @return true when it evaluates to true
	 * @throws ExpressionParserException
	 */
	public boolean match(Expression expression, final Resolvable object) throws ExpressionParserException {
		if (!(expression instanceof EvaluableExpression)) {
			throw new EvaluationException("Expression {" + (expression != null ? expression.getExpressionString() : null) + "} cannot be evaluated");
		}
		Resolvable base = this;

		if (object != null) {
			base = new Resolvable() {
				public Object get(String key) {
					return "object".equals(key) ? object : ExpressionEvaluator.this.get(key);
				}

				public Object getProperty(String key) {
					return get(key);
				}

				public boolean canResolve() {
					return true;
				}
			};
		}
		Object result = ((EvaluableExpression) expression).evaluate(new ExpressionQueryRequest(new PropertyResolver(base), null), OBJECTTYPE_BOOLEAN);

		return ObjectTransformer.getBoolean(result, false);
	}
}
