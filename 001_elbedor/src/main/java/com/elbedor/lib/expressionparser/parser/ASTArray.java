package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Syntax Tree Node for arrays ([a, b, c]), evaluated to a list of the values of its
 * children.
 */
public class ASTArray extends SimpleNode implements EvaluableExpression {

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTArray(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTArray(Parser p, int id) {
		super(p, id);
	}

	public Object evaluate(ExpressionQueryRequest request, int expectedValueType) throws ExpressionParserException {
		List values = new ArrayList();

		for (int i = 0; i < jjtGetNumChildren(); i++) {
			values.add(((EvaluableExpression) children[i]).evaluate(request, ExpressionEvaluator.OBJECTTYPE_ANY));
		}
		return values;
	}

	public void generateFilterPart(ExpressionQueryRequest request, FilterPart filterPart, int expectedValueType) throws ExpressionParserException {
		if (isVariable(request.getFilter())) {
			throw new FilterGeneratorException("Arrays with attributes of the filtered objects are not supported in filters");
		}
		filterPart.addLiteral(evaluate(request, expectedValueType), expectedValueType);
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
		return ExpressionEvaluator.OBJECTTYPE_COLLECTION;
	}

	public String getExpressionString() {
		return toString();
	}
}
