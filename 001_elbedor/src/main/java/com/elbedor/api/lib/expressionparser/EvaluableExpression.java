package com.elbedor.api.lib.expressionparser;

import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

/**
 * An expression (or a part of it) that can be evaluated against resolvable objects or turned into a
 * part of a datasource filter.
 */
public interface EvaluableExpression extends Expression {

	/**
	 * Evaluate the expression
	 * @param request request holding the resolver for variables
	 * @param expectedValueType expected value type (one of the ExpressionEvaluator.OBJECTTYPE_* constants)
	 * @return value of the expression
	 * @throws ExpressionParserException when the expression cannot be evaluated
	 */
	Object evaluate(ExpressionQueryRequest request, int expectedValueType) throws ExpressionParserException;

	/**
	 * Generate the filter part of this expression into the given filter part
	 * @param request request holding the filter
	 * @param filterPart filter part to write into
	 * @param expectedValueType expected value type
	 * @throws ExpressionParserException when the filter part cannot be generated
	 */
	void generateFilterPart(ExpressionQueryRequest request, FilterPart filterPart, int expectedValueType) throws ExpressionParserException;

	/**
	 * Check whether the expression is static (a constant)
	 * @param filter datasource filter
	 * @return true for static expressions
	 * @throws ExpressionParserException
	 */
	boolean isStatic(DatasourceFilter filter) throws ExpressionParserException;

	/**
	 * Check whether the expression refers to attributes of the filtered objects
	 * @param filter datasource filter
	 * @return true when it contains variables
	 * @throws ExpressionParserException
	 */
	boolean isVariable(DatasourceFilter filter) throws ExpressionParserException;

	/**
	 * Check whether the expression may evaluate to null
	 * @param filter datasource filter
	 * @return true when null values are possible
	 * @throws ExpressionParserException
	 */
	boolean allowsNullValues(DatasourceFilter filter) throws ExpressionParserException;

	/**
	 * Get the value type this expression results in
	 * @param filter datasource filter
	 * @return value type
	 * @throws ExpressionParserException
	 */
	int getExpectedValueType(DatasourceFilter filter) throws ExpressionParserException;
}
