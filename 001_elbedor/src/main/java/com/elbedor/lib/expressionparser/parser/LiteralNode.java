package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

/**
 * Base class of literal nodes (strings, numbers, booleans, null)
 */
public abstract class LiteralNode extends SimpleNode implements EvaluableExpression {

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public LiteralNode(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public LiteralNode(Parser p, int id) {
		super(p, id);
	}

	/**
	 * Get the value of the literal
	 * @return value
	 */
	protected abstract Object getLiteralValue();

	public Object evaluate(ExpressionQueryRequest request, int expectedValueType) throws ExpressionParserException {
		return getLiteralValue();
	}

	public void generateFilterPart(ExpressionQueryRequest request, FilterPart filterPart, int expectedValueType) throws ExpressionParserException {
		filterPart.addLiteral(getLiteralValue(), expectedValueType);
	}

	public boolean isStatic(DatasourceFilter filter) throws ExpressionParserException {
		return true;
	}

	public boolean isVariable(DatasourceFilter filter) throws ExpressionParserException {
		return false;
	}

	public boolean allowsNullValues(DatasourceFilter filter) throws ExpressionParserException {
		return getLiteralValue() == null;
	}

	public int getExpectedValueType(DatasourceFilter filter) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_ANY;
	}

	public String getExpressionString() {
		return String.valueOf(getLiteralValue());
	}
}
