/*
 * Turns a binary arithmetic expression into infix filter text: "(", the first operand, one
 * operator among +, -, *, / and %, the second operand, then ")". Operands are asked for number
 * parts, and the expected result type must be compatible with number. For example, TYPE_MULT over
 * operands writing a and 3 gives "(a * 3)".
 */
package com.elbedor.lib.datasource.functions;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

/**
 * Elbedor-CN implementation of the {@link com.elbedor.api.lib.expressionparser.functions.CalcFunction}
 */
public class CNDatasourceCalcFunction extends AbstractBinaryCNDatasourceFunction {

	/**
	 * Types of this function (add, subtract, multiply, divide, modulo).
	 */
	protected static final int[] TYPES = {
		TYPE_ADD,
		TYPE_SUB,
		TYPE_MULT,
		TYPE_DIV,
		TYPE_MOD};

	/**
	 * Create a new instance of this function.
	 */
	public CNDatasourceCalcFunction() {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void generateFilterPart(int type, ExpressionQueryRequest request,
			FilterPart resultFilterPart, EvaluableExpression[] operands,
			int expectedValueTypeOfResultPart) throws ExpressionParserException {

		// both operands and the result are numbers
		int expectedValueTypeOfOperands = ExpressionEvaluator.OBJECTTYPE_NUMBER;

		// Checked before anything is written, so a mismatch leaves the filter part untouched.
		assertCompatibleValueType(expectedValueTypeOfOperands, expectedValueTypeOfResultPart);

		// Wrapping every result keeps precedence when nested: an addition used as the left side of
		// a multiplication gives "((a + b) * c)", not a + b * c.
		resultFilterPart.addFilterStatementPart("(");
		operands[0].generateFilterPart(request, resultFilterPart, expectedValueTypeOfOperands);

		// Each operator has a space on both sides, so operand texts stay separated.
		switch (type) {
			case TYPE_ADD:
				resultFilterPart.addFilterStatementPart(" + ");
				break;
			case TYPE_SUB:
				resultFilterPart.addFilterStatementPart(" - ");
				break;
			case TYPE_MULT:
				resultFilterPart.addFilterStatementPart(" * ");
				break;
			case TYPE_DIV:
				resultFilterPart.addFilterStatementPart(" / ");
				break;
			case TYPE_MOD:
				resultFilterPart.addFilterStatementPart(" % ");
				break;
			default:
		}

		// The second operand is appended after the operator, so the sequence of appends is the
		// infix order.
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
	 * For each type, this function expects a number.
	 * {@inheritDoc}
	 */
	public int getExpectedValueType(int type) throws ExpressionParserException {
		// Number for every listed type, the same type the operands are asked to produce.
		return ExpressionEvaluator.OBJECTTYPE_NUMBER;
	}
}
