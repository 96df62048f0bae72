package com.elbedor.lib.expressionparser.functions;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.EvaluationException;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Generic implementation of all operators of the expression language, used for evaluating
 * expressions against resolvable objects.
 */
public class BasicFunction extends AbstractFunction {

	/**
	 * all operator types
	 */
	protected final static int[] TYPES = { TYPE_AND, TYPE_OR, TYPE_CONTAINSONEOF, TYPE_CONTAINSNONE, TYPE_CONTAINSALL, TYPE_LIKE, TYPE_EQUAL,
		TYPE_UNEQUAL, TYPE_SMALLER, TYPE_SMALLEROREQUAL, TYPE_GREATER, TYPE_GREATEROREQUAL, TYPE_ADD, TYPE_SUB, TYPE_MULT, TYPE_DIV, TYPE_MOD,
		TYPE_MINUS, TYPE_PLUS, TYPE_NOT };

	public int[] getTypes() {
		return TYPES;
	}

	public int getMinParameters() {
		return 1;
	}

	public int getExpectedValueType(int type) throws ExpressionParserException {
		switch (type) {
		case TYPE_ADD:
			return ExpressionEvaluator.OBJECTTYPE_ANY;
		case TYPE_SUB:
		case TYPE_MULT:
		case TYPE_DIV:
		case TYPE_MOD:
		case TYPE_MINUS:
		case TYPE_PLUS:
			return ExpressionEvaluator.OBJECTTYPE_NUMBER;
		default:
			return ExpressionEvaluator.OBJECTTYPE_BOOLEAN;
		}
	}

	public Object evaluate(int type, ExpressionQueryRequest request, EvaluableExpression[] operands, int expectedValueType)
			throws ExpressionParserException {
		switch (type) {
		case TYPE_AND:
			return Boolean.valueOf(bool(operands[0].evaluate(request, ExpressionEvaluator.OBJECTTYPE_BOOLEAN)) && bool(operands[1].evaluate(request, ExpressionEvaluator.OBJECTTYPE_BOOLEAN)));
		case TYPE_OR:
			return Boolean.valueOf(bool(operands[0].evaluate(request, ExpressionEvaluator.OBJECTTYPE_BOOLEAN)) || bool(operands[1].evaluate(request, ExpressionEvaluator.OBJECTTYPE_BOOLEAN)));
		case TYPE_NOT:
			return Boolean.valueOf(!bool(operands[0].evaluate(request, ExpressionEvaluator.OBJECTTYPE_BOOLEAN)));
		case TYPE_MINUS:
		case TYPE_PLUS: {
			Number n = toNumber(operands[0].evaluate(request, ExpressionEvaluator.OBJECTTYPE_NUMBER));

			if (n == null) {
				throw new EvaluationException("Operand of unary operator is not a number");
			}
			return type == TYPE_PLUS ? n : calc(TYPE_SUB, Integer.valueOf(0), n);
		}
		default:
		}

		Object left = operands[0].evaluate(request, ExpressionEvaluator.OBJECTTYPE_ANY);
		Object right = operands[1].evaluate(request, ExpressionEvaluator.OBJECTTYPE_ANY);

		switch (type) {
		case TYPE_EQUAL:
			return Boolean.valueOf(isEqual(left, right));
		case TYPE_UNEQUAL:
			return Boolean.valueOf(!isEqual(left, right));
		case TYPE_SMALLER:
		case TYPE_SMALLEROREQUAL:
		case TYPE_GREATER:
		case TYPE_GREATEROREQUAL: {
			Integer cmp = compare(left, right);

			if (cmp == null) {
				return Boolean.FALSE;
			}
			int c = cmp.intValue();

			return Boolean.valueOf(type == TYPE_SMALLER ? c < 0 : type == TYPE_SMALLEROREQUAL ? c <= 0 : type == TYPE_GREATER ? c > 0 : c >= 0);
		}
		case TYPE_CONTAINSONEOF:
			return Boolean.valueOf(containsOneOf(toCollection(left), toCollection(right)));
		case TYPE_CONTAINSNONE:
			return Boolean.valueOf(!containsOneOf(toCollection(left), toCollection(right)));
		case TYPE_CONTAINSALL: {
			Collection l = toCollection(left);

			for (Iterator i = toCollection(right).iterator(); i.hasNext();) {
				if (!containsOneOf(l, Collections.singleton(i.next()))) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		}
		case TYPE_LIKE:
			if (left == null || right == null) {
				return Boolean.FALSE;
			}
			return Boolean.valueOf(likePattern(right.toString()).matcher(left.toString()).matches());
		case TYPE_ADD:
			if (toNumber(left) == null || toNumber(right) == null) {
				return ObjectTransformer.getString(left, "") + ObjectTransformer.getString(right, "");
			}
			return calc(type, toNumber(left), toNumber(right));
		case TYPE_SUB:
		case TYPE_MULT:
		case TYPE_DIV:
		case TYPE_MOD:
			if (toNumber(left) == null || toNumber(right) == null) {
				throw new EvaluationException("Operands {" + left + "} and {" + right + "} are no numbers");
			}
			return calc(type, toNumber(left), toNumber(right));
		default:
			throw new EvaluationException("Unknown function type {" + type + "}");
		}
	}

	/**
	 * Get the boolean value of an object
	 * @param o object
	 * @return boolean value
	 */
	public static boolean bool(Object o) {
		return ObjectTransformer.getBoolean(o, false);
	}

	/**
	 * Convert the object to a number
	 * @param o object
	 * @return number or null when the object is no number
	 */
	public static Number toNumber(Object o) {
		if (o instanceof Number) {
			return (Number) o;
		}
		if (o instanceof String) {
			String s = ((String) o).trim();

			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {}
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e) {}
		}
		return null;
	}

