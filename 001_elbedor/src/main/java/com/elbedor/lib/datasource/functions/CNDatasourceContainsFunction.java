/*
 * Builds the SQL IN or NOT IN condition for the two list-membership operators. The attribute
 * operand is found first; the other one must be constant and is evaluated once into a collection,
 * which is added as a single literal. An empty collection short-cuts to a condition that is
 * constantly false for CONTAINSONEOF and constantly true for CONTAINSNONE.
 */
package com.elbedor.lib.datasource.functions;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;
import com.elbedor.lib.expressionparser.functions.BasicFunction;

import java.util.Collection;

/**
 * Elbedor-CN implementation of CONTAINSONEOF and CONTAINSNONE: one operand is an attribute of the
 * objects, the other one a (static) list of values.
 */
public class CNDatasourceContainsFunction extends AbstractBinaryCNDatasourceFunction {

	/**
	 * Types of this function
	 */
	protected static final int[] TYPES = { TYPE_CONTAINSONEOF, TYPE_CONTAINSNONE };

	@Override
	public void generateFilterPart(int type, ExpressionQueryRequest request, FilterPart resultFilterPart, EvaluableExpression[] operands,
			int expectedValueTypeOfResultPart) throws ExpressionParserException {
		assertCompatibleValueType(ExpressionEvaluator.OBJECTTYPE_BOOLEAN, expectedValueTypeOfResultPart);
		// Index of the attribute operand. When neither operand is a variable, operand 1 is treated
		// as the attribute and operand 0 supplies the values.
		int variable = operands[0].isVariable(request.getFilter()) ? 0 : 1;

		if (operands[1 - variable].isVariable(request.getFilter())) {
			throw new FilterGeneratorException("CONTAINSONEOF/CONTAINSNONE need a list of values without attributes as one operand");
		}
		Collection values = BasicFunction.toCollection(operands[1 - variable].evaluate(request, ExpressionEvaluator.OBJECTTYPE_COLLECTION));

		// No empty IN () list is written; the constant conditions give the answer that an empty
		// list would.
		if (values.isEmpty()) {
			resultFilterPart.addFilterStatementPart(type == TYPE_CONTAINSONEOF ? "(1 = 0)" : "(1 = 1)");
			return;
		}
		resultFilterPart.addFilterStatementPart("(");
		// NOT IN alone drops rows whose attribute is NULL, because that comparison yields unknown
		// in SQL; the IS NULL branch keeps them. E.g. x CONTAINSNONE [1, 2] becomes (x IS NULL OR
		// x NOT IN (<literal>)).
		if (type == TYPE_CONTAINSNONE) {
			operands[variable].generateFilterPart(request, resultFilterPart, ExpressionEvaluator.OBJECTTYPE_ANY);
			resultFilterPart.addFilterStatementPart(" IS NULL OR ");
		} else if (type != TYPE_CONTAINSONEOF) {
			unknownTypeFound(type);
		}
		operands[variable].generateFilterPart(request, resultFilterPart, ExpressionEvaluator.OBJECTTYPE_ANY);
		resultFilterPart.addFilterStatementPart(type == TYPE_CONTAINSONEOF ? " IN (" : " NOT IN (");
		resultFilterPart.addLiteral(values, ExpressionEvaluator.OBJECTTYPE_COLLECTION);
		resultFilterPart.addFilterStatementPart("))");
	}

	public int[] getTypes() {
		return TYPES;
	}

	public int getExpectedValueType(int type) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_BOOLEAN;
	}
}
