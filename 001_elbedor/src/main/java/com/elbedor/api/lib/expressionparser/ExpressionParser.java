package com.elbedor.api.lib.expressionparser;

import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.lib.expressionparser.parser.Parser;

/**
 * Parser for expressions. Parses strings like
 * <code>object.folder_id == 5 && object.name CONTAINSONEOF ["a", "b"]</code> into evaluable
 * expressions.
 */
public class ExpressionParser {

	/**
	 * singleton
	 */
	private final static ExpressionParser INSTANCE = new ExpressionParser();

	/**
	 * Compatibility mode (old rule syntax); not active
	 */
	private static boolean compatibilityMode = false;

	private ExpressionParser() {}

	/**
	 * Get the instance
	 * @return instance
	 */
	public static ExpressionParser getInstance() {
		return INSTANCE;
	}

	/**
	 * Check whether the compatibility mode is active
	 * @return true for compatibility mode
	 */
	public static boolean isCompatibilityMode() {
		return compatibilityMode;
	}

	/**
	 * Parse the given expression
	 * @param expression expression string
	 * @return parsed (evaluable) expression
	 * @throws ParserException when the expression has a syntax error or names an unknown function
	 */
	public Expression parse(String expression) throws ParserException {
		if (expression == null) {
			throw new ParserException("Cannot parse null expression");
		}
		return new Parser(expression).parse();
	}
}
