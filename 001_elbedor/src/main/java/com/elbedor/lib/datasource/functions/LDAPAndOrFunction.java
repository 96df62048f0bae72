/*
 * Writes a logical and/or in the prefix form of LDAP search filters. The operator opens a
 * parenthesis, both operands follow as boolean filter parts, and then the parenthesis closes, so a
 * AND b becomes (&(a-filter)(b-filter)).
 */
package com.elbedor.lib.datasource.functions;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;
import com.elbedor.lib.datasource.LDAPDatasource;
import com.elbedor.lib.expressionparser.functions.AbstractFunction;

/**
 * LDAP implementation of and (&amp;) and or (|).
 */
public class LDAPAndOrFunction extends AbstractFunction {

	/**
	 * types: and, or
	 */
	protected static final int[] TYPES = { TYPE_AND, TYPE_OR };

	@Override
	public void generateFilterPart(int type, ExpressionQueryRequest request, FilterPart resultFilterPart, EvaluableExpression[] operands,
			int expectedValueTypeOfResultPart) throws ExpressionParserException {
		assertCompatibleValueType(ExpressionEvaluator.OBJECTTYPE_BOOLEAN, expectedValueTypeOfResultPart);
		// Checked before any text is appended to the filter part.
		if (type != TYPE_AND && type != TYPE_OR) {
			unknownTypeFound(type);
		}
		resultFilterPart.addFilterStatementPart(type == TYPE_AND ? "(&" : "(|");
		// Only the first two operands are read. Each must produce a complete parenthesised filter
		// of its own, since LDAP joins them without separators.
		operands[0].generateFilterPart(request, resultFilterPart, ExpressionEvaluator.OBJECTTYPE_BOOLEAN);
		operands[1].generateFilterPart(request, resultFilterPart, ExpressionEvaluator.OBJECTTYPE_BOOLEAN);
		resultFilterPart.addFilterStatementPart(")");
	}

	public Class getProvidedClass() {
		return LDAPDatasource.class;
	}

	public int[] getTypes() {
		return TYPES;
	}

	public int getExpectedValueType(int type) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_BOOLEAN;
	}
}
