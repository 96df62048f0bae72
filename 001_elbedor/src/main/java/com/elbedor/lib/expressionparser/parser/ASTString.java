package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.lib.etc.StringUtils;

/**
 * Abstract Syntax Tree Node for string literals
 */
public class ASTString extends LiteralNode {

	/**
	 * The value of the string literal
	 */
	protected String value;

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTString(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTString(Parser p, int id) {
		super(p, id);
	}

	/**
	 * Setter for the value
	 * @param value string value
	 */
	public void setValue(String value) {
		// The raw literal still holds its enclosing quote characters, which are cut off before
		// unescaping. For example, 'ab' becomes ab, and a two-character literal gives an empty
		// string. Input shorter than two characters throws StringIndexOutOfBoundsException, and
		// null throws NullPointerException.
		this.value = StringUtils.unEscape(value.substring(1, value.length() - 1));
	}

	/**
	 * Returns string representation of the node
	 * @return string rep of node
	 */
	public String toString() {
		// Before setValue runs this yields "null (String)".
		return this.value + " (String)";
	}

	/**
	 * @see com.elbedor.lib.expressionparser.parser.LiteralNode#getLiteralValue()
	 */
	protected Object getLiteralValue() {
		return value;
	}

	/**
	 * Returns the string value type
	 */
	public int getExpectedValueType(DatasourceFilter filter) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_STRING;
	}

}
