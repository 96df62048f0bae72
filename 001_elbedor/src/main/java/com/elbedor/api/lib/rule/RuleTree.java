package com.elbedor.api.lib.rule;

import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;

import java.util.Map;

/**
 * Parsed rule together with the resolvers (e.g. "data", "portal") its names are resolved from.
 */
public interface RuleTree {

	/**
	 * Parse the given rule
	 * @param rule rule string
	 * @throws ParserException on syntax errors
	 */
	void parse(String rule) throws ParserException;

	/**
	 * Add a resolver: names starting with the given name are resolved from the object (a Map or a
	 * Resolvable)
	 * @param name name
	 * @param resolver resolver object
	 */
	void addResolver(String name, Object resolver);

	/**
	 * Get the resolvers
	 * @return map of name to resolver object
	 */
	Map getResolvers();

	/**
	 * Get the rule string
	 * @return rule string or null if nothing was parsed
	 */
	String getRuleString();

	/**
	 * Get the parsed expression
	 * @return expression or null if nothing was parsed
	 */
	Expression getExpression();
}
