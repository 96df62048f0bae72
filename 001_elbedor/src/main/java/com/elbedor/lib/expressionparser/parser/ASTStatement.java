package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.EvaluationException;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

/**
 * Node which represents an expression statement.
 */
public class ASTStatement extends SimpleNode implements EvaluableExpression {

	/**
	 * Expression as String
	 */
	protected String expression;

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTStatement(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTStatement(Parser p, int id) {
		super(p, id);
	}

	/**
	 * @see com.elbedor.api.lib.expressionparser.EvaluableExpression#generateFilterPart(com.elbedor.api.lib.expressionparser.ExpressionQueryRequest,
	 *      com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart, int)
	 */
	@Override
	public void generateFilterPart(ExpressionQueryRequest request, FilterPart filterPart, int expectedValueType)
			throws ExpressionParserException {
		try {
			// The statement only wraps its first child. A missing or non-evaluable child fails
			// here rather than with a ClassCastException, and the throw sits inside the try so the
			// catch below adds the context.
			if (children == null || children.length <= 0 || !(children[0] instanceof EvaluableExpression)) {
				throw new FilterGeneratorException("expression is not evaluable");
			}
			((EvaluableExpression) children[0]).generateFilterPart(request, filterPart, expectedValueType);
		} catch (FilterGeneratorException fge) {
			// The exception is filled in place and rethrown, so its type and cause stay unchanged.
			fge.setExpressionString(expression);
			// The request's filter and its datasource class must be non-null here, or a
			// NullPointerException hides the original error.
			fge.setDatasourceClassName(request.getFilter().getDatasourceClass().getName());
			throw fge;
		} catch (ExpressionParserException epe) {
			// Other parser exceptions are wrapped, so callers get a FilterGeneratorException
			// carrying the same expression and datasource context.
			FilterGeneratorException fge = new FilterGeneratorException(epe);
			fge.setExpressionString(expression);
			fge.setDatasourceClassName(request.getFilter().getDatasourceClass().getName());
			throw fge;
		}
	}

	/**
	 * @see com.elbedor.api.lib.expressionparser.EvaluableExpression#evaluate(com.elbedor.api.lib.expressionparser.ExpressionQueryRequest, int)
	 */
	@Override
	public Object evaluate(ExpressionQueryRequest request, int expectedValueType) throws ExpressionParserException {
		try {
			if (children == null || children.length <= 0 || !(children[0] instanceof EvaluableExpression)) {
				throw new EvaluationException("expression is not evaluable");
			}
			return ((EvaluableExpression) children[0]).evaluate(request, expectedValueType);
		} catch (EvaluationException ee) {
			// Only evaluation errors get the expression string; other ExpressionParserExceptions
			// pass through unchanged.
			ee.setExpressionString(expression);
			throw ee;
		}
	}

	@Override
	public boolean isStatic(DatasourceFilter filter) throws ExpressionParserException {
		// Without an evaluable child nothing can vary, so the statement counts as static, matching
		// isVariable returning false.
		if (children != null && children.length > 0 && children[0] instanceof EvaluableExpression) {
			return ((EvaluableExpression) children[0]).isStatic(filter);
		} else {
			return true;
		}
	}

	/**
	 * Setter for the expression string
	 * @param expression expression
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Returns the expression as String if set, else it returns the node string
	 * @see com.elbedor.lib.expressionparser.parser.SimpleNode#toString()
	 */
	@Override
	public String toString() {
		if (expression != null) {
			return this.expression;
		} else {
			return super.toString();
		}
	}

	/**
	 * @see com.elbedor.api.lib.expressionparser.EvaluableExpression#allowsNullValues(com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter)
	 */
	public boolean allowsNullValues(DatasourceFilter filter) throws ExpressionParserException {
		// Always false, whatever the child allows.
		return false;
	}

	/**
	 * Checks if this expression has variables, i.e. references to content attributes or other expressions with variables
	 * @param filter datasource filter needed to resolve all neccessary meta data
	 * @return true, if it contains variables, false if not
	 */
	public boolean isVariable(DatasourceFilter filter) throws ExpressionParserException {
		if (children != null && children.length > 0 && children[0] instanceof EvaluableExpression) {
			return ((EvaluableExpression) children[0]).isVariable(filter);
		} else {
			return false;
		}
	}

	/**
	 * @see com.elbedor.api.lib.expressionparser.EvaluableExpression#getExpectedValueType(com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter)
	 */
	public int getExpectedValueType(DatasourceFilter filter) throws ExpressionParserException {
		if (children != null && children.length > 0 && children[0] instanceof EvaluableExpression) {
			return ((EvaluableExpression) children[0]).getExpectedValueType(filter);
		} else {
			// Returned when there is no evaluable child.
			return ExpressionEvaluator.OBJECTTYPE_ANY;
		}
	}

	@Override
	public String getExpressionString() {
		// Falls back to the node string while no expression has been set.
		return toString();
	}

}
