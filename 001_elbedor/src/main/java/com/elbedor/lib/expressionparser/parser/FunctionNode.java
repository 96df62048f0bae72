package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.EvaluationException;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;
import com.elbedor.api.lib.expressionparser.functions.Function;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;

/**
 * Base class of nodes of operators and named functions. The children are the operands. Evaluation
 * uses the generic function, filter generation the function of the filter's datasource class;
 * operands without variables are evaluated and added as literals.
 */
public abstract class FunctionNode extends SimpleNode implements EvaluableExpression {

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public FunctionNode(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public FunctionNode(Parser p, int id) {
		super(p, id);
	}

	/**
	 * Get the function of this node from the given store
	 * @param functions function store
	 * @return function or null
	 */
	protected abstract Function getFunction(FunctionRegistry.FunctionStore functions);

	/**
	 * Get the function type of this node
	 * @return function type
	 */
	protected abstract int getType();

	/**
	 * Get the operands
	 * @return operands
	 */
	protected EvaluableExpression[] getOperands() {
		EvaluableExpression[] operands = new EvaluableExpression[jjtGetNumChildren()];

		for (int i = 0; i < operands.length; i++) {
			operands[i] = (EvaluableExpression) children[i];
		}
		return operands;
	}

	/**
	 * Get the generic function of this node
	 * @return function
	 * @throws ExpressionParserException when no generic function exists
	 */
	protected Function getGenericFunction() throws ExpressionParserException {
		Function function = getFunction(FunctionRegistry.getInstance().getGenericStore());

		if (function == null) {
			throw new EvaluationException("No implementation found for {" + this + "}");
		}
		return function;
	}

	public Object evaluate(ExpressionQueryRequest request, int expectedValueType) throws ExpressionParserException {
		return getGenericFunction().evaluate(getType(), request, getOperands(), expectedValueType);
	}

	public void generateFilterPart(ExpressionQueryRequest request, FilterPart filterPart, int expectedValueType) throws ExpressionParserException {
		DatasourceFilter filter = request.getFilter();

		if (!isVariable(filter)) {
			filterPart.addLiteral(evaluate(request, expectedValueType), expectedValueType);
			return;
		}
		Function function = getFunction(FunctionRegistry.getInstance().getFunctionStore(filter.getDatasourceClass()));

		if (function == null) {
			throw new FilterGeneratorException("Function {" + this + "} is not supported in filters of {" + filter.getDatasourceClass().getName() + "}");
		}
		function.generateFilterPart(getType(), request, filterPart, getOperands(), expectedValueType);
	}

	public boolean isStatic(DatasourceFilter filter) throws ExpressionParserException {
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			if (!((EvaluableExpression) children[i]).isStatic(filter)) {
				return false;
			}
		}
		return true;
	}

	public boolean isVariable(DatasourceFilter filter) throws ExpressionParserException {
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			if (((EvaluableExpression) children[i]).isVariable(filter)) {
				return true;
			}
		}
		return false;
	}

	public boolean allowsNullValues(DatasourceFilter filter) throws ExpressionParserException {
		return false;
	}

	public int getExpectedValueType(DatasourceFilter filter) throws ExpressionParserException {
		return getGenericFunction().getExpectedValueType(getType());
	}

	public String getExpressionString() {
		return toString();
	}
}