	/**
	 * Convert the object to a collection (null gives an empty one, a single value a singleton)
	 * @param o object
	 * @return collection
	 */
	public static Collection toCollection(Object o) {
		if (o == null) {
			return Collections.EMPTY_LIST;
		} else if (o instanceof Collection) {
			return (Collection) o;
		} else if (o instanceof Object[]) {
			return Arrays.asList((Object[]) o);
		} else {
			return Collections.singletonList(o);
		}
	}

	/**
	 * Compare two values: numbers numerically, dates by time, everything else as strings
	 * @param left left value
	 * @param right right value
	 * @return comparison result or null if a value is null
	 */
	public static Integer compare(Object left, Object right) {
		if (left == null || right == null) {
			return null;
		}
		if (left instanceof Date || right instanceof Date) {
			Long l = left instanceof Date ? Long.valueOf(((Date) left).getTime()) : ObjectTransformer.getLong(left, (Long) null);
			Long r = right instanceof Date ? Long.valueOf(((Date) right).getTime()) : ObjectTransformer.getLong(right, (Long) null);

			return l == null || r == null ? null : Integer.valueOf(l.compareTo(r));
		}
		Number ln = toNumber(left);
		Number rn = toNumber(right);

		if (ln != null && rn != null && (left instanceof Number || right instanceof Number || (left instanceof String && right instanceof String))) {
			return Integer.valueOf(Double.compare(ln.doubleValue(), rn.doubleValue()));
		}
		if (left instanceof Boolean || right instanceof Boolean) {
			return Integer.valueOf(Boolean.valueOf(bool(left)).compareTo(Boolean.valueOf(bool(right))));
		}
		return Integer.valueOf(left.toString().compareTo(right.toString()));
	}

	/**
	 * Check two values for equality. A collection equals a single value when it contains it.
	 * @param left left value
	 * @param right right value
	 * @return true when equal
	 */
	public static boolean isEqual(Object left, Object right) {
		if (left == null || right == null) {
			return left == right || (left instanceof Collection && ((Collection) left).isEmpty())
					|| (right instanceof Collection && ((Collection) right).isEmpty());
		}
		if (left instanceof Collection && !(right instanceof Collection)) {
			return containsOneOf((Collection) left, Collections.singleton(right));
		}
		if (right instanceof Collection && !(left instanceof Collection)) {
			return containsOneOf((Collection) right, Collections.singleton(left));
		}
		if (left instanceof Collection) {
			return new ArrayList((Collection) left).equals(new ArrayList((Collection) right));
		}
		Integer cmp = compare(left, right);

		return cmp != null && cmp.intValue() == 0;
	}

	/**
	 * Check whether one value of the first collection equals one of the second
	 * @param values values
	 * @param candidates candidates
	 * @return true when one is contained
	 */
	public static boolean containsOneOf(Collection values, Collection candidates) {
		for (Iterator i = values.iterator(); i.hasNext();) {
			Object value = i.next();

			for (Iterator j = candidates.iterator(); j.hasNext();) {
				if (isEqual(value, j.next())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Make a (case insensitive) pattern of a like-expression: % and * match any characters
	 * @param like like expression
	 * @return pattern
	 */
	public static Pattern likePattern(String like) {
		StringBuilder regex = new StringBuilder();

		for (String part : like.split("(?<=[%*])|(?=[%*])")) {
			regex.append("%".equals(part) || "*".equals(part) ? ".*" : Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/**
	 * Calculate with two numbers, integral when both are integral
	 * @param type function type
	 * @param l left number
	 * @param r right number
	 * @return result
	 * @throws EvaluationException on division by zero
	 */
	public static Number calc(int type, Number l, Number r) throws EvaluationException {
		boolean integral = !(l instanceof Double || l instanceof Float || r instanceof Double || r instanceof Float)
				&& l.doubleValue() == l.longValue() && r.doubleValue() == r.longValue();

		if ((type == TYPE_DIV || type == TYPE_MOD) && r.doubleValue() == 0) {
			throw new EvaluationException("Division by zero");
		}
		if (integral && !(type == TYPE_DIV && l.longValue() % r.longValue() != 0)) {
			long a = l.longValue();
			long b = r.longValue();

			return Long.valueOf(type == TYPE_ADD ? a + b : type == TYPE_SUB ? a - b : type == TYPE_MULT ? a * b : type == TYPE_DIV ? a / b : a % b);
		}
		double a = l.doubleValue();
		double b = r.doubleValue();

		return Double.valueOf(type == TYPE_ADD ? a + b : type == TYPE_SUB ? a - b : type == TYPE_MULT ? a * b : type == TYPE_DIV ? a / b : a % b);
	}
}
