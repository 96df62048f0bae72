package com.elbedor.api.lib.resolving;

import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.EvaluationException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;

/**
 * {@link PropertyResolver} that also changes properties: the last step of a path is set on the
 * object the path leads to, which must be a {@link Changeable} or a map.
 */
public class PropertySetter extends PropertyResolver {

	/**
	 * Create a property setter for the given base object
	 * @param base base object (usually a {@link Resolvable})
	 */
	public PropertySetter(Object base) {
		super(base);
	}

	/**
	 * Set the property with the given path to the value
	 * @param path dotted property path
	 * @param value new value
	 * @throws UnknownPropertyException when the object holding the property cannot be resolved
	 * @throws InsufficientPrivilegesException when the object holding the property cannot be changed
	 */
	public void setProperty(String path, Object value) throws UnknownPropertyException, InsufficientPrivilegesException {
		int pos = path != null ? path.lastIndexOf('.') : -1;
		Object target = pos >= 0 ? resolve(path.substring(0, pos), true) : base;
		String name = pos >= 0 ? path.substring(pos + 1) : path;

		if (target == null) {
			throw new UnknownPropertyException("Cannot set {" + path + "}: the object holding the property does not exist");
		}
		setPropertyOf(target, name, value, path);
	}

	/**
	 * Remove the value from the (collection valued) property with the given path
	 * @param path dotted property path
	 * @param value value to remove (a collection removes all its elements)
	 * @throws UnknownPropertyException when the object holding the property cannot be resolved
	 * @throws InsufficientPrivilegesException when the object holding the property cannot be changed
	 */
	public void removeFromProperty(String path, Object value) throws UnknownPropertyException, InsufficientPrivilegesException {
		Object oldValue = resolve(path, true);
		Object newValue;

		if (oldValue instanceof Collection) {
			Collection<Object> values = new ArrayList<>((Collection<?>) oldValue);
			if (value instanceof Collection) {
				values.removeAll((Collection<?>) value);
			} else {
				values.remove(value);
			}
			newValue = values;
		} else if (oldValue != null && (oldValue.equals(value) || (value instanceof Collection && ((Collection<?>) value).contains(oldValue)))) {
			newValue = null;
		} else {
			// nothing to remove
			return;
		}
		setProperty(path, newValue);
	}

	/**
	 * Set the property of the given object
	 * @param target object holding the property
	 * @param name name of the property
	 * @param value new value
	 * @param path full path (for messages)
	 * @throws InsufficientPrivilegesException when the object cannot be changed
	 */
	@SuppressWarnings("unchecked")
	protected void setPropertyOf(Object target, String name, Object value, String path) throws InsufficientPrivilegesException {
		if (target instanceof Changeable) {
			((Changeable) target).setProperty(name, value);
		} else if (target instanceof Map) {
			try {
				((Map<Object, Object>) target).put(name, value);
			} catch (UnsupportedOperationException e) {
				throw new InsufficientPrivilegesException("Cannot set {" + path + "}: the map is read-only", e);
			}
		} else {
			throw new InsufficientPrivilegesException("Cannot set {" + path + "}: the object holding the property is not changeable");
		}
	}

	/**
	 * Perform the assignment of the given expression (e.g. portal.properties.x = event.value), the
	 * properties are set through this setter
	 * @param expression expression
	 * @throws ExpressionParserException if the expression cannot be evaluated
	 */
	public void performAssignment(Expression expression) throws ExpressionParserException {
		if (!(expression instanceof EvaluableExpression)) {
			throw new EvaluationException("Expression {" + (expression != null ? expression.getExpressionString() : null) + "} cannot be evaluated");
		}
		((EvaluableExpression) expression).evaluate(new ExpressionQueryRequest(this, null), ExpressionEvaluator.OBJECTTYPE_ANY);
	}
}
