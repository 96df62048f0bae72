package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.functions.Function;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;

/**
 * Abstract Syntax Tree Node for named functions (name(operand, ...))
 */
public class ASTNamedFunction extends FunctionNode {

	/**
	 * name of the function
	 */
	protected String name;

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTNamedFunction(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTNamedFunction(Parser p, int id) {
		super(p, id);
	}

	/**
	 * Set the name of the function
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}

	protected Function getFunction(FunctionRegistry.FunctionStore functions) {
		return functions.getNamedFunction(name);
	}

	protected int getType() {
		return Function.TYPE_NAMEDFUNCTION;
	}

	public String toString() {
		return name + "() (Function)";
	}
}
