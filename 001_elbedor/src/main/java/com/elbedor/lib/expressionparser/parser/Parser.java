/*
 * Turns an expression string into a syntax tree in two passes. tokenize splits the input into
 * kind, text and start-position entries and always ends the list with an EOF entry. The parsing
 * methods, one per precedence level, then call each other recursively, read tokens at the shared
 * index pos and advance it as they build operator, literal, name, array and function nodes.
 * Lookahead clamps to the final EOF entry, so reading past the end yields EOF rather than an index
 * error.
 */
package com.elbedor.lib.expressionparser.parser;

import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive descent parser of the expression language. Grammar (lowest precedence first):
 * <pre>
 * statement      := name "=" or | or
 * or             := and (("||" | "OR") and)*
 * and            := not (("&amp;&amp;" | "AND") not)*
 * not            := ("!" | "NOT") not | comparison
 * comparison     := additive (("==" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "CONTAINSONEOF" | "CONTAINSNONE" | "CONTAINSALL" | "LIKE") additive)*
 * additive       := multiplicative (("+" | "-") multiplicative)*
 * multiplicative := unary (("*" | "/" | "%") unary)*
 * unary          := ("-" | "+") unary | primary
 * primary        := number | string | "true" | "false" | "null" | "(" or ")" | "[" (or ("," or)*)? "]"
 *                 | identifier "(" (or ("," or)*)? ")" | name
 * </pre>
 * Keywords are case insensitive.
 */
public class Parser {

	/** node ids */
	public final static int JJTSTATEMENT = 0, JJTOPERATOR = 1, JJTLITERAL = 2, JJTNAME = 3, JJTARRAY = 4, JJTFUNCTION = 5, JJTASSIGNMENT = 6;

	/** token kinds */
	private final static int EOF = 0, NUMBER = 1, STRING = 2, NAME = 3, OP = 4;

	/**
	 * the expression
	 */
	protected String input;

	/**
	 * tokens: kind, text, position
	 */
	private List<Object[]> tokens = new ArrayList<Object[]>();

	/**
	 * current token index
	 */
	private int pos = 0;

	/**
	 * Create a parser for the given expression
	 * @param input expression
	 */
	public Parser(String input) {
		this.input = input;
	}

	/**
	 * Parse the expression
	 * @return root node of the syntax tree
	 * @throws ParserException on syntax errors or unknown functions
	 */
	public ASTStatement parse() throws ParserException {
		// Tokenizing first gives the two-token lookahead below a complete token list to inspect.
		tokenize();
		ASTStatement statement = new ASTStatement(this, JJTSTATEMENT);

		statement.setExpression(input);
		SimpleNode expr;

		// A lone "=" is its own OP token, distinct from "==", so "a = b" is an assignment while "a
		// == b" takes the else branch.
		if (kind(0) == NAME && isOp(1, "=")) {
			ASTAssignment assignment = new ASTAssignment(this, JJTASSIGNMENT);

			assignment.jjtAddChild(name(), 0);
			// This skips the "=" token; the assigned value is a whole or-expression, so "x = a ||
			// b" assigns the full disjunction.
			pos++;
			assignment.jjtAddChild(or(), 1);
			expr = assignment;
		} else {
			expr = or();
		}
		// Any leftover token, such as the ")" in "a)", means the grammar stopped before the input
		// ended.
		if (kind(0) != EOF) {
			throw error("Unexpected {" + text(0) + "}");
		}
		statement.jjtAddChild(expr, 0);
		return statement;
	}

	private SimpleNode or() throws ParserException {
		SimpleNode left = and();

		while (isOp(0, "||") || isKeyword(0, "OR")) {
			pos++;
			// The loop folds operands to the left, so "a OR b OR c" becomes Or(Or(a, b), c).
			left = binary(new ASTOr(this, JJTOPERATOR), left, and());
		}
		return left;
	}

