package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.functions.Function;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;

/**
 * Abstract Syntax Tree Node for subtraction operator
 */
public class ASTSubtract extends FunctionNode {

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTSubtract(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTSubtract(Parser p, int id) {
		super(p, id);
	}

	/**
	 * @see com.elbedor.lib.expressionparser.parser.FunctionNode#getFunction(com.elbedor.lib.expressionparser.functions.FunctionRegistry.FunctionStore)
	 */
	protected Function getFunction(FunctionRegistry.FunctionStore functions) {
		// The function is fetched from the given store on each call, so this node keeps no
		// function reference of its own.
		return functions.getSubFunction();
	}

	/**
	 * @see com.elbedor.lib.expressionparser.parser.FunctionNode#getType()
	 */
	protected int getType() {
		// Fixed per operator class; ASTUnequals returns 8 here.
		return Function.TYPE_SUB;
	}

}
