package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.LinkImpl;

/**
 * A link of a list column (element link); its rule decides for which row objects it is used.
 */
public class LinkGenerator extends LinkImpl {

	private View view;

	/**
	 * @param view the view of the list
	 */
	public void init(View view) {
		this.view = view;
	}

	/**
	 * @param object row object
	 * @return true if the link has no rule or its rule matches the object
	 */
	public boolean matches(Resolvable object) {
		if (!isSetRule() || getRule().trim().length() == 0) {
			return true;
		}
		try {
			return view.getViewExpressionEvaluator().match(ExpressionParser.getInstance().parse(getRule()), object);
		} catch (Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("error while matching rule {" + getRule() + "} of link", e);
			return false;
		}
	}
}
