package com.elbedor.api.lib.rule;

import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.log.NodeLogger;

import java.util.Iterator;
import java.util.Map;

/**
 * Rule that matches objects (reachable as "object") against the expression of a rule tree.
 */
public class Rule {

	/**
	 * logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(Rule.class);

	/**
	 * the rule tree
	 */
	protected RuleTree ruleTree;

	/**
	 * Create a rule
	 * @param ruleTree rule tree
	 */
	public Rule(RuleTree ruleTree) {
		this.ruleTree = ruleTree;
	}

	/**
	 * Get the rule tree
	 * @return rule tree
	 */
	public RuleTree getRuleTree() {
		return ruleTree;
	}

	/**
	 * Check whether the rule matches (without object)
	 * @return true when the rule matches
	 */
	public boolean match() {
		return match(null);
	}

	/**
	 * Check whether the rule matches the given object. Errors in the evaluation are logged and
	 * give false.
	 * @param object object (may be null)
	 * @return true when the rule matches
	 */
	public boolean match(Resolvable object) {
		if (ruleTree == null || ruleTree.getExpression() == null) {
			return false;
		}
		ExpressionEvaluator evaluator = new ExpressionEvaluator();

		for (Iterator i = ruleTree.getResolvers().entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			evaluator.setProperty((String) entry.getKey(), entry.getValue());
		}
		try {
			return evaluator.match(ruleTree.getExpression(), object);
		} catch (ExpressionParserException e) {
			logger.error("Error while matching rule {" + ruleTree.getRuleString() + "}", e);
			return false;
		}
	}
}
