/*
 * Evaluates a configured boolean setting that can be a constant, a parsed condition or rule
 * expression, or a property path resolved at call time. init must be called with a View before
 * evaluation: it captures the view's expression evaluator and picks the form from the first
 * content item. getBoolValue checks the constant first, then the expression, then the property
 * path. Each caught error logs and yields true, as does a setting with no content.
 */
package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.PBooleanImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.FormElement;
import com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings;

import java.util.List;

public class PBoolean extends PBooleanImpl implements FormBoolSettings {

	/**
	 * Takes precedence over everything else; also forced to TRUE when a condition or rule fails to
	 * parse.
	 */
	private Boolean constantValue;

	private Expression expression;

	/**
	 * Property path re-resolved against the evaluator on every call, so the result can change
	 * between calls.
	 */
	private String objectString;

	private ExpressionEvaluator expressionEvaluator;

	protected static NodeLogger logger = NodeLogger.getNodeLogger(PBoolean.class);

	public void init(View view) {
		expressionEvaluator = view.getViewExpressionEvaluator();
		List content = getContent();

		// Only the first content item counts; empty content leaves all three fields null, so
		// evaluation returns true.
		if (content.size() > 0) {
			Object object = content.get(0);

			if (object instanceof com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Pcondition) {
				try {
					expression = ExpressionParser.getInstance().parse(((com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Pcondition)object).getValue());
				} catch (Exception ex) {
					logger.error("Error while parsing pcondition {" + ((com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Pcondition)object).getValue() + "}", ex);
					constantValue = Boolean.TRUE;
				}
			} else if (object instanceof com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Pobject) {
				objectString = ((com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Pobject)object).getValue();
			} else if (object instanceof com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Prule) {
				try {
					expression = ExpressionParser.getInstance().parse(((com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Prule)object).getValue());
				} catch (Exception ex) {
					logger.error("Error while parsing prule {" + ((com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Prule)object).getValue() + "}", ex);
					constantValue = Boolean.TRUE;
				}
			} else {
				// Any other content is converted directly, defaulting to true when it cannot be
				// read as a boolean.
				constantValue = ObjectTransformer.getBoolean(object, true);
			}
		}
	}

	public boolean getBoolValue(FormElement formElement) {
		if (constantValue != null) {
			return constantValue.booleanValue();
		} else {
			if (expression != null) {
				try {
					// The expression is matched against the evaluator's own context, with no
					// object supplied.
					return expressionEvaluator.match(expression);
				} catch (ExpressionParserException ex) {
					logger.error("Error while matching rule {" + expression.getExpressionString() + "}", ex);
					return true;
				}
			} else if (objectString != null) {
				try {
					return ObjectTransformer.getBoolean(PropertyResolver.resolve(expressionEvaluator, objectString), true);
				} catch (UnknownPropertyException ex) {
					logger.error("Error while resolving {" + objectString + "}", ex);
					return true;
				}
			} else {
				return true;
			}
		}
	}

	public boolean getBoolValue(Resolvable object) {
		if (constantValue != null) {
			return constantValue.booleanValue();
		} else {
			if (expression != null) {
				try {
					// Unlike the FormElement overload, the given object is passed to match. The
					// property-path branch below still resolves against the evaluator alone.
					return expressionEvaluator.match(expression, object);
				} catch (ExpressionParserException ex) {
					logger.error("Error while matching rule {" + expression.getExpressionString() + "}", ex);
					return true;
				}
			} else if (objectString != null) {
				try {
					return ObjectTransformer.getBoolean(PropertyResolver.resolve(expressionEvaluator, objectString), true);
				} catch (UnknownPropertyException ex) {
					logger.error("Error while resolving {" + objectString + "}", ex);
					return true;
				}
			} else {
				return true;
			}
		}
	}

}
