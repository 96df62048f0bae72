package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.EvaluationException;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

/**
 * Abstract Syntax Tree Node for names (property paths like object.name or data.key). Names
 * starting with "object." are the attributes of the filtered objects in filters.
 */
public class ASTName extends SimpleNode implements EvaluableExpression {

	/**
	 * prefix of the attributes of the filtered objects
	 */
	public final static String OBJECT_PREFIX = "object.";

	/**
	 * the name
	 */
	protected String name;

	/**
	 * Create a new node with the given id
	 * @param id node id
	 */
	public ASTName(int id) {
		super(id);
	}

	/**
	 * Create a new node with the given id and reference to the parser
	 * @param p The parser used to parse the expression
	 * @param id node id
	 */
	public ASTName(Parser p, int id) {
		super(p, id);
	}

	/**
	 * Set the name
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	public Object evaluate(ExpressionQueryRequest request, int expectedValueType) throws ExpressionParserException {
		if (request.getResolver() == null) {
			throw new EvaluationException("Cannot resolve {" + name + "} without resolver");
		}
		try {
			return request.getResolver().resolve(name);
		} catch (UnknownPropertyException e) {
			throw new EvaluationException("Cannot resolve {" + name + "}", e);
		}
	}

	public void generateFilterPart(ExpressionQueryRequest request, FilterPart filterPart, int expectedValueType) throws ExpressionParserException {
		if (isVariable(request.getFilter())) {
			filterPart.addVariable(name, expectedValueType);
		} else {
			filterPart.addLiteral(evaluate(request, expectedValueType), expectedValueType);
		}
	}

	public boolean isStatic(DatasourceFilter filter) throws ExpressionParserException {
		return false;
	}

	public boolean isVariable(DatasourceFilter filter) throws ExpressionParserException {
		return name.startsWith(OBJECT_PREFIX);
	}

	public boolean allowsNullValues(DatasourceFilter filter) throws ExpressionParserException {
		return true;
	}

	public int getExpectedValueType(DatasourceFilter filter) throws ExpressionParserException {
		return ExpressionEvaluator.OBJECTTYPE_ANY;
	}

	public String getExpressionString() {
		return name;
	}

	public String toString() {
		return name + " (Name)";
	}
}
