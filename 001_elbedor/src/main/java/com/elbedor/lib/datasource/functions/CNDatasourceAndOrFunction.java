/*
 * Turns a binary logical expression into filter text by appending "(", the first operand, " and "
 * or " or ", the second operand, and ")" to the shared FilterPart, in that order. Both operands
 * are asked to generate boolean parts, and the expected result type must be compatible with
 * boolean. For example, AND over operands writing a and b yields "(a and b)".
 */
package com.elbedor.lib.datasource.functions;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

/**
 * Elbedor-CN implementation of the {@link com.elbedor.api.lib.expressionparser.functions.AndOrFunction}
 */
public class CNDatasourceAndOrFunction extends AbstractBinaryCNDatasourceFunction {
	/**
	 * The two function types this class renders; getTypes returns this array.
	 */
	public final static int[] TYPES = {TYPE_AND, TYPE_OR};

	/**
	 * Create a new instance of the function.
	 */
	public CNDatasourceAndOrFunction() {}

	@Override
	public void generateFilterPart(int type, ExpressionQueryRequest request,
			FilterPart resultFilterPart, EvaluableExpression[] operands,
			int expectedValueTypeOfResultPart) throws ExpressionParserException {
		// both operands and the result are boolean
		int expectedValueTypeOfOperands = ExpressionEvaluator.OBJECTTYPE_BOOLEAN;

		// Runs before any text is appended, so a rejected result type leaves the filter part
		// untouched.
		assertCompatibleValueType(expectedValueTypeOfOperands, expectedValueTypeOfResultPart);

		// The outer parentheses keep each pair grouped when nested, e.g. "((a or b) and c)".
		resultFilterPart.addFilterStatementPart("(");
		operands[0].generateFilterPart(request, resultFilterPart, expectedValueTypeOfOperands);

		switch (type) {
		case TYPE_AND: {
			resultFilterPart.addFilterStatementPart(" and ");
			break;
		}

		case TYPE_OR: {
			resultFilterPart.addFilterStatementPart(" or ");
			break;
		}

		default:
			// By this point "(" and the first operand have already been appended to the filter
			// part.
			throw new FilterGeneratorException("Unknown function type {" + type + "}");
		}

		operands[1].generateFilterPart(request, resultFilterPart, expectedValueTypeOfOperands);
		resultFilterPart.addFilterStatementPart(")");
	}

	/**
	 * {@inheritDoc}
	 */
	public int[] getTypes() {
		return TYPES;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getExpectedValueType(int type) throws ExpressionParserException {
		// Boolean for both types, matching what the operands are asked to produce.
		return ExpressionEvaluator.OBJECTTYPE_BOOLEAN;
	}
}
