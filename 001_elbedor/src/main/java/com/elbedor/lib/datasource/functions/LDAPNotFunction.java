/*
 * Renders logical negation in LDAP prefix form: "(!", the single operand generated as boolean,
 * then ")". If the operand writes (cn=x), the result is "(!(cn=x))". Only TYPE_NOT is handled, and
 * other types go to unknownTypeFound.
 */
package com.elbedor.lib.datasource.functions;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

/**
 * LDAP implementation of the not function.
 */
public class LDAPNotFunction extends AbstractUnaryLDAPFunction {
	protected static final int[] TYPES = {TYPE_NOT};

	@Override
	public void generateFilterPart(int type, ExpressionQueryRequest request,
			FilterPart resultFilterPart, EvaluableExpression[] operands, int expectedValueTypeOfResultPart)
			throws ExpressionParserException {
		switch (type) {
		case TYPE_NOT:
			// The check sits inside the TYPE_NOT branch and runs before any text is appended.
			assertCompatibleValueType(ExpressionEvaluator.OBJECTTYPE_BOOLEAN, expectedValueTypeOfResultPart);

			resultFilterPart.addFilterStatementPart("(!");
			operands[0].generateFilterPart(request, resultFilterPart,
					ExpressionEvaluator.OBJECTTYPE_BOOLEAN);
			resultFilterPart.addFilterStatementPart(")");
			break;
		default:
			// Types other than TYPE_NOT append nothing here.
			unknownTypeFound(type);
		}
	}

	public int[] getTypes() {
		return TYPES;
	}

	public int getExpectedValueType(int type) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_BOOLEAN;
	}
}
