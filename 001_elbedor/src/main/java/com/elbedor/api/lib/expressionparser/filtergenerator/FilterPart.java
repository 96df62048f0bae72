package com.elbedor.api.lib.expressionparser.filtergenerator;

import com.elbedor.api.lib.expressionparser.ExpressionParserException;

/**
 * Part of a datasource filter under construction (e.g. the where clause of an SQL statement or an
 * LDAP filter string).
 */
public interface FilterPart {

	/**
	 * Add a piece of filter syntax
	 * @param statementPart filter text
	 * @throws ExpressionParserException
	 */
	void addFilterStatementPart(String statementPart) throws ExpressionParserException;

	/**
	 * Add a literal value (bound as parameter or escaped into the filter)
	 * @param value value
	 * @param expectedValueType expected value type
	 * @throws ExpressionParserException
	 */
	void addLiteral(Object value, int expectedValueType) throws ExpressionParserException;

	/**
	 * Add a reference to an attribute of the filtered objects
	 * @param name attribute path (e.g. object.name)
	 * @param expectedValueType expected value type
	 * @throws ExpressionParserException
	 */
	void addVariable(String name, int expectedValueType) throws ExpressionParserException;
}
