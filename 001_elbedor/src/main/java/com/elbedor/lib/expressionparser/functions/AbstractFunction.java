package com.elbedor.lib.expressionparser.functions;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.EvaluationException;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;
import com.elbedor.api.lib.expressionparser.functions.Function;

/**
 * Base class of functions: operators of two operands, no name, no evaluation and no filter
 * generation unless a subclass implements it.
 */
public abstract class AbstractFunction implements Function {

	public String getName() {
		return null;
	}

	public Class getProvidedClass() {
		return null;
	}

	public int getMinParameters() {
		return 2;
	}

	public int getMaxParameters() {
		return 2;
	}

	public Object evaluate(int type, ExpressionQueryRequest request, EvaluableExpression[] operands, int expectedValueType)
			throws ExpressionParserException {
		throw new EvaluationException("Function {" + getClass().getName() + "} cannot be evaluated");
	}

	public void generateFilterPart(int type, ExpressionQueryRequest request, FilterPart resultFilterPart, EvaluableExpression[] operands,
			int expectedValueTypeOfResultPart) throws ExpressionParserException {
		throw new FilterGeneratorException("Function {" + getClass().getName() + "} cannot generate filters");
	}

	/**
	 * Check whether the value type provided by the function fits the expected one (0 fits anything)
	 * @param providedValueType provided value type
	 * @param expectedValueType expected value type
	 * @throws ExpressionParserException when the types do not fit
	 */
	protected void assertCompatibleValueType(int providedValueType, int expectedValueType) throws ExpressionParserException {
		if (providedValueType != ExpressionEvaluator.OBJECTTYPE_ANY && expectedValueType != ExpressionEvaluator.OBJECTTYPE_ANY && providedValueType != expectedValueType) {
			throw new FilterGeneratorException("Function {" + getClass().getName() + "} provides value type {" + providedValueType
					+ "} but {" + expectedValueType + "} is expected");
		}
	}

	/**
	 * Throw the exception for an unknown function type
	 * @param type function type
	 * @throws ExpressionParserException always
	 */
	protected void unknownTypeFound(int type) throws ExpressionParserException {
		throw new FilterGeneratorException("Unknown function type {" + type + "} for {" + getClass().getName() + "}");
	}
}
