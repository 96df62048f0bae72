/*
 * Turns a comparison between two expressions into an SQL-style condition appended to the filter
 * part, wrapped in parentheses so it can be combined with other conditions. Equality and
 * inequality against a constant null become IS NULL or IS NOT NULL on the other operand. LIKE with
 * a constant pattern has its * wildcards turned into %. The other cases write the first operand,
 * the operator and the second operand in that order.
 */
package com.elbedor.lib.datasource.functions;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

/**
 * Elbedor-CN implementation of the comparison operators (==, !=, &lt;, &lt;=, &gt;, &gt;=, LIKE).
 * A comparison with null gives "IS NULL" or "IS NOT NULL", LIKE takes * and % as wildcards.
 */
public class CNDatasourceComparisonFunction extends AbstractBinaryCNDatasourceFunction {

	/**
	 * Types of this function
	 */
	protected static final int[] TYPES = { TYPE_LIKE, TYPE_EQUAL, TYPE_UNEQUAL, TYPE_SMALLER, TYPE_SMALLEROREQUAL, TYPE_GREATER, TYPE_GREATEROREQUAL };

	@Override
	public void generateFilterPart(int type, ExpressionQueryRequest request, FilterPart resultFilterPart, EvaluableExpression[] operands,
			int expectedValueTypeOfResultPart) throws ExpressionParserException {
		assertCompatibleValueType(ExpressionEvaluator.OBJECTTYPE_BOOLEAN, expectedValueTypeOfResultPart);

		// Null must be tested with IS NULL, since = NULL in SQL matches no row. Operand 0 is
		// checked first: null == name gives (name IS NULL), and name != null gives (name IS NOT
		// NULL).
		if (type == TYPE_EQUAL || type == TYPE_UNEQUAL) {
			for (int i = 0; i < 2; i++) {
				if (!operands[i].isVariable(request.getFilter()) && operands[i].evaluate(request, ExpressionEvaluator.OBJECTTYPE_ANY) == null) {
					resultFilterPart.addFilterStatementPart("(");
					operands[1 - i].generateFilterPart(request, resultFilterPart, ExpressionEvaluator.OBJECTTYPE_ANY);
					resultFilterPart.addFilterStatementPart(type == TYPE_EQUAL ? " IS NULL)" : " IS NOT NULL)");
					return;
				}
			}
		}
		resultFilterPart.addFilterStatementPart("(");
		operands[0].generateFilterPart(request, resultFilterPart, ExpressionEvaluator.OBJECTTYPE_ANY);
		switch (type) {
		case TYPE_LIKE:
			resultFilterPart.addFilterStatementPart(" LIKE ");
			// Only a constant pattern can be rewritten. A pattern taken from an attribute falls
			// through and is written as is, without wildcard conversion. E.g. name LIKE 'ab*'
			// yields (name LIKE <literal ab%>).
			if (!operands[1].isVariable(request.getFilter())) {
				Object pattern = operands[1].evaluate(request, ExpressionEvaluator.OBJECTTYPE_STRING);

				resultFilterPart.addLiteral(pattern == null ? null : pattern.toString().replace('*', '%'), ExpressionEvaluator.OBJECTTYPE_STRING);
				resultFilterPart.addFilterStatementPart(")");
				return;
			}
			break;
		case TYPE_EQUAL:
			resultFilterPart.addFilterStatementPart(" = ");
			break;
		case TYPE_UNEQUAL:
			resultFilterPart.addFilterStatementPart(" <> ");
			break;
		case TYPE_SMALLER:
			resultFilterPart.addFilterStatementPart(" < ");
			break;
		case TYPE_SMALLEROREQUAL:
			resultFilterPart.addFilterStatementPart(" <= ");
			break;
		case TYPE_GREATER:
			resultFilterPart.addFilterStatementPart(" > ");
			break;
		case TYPE_GREATEROREQUAL:
			resultFilterPart.addFilterStatementPart(" >= ");
			break;
		default:
			unknownTypeFound(type);
		}
		operands[1].generateFilterPart(request, resultFilterPart, ExpressionEvaluator.OBJECTTYPE_ANY);
		resultFilterPart.addFilterStatementPart(")");
	}

	public int[] getTypes() {
		return TYPES;
	}

	public int getExpectedValueType(int type) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_BOOLEAN;
	}
}
