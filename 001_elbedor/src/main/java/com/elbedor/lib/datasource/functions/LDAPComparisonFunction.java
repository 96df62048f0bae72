/*
 * Translates a comparison between one attribute and one constant value into an LDAP search filter.
 * The attribute side is found first and the value side is evaluated once. The comparison is
 * mirrored when the attribute stands on the right. Each operator is then mapped to the forms LDAP
 * filters offer: equality, presence (=*), <=, >=, substring patterns, negation (!) and or (|).
 */
package com.elbedor.lib.datasource.functions;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;
import com.elbedor.lib.datasource.LDAPDatasource;
import com.elbedor.lib.datasource.LDAPDatasourceFilter;
import com.elbedor.lib.expressionparser.functions.AbstractFunction;
import com.elbedor.lib.expressionparser.functions.BasicFunction;

import java.util.Collection;
import java.util.Iterator;

/**
 * LDAP implementation of the comparisons of an attribute with values (==, !=, &lt;, &lt;=, &gt;,
 * &gt;=, LIKE, CONTAINSONEOF, CONTAINSNONE).
 */
public class LDAPComparisonFunction extends AbstractFunction {

	/**
	 * types of this function
	 */
	protected static final int[] TYPES = { TYPE_CONTAINSONEOF, TYPE_CONTAINSNONE, TYPE_LIKE, TYPE_EQUAL, TYPE_UNEQUAL, TYPE_SMALLER,
		TYPE_SMALLEROREQUAL, TYPE_GREATER, TYPE_GREATEROREQUAL };

	@Override
	public void generateFilterPart(int type, ExpressionQueryRequest request, FilterPart part, EvaluableExpression[] operands,
			int expectedValueTypeOfResultPart) throws ExpressionParserException {
		assertCompatibleValueType(ExpressionEvaluator.OBJECTTYPE_BOOLEAN, expectedValueTypeOfResultPart);
		// Index of the attribute operand. If neither operand is a variable, operand 1 is used as
		// the attribute.
		int v = operands[0].isVariable(request.getFilter()) ? 0 : 1;

		if (operands[1 - v].isVariable(request.getFilter())) {
			throw new FilterGeneratorException("LDAP filters can only compare attributes with values");
		}
		EvaluableExpression attribute = operands[v];
		Object value = operands[1 - v].evaluate(request, ExpressionEvaluator.OBJECTTYPE_ANY);

		// mirror the comparison when the attribute is on the right side
		if (v == 1) {
			// E.g. 5 < x becomes x > 5. Equality, LIKE and the list types are symmetric and stay
			// as they are.
			type = type == TYPE_SMALLER ? TYPE_GREATER : type == TYPE_GREATER ? TYPE_SMALLER : type == TYPE_SMALLEROREQUAL ? TYPE_GREATEROREQUAL
					: type == TYPE_GREATEROREQUAL ? TYPE_SMALLEROREQUAL : type;
		}
		switch (type) {
		case TYPE_EQUAL:
		case TYPE_UNEQUAL:
			// Negation flips once for != and once for a null value. x == 'a' gives (x=a), x != 'a'
			// gives (!(x=a)), x == null gives (!(x=*)), meaning the attribute is absent, and x !=
			// null gives (x=*).
			boolean negate = (type == TYPE_UNEQUAL) != (value == null);

			part.addFilterStatementPart(negate ? "(!(" : "(");
			attribute.generateFilterPart(request, part, ExpressionEvaluator.OBJECTTYPE_ANY);
			part.addFilterStatementPart(value == null ? "=*" : "=" + LDAPDatasourceFilter.escape(value.toString()));
			part.addFilterStatementPart(negate ? "))" : ")");
			break;
		case TYPE_SMALLEROREQUAL:
		case TYPE_GREATEROREQUAL:
		case TYPE_SMALLER:
		case TYPE_GREATER:
			// LDAP has no strict < or >, so they are written as the negated opposite: x < 5
			// becomes (!(x>=5)) and x > 5 becomes (!(x<=5)).
			boolean not = type == TYPE_SMALLER || type == TYPE_GREATER;

			part.addFilterStatementPart(not ? "(!(" : "(");
			attribute.generateFilterPart(request, part, ExpressionEvaluator.OBJECTTYPE_ANY);
			part.addFilterStatementPart((type == TYPE_SMALLEROREQUAL || type == TYPE_GREATER ? "<=" : ">=") + LDAPDatasourceFilter.escape(String.valueOf(value)));
			part.addFilterStatementPart(not ? "))" : ")");
			break;
		case TYPE_LIKE:
			StringBuilder pattern = new StringBuilder();
			// Splits on both * and %. The limit -1 keeps empty trailing pieces, so a final
			// wildcard survives: 'a%b*' gives the pieces a, b and an empty one, then a*b*. Each
			// piece is escaped on its own, so the joining * is never passed to escape.
			String[] pieces = String.valueOf(value).split("[*%]", -1);

			for (int i = 0; i < pieces.length; i++) {
				pattern.append(i > 0 ? "*" : "").append(LDAPDatasourceFilter.escape(pieces[i]));
			}
			part.addFilterStatementPart("(");
			attribute.generateFilterPart(request, part, ExpressionEvaluator.OBJECTTYPE_ANY);
			part.addFilterStatementPart("=" + pattern + ")");
			break;
		case TYPE_CONTAINSONEOF:
		case TYPE_CONTAINSNONE:
			Collection values = BasicFunction.toCollection(value);

			// With no values, the whole condition becomes the filter matching everything
			// (CONTAINSNONE) or nothing (CONTAINSONEOF).
			if (values.isEmpty()) {
				part.addFilterStatementPart(type == TYPE_CONTAINSNONE ? LDAPDatasourceFilter.MATCH_ALL : LDAPDatasourceFilter.MATCH_NONE);
				break;
			}

			// Writes one equality per value inside an or. x CONTAINSONEOF [a, b] gives
			// (|(x=a)(x=b)), and CONTAINSNONE wraps it as (!(|(x=a)(x=b))). The attribute part is
			// generated again for each value.
			part.addFilterStatementPart(type == TYPE_CONTAINSNONE ? "(!(|" : "(|");
			for (Iterator i = values.iterator(); i.hasNext();) {
				part.addFilterStatementPart("(");
				attribute.generateFilterPart(request, part, ExpressionEvaluator.OBJECTTYPE_ANY);
				part.addFilterStatementPart("=" + LDAPDatasourceFilter.escape(String.valueOf(i.next())) + ")");
			}
			part.addFilterStatementPart(type == TYPE_CONTAINSNONE ? "))" : ")");
			break;
		default:
			unknownTypeFound(type);
		}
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
