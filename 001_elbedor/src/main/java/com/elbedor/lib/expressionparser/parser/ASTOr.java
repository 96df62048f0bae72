package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.functions.Function;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;

/**
 * Abstract Syntax Tree Node for the or operator
 */
public class ASTOr extends FunctionNode {

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTOr(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTOr(Parser p, int id) {
		super(p, id);
	}

	protected Function getFunction(FunctionRegistry.FunctionStore functions) {
		return functions.getFunction(getType());
	}

	protected int getType() {
		return Function.TYPE_OR;
	}
}
