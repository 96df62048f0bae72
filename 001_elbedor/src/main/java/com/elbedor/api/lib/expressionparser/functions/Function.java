package com.elbedor.api.lib.expressionparser.functions;

import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.expressionparser.filtergenerator.FilterPart;

/**
 * Implementation of operators or named functions of the expression language, either generic (for
 * evaluation) or for a datasource class (for filter generation).
 */
public interface Function {

	/** and */
	int TYPE_AND = 1;
	/** or */
	int TYPE_OR = 2;
	/** containsoneof */
	int TYPE_CONTAINSONEOF = 3;
	/** containsnone */
	int TYPE_CONTAINSNONE = 4;
	/** containsall */
	int TYPE_CONTAINSALL = 5;
	/** like */
	int TYPE_LIKE = 6;
	/** == */
	int TYPE_EQUAL = 7;
	/** != */
	int TYPE_UNEQUAL = 8;
	/** &lt; */
	int TYPE_SMALLER = 9;
	/** &lt;= */
	int TYPE_SMALLEROREQUAL = 10;
	/** &gt; */
	int TYPE_GREATER = 11;
	/** + */
	int TYPE_ADD = 12;
	/** - */
	int TYPE_SUB = 13;
	/** * */
	int TYPE_MULT = 14;
	/** / */
	int TYPE_DIV = 15;
	/** % */
	int TYPE_MOD = 16;
	/** unary minus */
	int TYPE_MINUS = 17;
	/** unary plus */
	int TYPE_PLUS = 18;
	/** not */
	int TYPE_NOT = 19;
	/** &gt;= */
	int TYPE_GREATEROREQUAL = 20;
	/** named function */
	int TYPE_NAMEDFUNCTION = 21;

	/**
	 * Get the types this function implements
	 * @return types
	 */
	int[] getTypes();

	/**
	 * Get the name of a named function
	 * @return name or null for operators
	 */
	String getName();

	/**
	 * Get the datasource class this function generates filters for
	 * @return datasource class or null for generic functions
	 */
	Class getProvidedClass();

	/**
	 * Get the minimum number of operands
	 * @return minimum number
	 */
	int getMinParameters();

	/**
	 * Get the maximum number of operands (-1 for any)
	 * @return maximum number
	 */
	int getMaxParameters();

	/**
	 * Get the value type of the result for the given type
	 * @param type function type
	 * @return value type
	 * @throws ExpressionParserException
	 */
	int getExpectedValueType(int type) throws ExpressionParserException;

	/**
	 * Evaluate the function
	 * @param type function type
	 * @param request request
	 * @param operands operands
	 * @param expectedValueType expected value type of the result
	 * @return result
	 * @throws ExpressionParserException
	 */
	Object evaluate(int type, ExpressionQueryRequest request, EvaluableExpression[] operands, int expectedValueType) throws ExpressionParserException;

	/**
	 * Generate the filter part of the function
	 * @param type function type
	 * @param request request
	 * @param resultFilterPart filter part to write into
	 * @param operands operands
	 * @param expectedValueTypeOfResultPart expected value type of the result
	 * @throws ExpressionParserException
	 */
	void generateFilterPart(int type, ExpressionQueryRequest request, FilterPart resultFilterPart, EvaluableExpression[] operands,
			int expectedValueTypeOfResultPart) throws ExpressionParserException;
}