	private SimpleNode and() throws ParserException {
		SimpleNode left = not();

		while (isOp(0, "&&") || isKeyword(0, "AND")) {
			pos++;
			left = binary(new ASTAnd(this, JJTOPERATOR), left, not());
		}
		return left;
	}

	private SimpleNode not() throws ParserException {
		if (isOp(0, "!") || isKeyword(0, "NOT")) {
			pos++;
			ASTNot node = new ASTNot(this, JJTOPERATOR);

			// Recursion lets negations stack, as in "!!a". The operand is parsed at comparison
			// level, so "!a == b" gives Not(Equals(a, b)).
			node.jjtAddChild(not(), 0);
			return node;
		}
		return comparison();
	}

	private SimpleNode comparison() throws ParserException {
		SimpleNode left = additive();

		// Comparisons chain left-associatively, so "a < b < c" becomes Smaller(Smaller(a, b), c).
		while (true) {
			SimpleNode node;

			if (isOp(0, "==")) {
				node = new ASTEquals(this, JJTOPERATOR);
			} else if (isOp(0, "!=")) {
				node = new ASTUnequals(this, JJTOPERATOR);
			} else if (isOp(0, "<")) {
				node = new ASTSmaller(this, JJTOPERATOR);
			} else if (isOp(0, "<=")) {
				node = new ASTSmallerOrEqual(this, JJTOPERATOR);
			} else if (isOp(0, ">")) {
				node = new ASTGreater(this, JJTOPERATOR);
			} else if (isOp(0, ">=")) {
				node = new ASTGreaterOrEqual(this, JJTOPERATOR);
			} else if (isKeyword(0, "CONTAINSONEOF")) {
				node = new ASTContainsOneOf(this, JJTOPERATOR);
			} else if (isKeyword(0, "CONTAINSNONE")) {
				node = new ASTContainsNone(this, JJTOPERATOR);
			} else if (isKeyword(0, "CONTAINSALL")) {
				node = new ASTContainsAll(this, JJTOPERATOR);
			} else if (isKeyword(0, "LIKE")) {
				node = new ASTLike(this, JJTOPERATOR);
			} else {
				return left;
			}
			pos++;
			left = binary(node, left, additive());
		}
	}

	private SimpleNode additive() throws ParserException {
		SimpleNode left = multiplicative();

		while (isOp(0, "+") || isOp(0, "-")) {
			// The cast gives both ternary branches the common type SimpleNode.
			SimpleNode node = isOp(0, "+") ? (SimpleNode) new ASTAdd(this, JJTOPERATOR) : new ASTSubtract(this, JJTOPERATOR);

			pos++;
			left = binary(node, left, multiplicative());
		}
		return left;
	}

	private SimpleNode multiplicative() throws ParserException {
		SimpleNode left = unary();

		while (isOp(0, "*") || isOp(0, "/") || isOp(0, "%")) {
			SimpleNode node = isOp(0, "*") ? new ASTMultiply(this, JJTOPERATOR)
					: isOp(0, "/") ? (SimpleNode) new ASTDivide(this, JJTOPERATOR) : new ASTModulo(this, JJTOPERATOR);

			pos++;
			left = binary(node, left, unary());
		}
		return left;
	}

	private SimpleNode unary() throws ParserException {
		if (isOp(0, "-") || isOp(0, "+")) {
			SimpleNode node = isOp(0, "-") ? (SimpleNode) new ASTUnaryMinus(this, JJTOPERATOR) : new ASTUnaryPlus(this, JJTOPERATOR);

			pos++;
			// Unary signs nest and bind tighter than "*", so "-2*3" is Multiply(UnaryMinus(2), 3).
			node.jjtAddChild(unary(), 0);
			return node;
		}
		return primary();
	}

