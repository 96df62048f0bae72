/*
 * Tests the expression parser end to end. Text is parsed into an Expression, then matched by an
 * ExpressionEvaluator against maps wrapped in PropertyResolver. Further cases cover operator
 * results, rule trees with named resolvers, assignments through PropertySetter, and the
 * ParserException messages given for malformed input or unknown functions.
 */
package com.elbedor.api.lib.expressionparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.PropertySetter;
import com.elbedor.api.lib.rule.Rule;
import com.elbedor.lib.parser.rule.DefaultRuleTree;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Tests of parsing and evaluating expressions and rules
 */
public class ExpressionParserTest {

	/**
	 * Parse a rule and evaluate it against a resolvable object
	 */
	@Test
	public void testParseAndEvaluate() throws Exception {
		// The name "object" in the rule is supplied by the resolver passed to match. With name "b"
		// the CONTAINSONEOF list matches, and after the change to "c" it does not.
		Expression expression = ExpressionParser.getInstance().parse("object.folder_id == 5 && object.name CONTAINSONEOF [\"a\", \"b\"]");
		Map<String, Object> object = new HashMap<String, Object>();

		object.put("folder_id", Integer.valueOf(5));
		object.put("name", "b");
		ExpressionEvaluator evaluator = new ExpressionEvaluator();

		assertTrue(evaluator.match(expression, new PropertyResolver(object)));
		object.put("name", "c");
		assertFalse(evaluator.match(expression, new PropertyResolver(object)));
	}

	/**
	 * Operator rules: precedence of arithmetic, !=, string literals with escapes, keywords
	 */
	@Test
	public void testOperators() throws Exception {
		ExpressionEvaluator evaluator = new ExpressionEvaluator();

		// "data" is set on the evaluator itself, so expressions matched without a resolver can
		// still read data.n. Its value is the string "7", and "data.n - 2 * 3 == 1" holds only if
		// the string counts as a number and multiplication binds first: 7 - 6 = 1.
		evaluator.setProperty("data", new PropertyResolver(java.util.Collections.singletonMap("n", "7")));
		// Among the cases, "10 / 4 == 2.5" shows that division is not truncated to an integer, and
		// "data.missing == null" shows that an unknown property compares equal to null.
		String[] trueExpressions = { "data.n - 2 * 3 == 1", "-(3 - 5) * 2 == 4", "10 / 4 == 2.5", "7 % 4 == 3", "data.n != 8",
			"'it\\'s' == \"it's\"", "\"ab\" LIKE 'A*'", "true AND NOT false", "data.missing == null", "data.n > 6 || 1 == 2",
			"[1, 2] CONTAINSNONE [3]" };

		for (String expression : trueExpressions) {
			assertTrue(expression, evaluator.match(ExpressionParser.getInstance().parse(expression)));
		}
		// Subtracting integers is expected to give a Long, here -1, and the evaluator serves as
		// the property source through a PropertyResolver.
		assertEquals(Long.valueOf(-1), ((EvaluableExpression) ExpressionParser.getInstance().parse("1 - 2")).evaluate(
				new ExpressionQueryRequest(new PropertyResolver(evaluator), null), 0));
	}

	/**
	 * A rule tree with a resolver, matched by a rule, and an assignment performed by a property setter
	 */
	@Test
	public void testRuleAndAssignment() throws Exception {
		DefaultRuleTree ruleTree = new DefaultRuleTree();
		Map<String, Object> data = new HashMap<String, Object>();

		data.put("type", "1005");
		// data.type is the string "1005" while obj_type is the Integer 1005, so the first match
		// shows that equality compares across these types.
		ruleTree.addResolver("data", data);
		ruleTree.parse("object.obj_type == data.type");
		Map<String, Object> object = new HashMap<String, Object>();

		object.put("obj_type", Integer.valueOf(1005));
		assertTrue(new Rule(ruleTree).match(new PropertyResolver(object)));
		// Without a resolver, "object" cannot be resolved, and the rule is expected not to match.
		assertFalse(new Rule(ruleTree).match());

		// The assignment writes into the same map: "1005" + 1 is stored under "sum" as Long 1006,
		// so + adds numerically here.
		new PropertySetter(Collections.singletonMap("data", data)).performAssignment(ExpressionParser.getInstance().parse("data.sum = data.type + 1"));
		assertEquals(Long.valueOf(1006), data.get("sum"));
	}

	/**
	 * Syntax errors give a ParserException
	 */
	@Test
	public void testSyntaxError() {
		// Each entry is malformed in a different way: a dangling operator, an unclosed
		// parenthesis, an unterminated string, an unknown operator and an unclosed list.
		String[] wrong = { "object.a ==", "(object.a == 1", "object.a == 'x", "object.a # 1", "[1, 2" };

		for (String expression : wrong) {
			try {
				ExpressionParser.getInstance().parse(expression);
				fail("no error for " + expression);
			} catch (ParserException e) {
				// The message must quote the whole expression text that failed.
				assertTrue(e.getMessage(), e.getMessage().contains(expression));
			}
		}
	}

	/**
	 * An unknown function gives a ParserException
	 */
	@Test
	public void testUnknownFunction() {
		try {
			// The unknown function is reported by parse itself, before any evaluation.
			ExpressionParser.getInstance().parse("object.a == nosuchfunction(1)");
			fail("no error for unknown function");
		} catch (ParserException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown function {nosuchfunction}"));
		}
	}
}
