package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.functions.Function;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;

/**
 * Abstract Syntax Tree Node for unequal operator
 */
public class ASTUnequals extends FunctionNode {

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTUnequals(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTUnequals(Parser p, int id) {
		super(p, id);
	}

	/**
	 * @see com.elbedor.lib.expressionparser.parser.FunctionNode#getFunction(com.elbedor.lib.expressionparser.functions.FunctionRegistry.FunctionStore)
	 */
	protected Function getFunction(FunctionRegistry.FunctionStore functions) {
		// The function comes from the given store on each call; this node holds no function of its
		// own.
		return functions.getUnequalFunction();
	}

	/**
	 * @see com.elbedor.lib.expressionparser.parser.FunctionNode#getType()
	 */
	protected int getType() {
		// Fixed per operator class; ASTSubtract returns 13 here.
		return Function.TYPE_UNEQUAL;
	}

}
