package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.EvaluationException;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterGeneratorException;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;
import com.elbedor.api.lib.resolving.PropertySetter;

/**
 * Abstract Syntax Tree Node for assignments (name = expression). An assignment sets the property
 * through the {@link PropertySetter} of the request and evaluates to the assigned value.
 */
public class ASTAssignment extends SimpleNode implements EvaluableExpression {

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTAssignment(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTAssignment(Parser p, int id) {
		super(p, id);
	}

	public Object evaluate(ExpressionQueryRequest request, int expectedValueType) throws ExpressionParserException {
		if (!(request.getResolver() instanceof PropertySetter)) {
			throw new EvaluationException("Assignments need a property setter");
		}
		String name = ((ASTName) children[0]).getName();
		Object value = ((EvaluableExpression) children[1]).evaluate(request, ExpressionEvaluator.OBJECTTYPE_ANY);

		try {
			((PropertySetter) request.getResolver()).setProperty(name, value);
		} catch (UnknownPropertyException e) {
			throw new EvaluationException("Cannot assign {" + name + "}", e);
		} catch (InsufficientPrivilegesException e) {
			throw new EvaluationException("Cannot assign {" + name + "}", e);
		}
		return value;
	}

	public void generateFilterPart(ExpressionQueryRequest request, FilterPart filterPart, int expectedValueType) throws ExpressionParserException {
		throw new FilterGeneratorException("Assignments cannot be used in filters");
	}

	public boolean isStatic(DatasourceFilter filter) throws ExpressionParserException {
		return false;
	}

	public boolean isVariable(DatasourceFilter filter) throws ExpressionParserException {
		return false;
	}

	public boolean allowsNullValues(DatasourceFilter filter) throws ExpressionParserException {
		return true;
	}

	public int getExpectedValueType(DatasourceFilter filter) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_ANY;
	}

	public String getExpressionString() {
		return toString();
	}
}
