package com.elbedor.lib.parser.rule;

import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.rule.LogicalOperator;
import com.elbedor.api.lib.rule.RuleTree;

/**
 * Helper for rule trees.
 */
public class RuleTreeHelper {

	/**
	 * Combine two rule trees with a logical operator into a new one, holding the resolvers of both
	 * @param tree1 first tree
	 * @param tree2 second tree
	 * @param operator operator
	 * @return combined tree
	 * @throws ParserException if the combined rule cannot be parsed
	 */
	public static RuleTree concat(RuleTree tree1, RuleTree tree2, LogicalOperator operator) throws ParserException {
		if (tree1 == null) {
			return tree2;
		}
		DefaultRuleTree result = new DefaultRuleTree();

		result.getResolvers().putAll(tree1.getResolvers());
		result.getResolvers().putAll(tree2.getResolvers());
		if (tree1.getRuleString() == null || tree1.getRuleString().trim().length() == 0) {
			result.parse(tree2.getRuleString());
		} else if (tree2.getRuleString() == null || tree2.getRuleString().trim().length() == 0) {
			result.parse(tree1.getRuleString());
		} else {
			result.parse("(" + tree1.getRuleString() + ") " + operator.getOperator() + " (" + tree2.getRuleString() + ")");
		}
		return result;
	}
}
