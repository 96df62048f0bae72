package com.elbedor.lib.parser.rule;

import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.rule.RuleTree;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of a {@link RuleTree}: the rule is parsed by the {@link ExpressionParser}.
 */
public class DefaultRuleTree implements RuleTree {

	/**
	 * rule string
	 */
	protected String ruleString;

	/**
	 * parsed expression
	 */
	protected Expression expression;

	/**
	 * resolvers
	 */
	protected Map resolvers = new HashMap();

	/**
	 * Create an empty rule tree
	 */
	public DefaultRuleTree() {}

	public void parse(String rule) throws ParserException {
		expression = ExpressionParser.getInstance().parse(rule);
		ruleString = rule;
	}

	public void addResolver(String name, Object resolver) {
		resolvers.put(name, resolver);
	}

	public Map getResolvers() {
		return resolvers;
	}

	public String getRuleString() {
		return ruleString;
	}

	public Expression getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		return ruleString;
	}
}
