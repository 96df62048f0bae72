package com.elbedor.lib.parser.rule;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.RuleTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Resolver of a subrule: the rule selects objects of a datasource (when {@link #init()} is
 * called), a property of the resolver is the list of that property of all selected objects, e.g.
 * <code>object.contentid CONTAINSONEOF subrule.parents.folder_id</code>.
 */
public class SubRuleResolver implements Resolvable {

	/**
	 * rule tree of the subrule
	 */
	protected RuleTree ruleTree;

	/**
	 * datasource
	 */
	protected Datasource datasource;

	/**
	 * selected objects
	 */
	protected List objects = new ArrayList();

	/**
	 * Create the resolver
	 * @param ruleTree rule tree (with its resolvers)
	 * @param datasource datasource
	 * @param rule rule of the subrule
	 * @throws ParserException if the rule cannot be parsed
	 */
	public SubRuleResolver(RuleTree ruleTree, Datasource datasource, String rule) throws ParserException {
		this.ruleTree = ruleTree;
		this.datasource = datasource;
		ruleTree.parse(rule);
	}

	/**
	 * Select the objects of the subrule
	 * @throws ParserException if the datasource cannot be queried with the subrule
	 */
	public void init() throws ParserException {
		datasource.setRuleTree(ruleTree);
		objects.clear();
		try {
			for (Iterator i = datasource.getResult().iterator(); i.hasNext();) {
				objects.add(((DatasourceRow) i.next()).toObject());
			}
		} catch (DatasourceNotAvailableException e) {
			throw new ParserException("Could not select the objects of subrule {" + ruleTree.getRuleString() + "}", e);
		}
	}

	public Object get(String key) {
		List values = new ArrayList();

		for (Iterator i = objects.iterator(); i.hasNext();) {
			Object value = new PropertyResolver(i.next()).get(key);

			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	public Object getProperty(String key) {
		return get(key);
	}

	public boolean canResolve() {
		return true;
	}
}
