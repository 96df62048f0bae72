package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;

/**
 * Abstract Syntax Tree Node for Boolean literals
 */
public class ASTBoolean extends LiteralNode {

	/**
	 * The value of the literal
	 */
	protected Boolean value;

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTBoolean(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTBoolean(Parser p, int id) {
		super(p, id);
	}

	/**
	 * Setter for the value
	 * @param value value
	 */
	public void setValue(Boolean value) {
		this.value = value;
	}

	protected Object getLiteralValue() {
		return value;
	}

	public int getExpectedValueType(DatasourceFilter filter) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_BOOLEAN;
	}

	public String toString() {
		return this.value + " (Boolean)";
	}
}