	private SimpleNode primary() throws ParserException {
		int kind = kind(0);
		String text = text(0);

		if (kind == NUMBER) {
			pos++;
			ASTNumber node = new ASTNumber(this, JJTLITERAL);

			// The tokenizer keeps a dot only when digits follow it, so "1.5" becomes Double 1.5.
			// Text without a dot stays an Integer when it fits the int range: "42" gives Integer
			// 42 and "3000000000" gives Long. Digit strings beyond the long range make
			// Long.parseLong throw NumberFormatException.
			if (text.indexOf('.') >= 0) {
				node.setValue(Double.valueOf(text));
			} else {
				long l = Long.parseLong(text);

				node.setValue(l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Number) Integer.valueOf((int) l) : Long.valueOf(l));
			}
			return node;
		} else if (kind == STRING) {
			pos++;
			ASTString node = new ASTString(this, JJTLITERAL);

			// The token text still holds both quotes and any backslash escapes, because the
			// tokenizer slices from the opening quote through the closing one.
			node.setValue(text);
			return node;
		} else if (isKeyword(0, "TRUE") || isKeyword(0, "FALSE")) {
			pos++;
			ASTBoolean node = new ASTBoolean(this, JJTLITERAL);

			// Matching ignores case, so "True" and "TRUE" both yield Boolean.TRUE.
			node.setValue(Boolean.valueOf(text.equalsIgnoreCase("true")));
			return node;
		} else if (isKeyword(0, "NULL")) {
			pos++;
			// setValue is not called, so the node's literal value is null.
			return new ASTNull(this, JJTLITERAL);
		} else if (isOp(0, "(")) {
			pos++;
			SimpleNode node = or();

			expect(")");
			return node;
		} else if (isOp(0, "[")) {
			pos++;
			return list(new ASTArray(this, JJTARRAY), "]");
		} else if (kind == NAME && isOp(1, "(")) {
			// Dotted names followed by "(" are rejected. Only function names known to
			// FunctionRegistry pass, so an unknown function fails here rather than during
			// evaluation.
			if (text.indexOf('.') >= 0 || !FunctionRegistry.getInstance().isNamedFunctionKnown(text)) {
				throw error("Unknown function {" + text + "}");
			}
			// This skips both the function name and the "(" token.
			pos += 2;
			ASTNamedFunction node = new ASTNamedFunction(this, JJTFUNCTION);

			node.setName(text);
			return list(node, ")");
		} else if (kind == NAME) {
			return name();
		}
		throw error(kind == EOF ? "Unexpected end of expression" : "Unexpected {" + text + "}");
	}

	private ASTName name() throws ParserException {
		// Passing null checks against every reserved word, so "NOT = 1" fails here instead of
		// becoming an assignment.
		if (kind(0) != NAME || isKeyword(0, null)) {
			throw error("Name expected instead of {" + text(0) + "}");
		}
		ASTName node = new ASTName(this, JJTNAME);

		node.setName(text(0));
		pos++;
		return node;
	}

	private SimpleNode list(SimpleNode node, String close) throws ParserException {
		int i = 0;

		// "[]" and "f()" produce nodes with no children. Otherwise comma-separated or-expressions
		// are added as children 0, 1, 2 and so on.
		if (!isOp(0, close)) {
			node.jjtAddChild(or(), i++);
			while (isOp(0, ",")) {
				pos++;
				node.jjtAddChild(or(), i++);
			}
		}
		expect(close);
		return node;
	}

	private SimpleNode binary(SimpleNode node, SimpleNode left, SimpleNode right) {
		node.jjtAddChild(left, 0);
		node.jjtAddChild(right, 1);
		return node;
	}

	private void expect(String op) throws ParserException {
		if (!isOp(0, op)) {
			throw error("{" + op + "} expected instead of {" + text(0) + "}");
		}
		pos++;
	}

	private int kind(int ahead) {
		// Clamping to the last index makes any lookahead past the end return the EOF entry.
		return (Integer) tokens.get(Math.min(pos + ahead, tokens.size() - 1))[0];
	}

	private String text(int ahead) {
		return (String) tokens.get(Math.min(pos + ahead, tokens.size() - 1))[1];
	}

	private boolean isOp(int ahead, String op) {
		return kind(ahead) == OP && text(ahead).equals(op);
	}

	/**
	 * Check for a keyword (or any keyword when keyword is null)
	 */
	private boolean isKeyword(int ahead, String keyword) {
		if (kind(ahead) != NAME) {
			return false;
		}
		String t = text(ahead).toUpperCase();

		if (keyword != null) {
			return t.equals(keyword);
		}
		// matches requires the whole text to match, so "ORDER" or "android" are ordinary names,
		// not keywords.
		return t.matches("AND|OR|NOT|CONTAINSONEOF|CONTAINSNONE|CONTAINSALL|LIKE|TRUE|FALSE|NULL");
	}

	private ParserException error(String message) {
		// This reports the character offset where the current token starts; at the trailing EOF it
		// is the input length.
		int at = (Integer) tokens.get(Math.min(pos, tokens.size() - 1))[2];

		return new ParserException(message + " at position " + at + " in expression {" + input + "}");
	}

	/**
	 * Split the input into tokens
	 * @throws ParserException on invalid characters or unterminated strings
	 */
	private void tokenize() throws ParserException {
		int i = 0;
		int n = input.length();

		while (i < n) {
			char c = input.charAt(i);
			int start = i;

			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (Character.isDigit(c)) {
				while (i < n && Character.isDigit(input.charAt(i))) {
					i++;
				}
				// A dot joins the number only when a digit follows it. For "1." the "1" becomes a
				// NUMBER and the "." then hits the invalid-character branch.
				if (i + 1 < n && input.charAt(i) == '.' && Character.isDigit(input.charAt(i + 1))) {
					i++;
					while (i < n && Character.isDigit(input.charAt(i))) {
						i++;
					}
				}
				tokens.add(new Object[] { NUMBER, input.substring(start, i), start });
			} else if (c == '"' || c == '\'') {
				i++;
				while (i < n && input.charAt(i) != c) {
					// A backslash skips the next character, so an escaped quote does not end the
					// string. A trailing backslash jumps i past n, which the check below still
					// catches.
					i += input.charAt(i) == '\\' ? 2 : 1;
				}
				if (i >= n) {
					// Before throwing, pos is pointed at an EOF entry carrying the string's start
					// offset, so error() reports where the string began.
					pos = tokens.size();
					tokens.add(new Object[] { EOF, "", start });
					throw error("Unterminated string");
				}
				i++;
				tokens.add(new Object[] { STRING, input.substring(start, i), start });
			} else if (Character.isLetter(c) || c == '_') {
				// A dot stays part of the name only before a letter or underscore, so
				// "object.name" is a single NAME token.
				while (i < n && (Character.isLetterOrDigit(input.charAt(i)) || input.charAt(i) == '_'
						|| (input.charAt(i) == '.' && i + 1 < n && (Character.isLetter(input.charAt(i + 1)) || input.charAt(i + 1) == '_')))) {
					i++;
				}
				tokens.add(new Object[] { NAME, input.substring(start, i), start });
			} else {
				String two = i + 1 < n ? input.substring(i, i + 2) : "";

				// Two-character operators are tried first, so "<=" is not split into "<" and "=".
				if (two.matches("==|!=|<=|>=|&&|\\|\\|")) {
					i += 2;
				} else if ("=!<>+-*/%()[],".indexOf(c) >= 0) {
					i++;
				} else {
					pos = tokens.size();
					tokens.add(new Object[] { EOF, "", start });
					throw error("Invalid character {" + c + "}");
				}
				tokens.add(new Object[] { OP, input.substring(start, i), start });
			}
		}
		// The closing EOF entry is the sentinel that clamped lookahead relies on. With empty input
		// it is the only token, and primary then reports "Unexpected end of expression".
		tokens.add(new Object[] { EOF, "", n });
	}
}
