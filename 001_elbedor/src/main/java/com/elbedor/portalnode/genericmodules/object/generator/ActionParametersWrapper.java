/*
 * Exposes configured action parameters to pluggable actions as a request, resolving each value
 * lazily on first lookup. getParameter checks values set by the action first, then a per-instance
 * cache, and otherwise builds the value from every configuration entry with that id: a mapped
 * expression or property path resolved against the context, a rule run against the view's
 * datasource, or a literal value. The result is cached, so later context changes don't affect a
 * parameter already read. isParameterSet goes through getParameter, so isConsistent also fills the
 * cache.
 */
package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.content.ResolvableElbedorContentObject;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.actions.PortalPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters.ParameterType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.portlet.PortletRequest;

/**
 * This class wraps an {@link ActionParameters} object and implements
 * the {@link PluggableActionRequest} interface to make it available to
 * the pluggable actions of the Object Module.
 */
class ActionParametersWrapper implements PluggableActionRequest {

	protected com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters actionParameters;

	private PortalPluggableActionContext context;
	private PortletRequest portletRequest;

	/**
	 * Values from setParameter; they shadow configured and cached values without touching the
	 * cache, so unsetParameter makes the configured value visible again.
	 */
	private Map localData = new HashMap(2);
	/**
	 * May hold null values; containsKey is used so a parameter that resolved to null is not
	 * recomputed.
	 */
	private Map cachedData = new HashMap(2);

	/**
	 * Returned for a null key so callers simply loop zero times.
	 */
	private final static com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters.ParameterType[] EMPTY_PARAMS = new ParameterType[0];

	/**
	 * Built once on first use from the configuration; later calls only add the names set locally.
	 */
	private Set initialParameterNames;

	public ActionParametersWrapper(com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters actionParameters,
			PortalPluggableActionContext context) {

		this.actionParameters = actionParameters;
		this.context = context;
		this.portletRequest = context.getPortletRequest();

		cachedData.clear();
		localData.clear();
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.action.PluggableActionRequest#getParameter(java.lang.String)
	 */
	public Object getParameter(String key) {
		if (localData.containsKey(key)) {
			return localData.get(key);
		}

		if (cachedData.containsKey(key)) {
			return cachedData.get(key);
		} else {

			com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters.ParameterType[] parameterType = getParameterConfig(key);
			List values = new Vector();

			for (int i = 0; i < parameterType.length; i ++) {

				// Entries are handled in configuration order and each adds zero or more values,
				// e.g. two literal entries 'a' and 'b' with the same id yield the list [a, b].
				if (parameterType[i].isSetMapped()) {
					String mappedFrom = parameterType[i].getMapped().trim();

					try {
						Object value = null;

						try {
							// The mapped text is parsed as an expression; if evaluable it is
							// evaluated against the context property setter, otherwise, or if
							// parsing or evaluation throws, it is resolved as a property path
							// instead.
							Expression mappedExpression = ExpressionParser.getInstance().parse(mappedFrom);

							if (mappedExpression instanceof EvaluableExpression) {
								value = ((EvaluableExpression) mappedExpression).evaluate(new ExpressionQueryRequest(context.getContextPropertySetter(), null), 0);
							} else {
								value = context.getContextPropertySetter().resolve(mappedFrom, true);
							}
						} catch (Exception e) {
							// An exception from this fallback escapes to the outer handler, so an
							// unknown property is only logged and adds no value.
							value = context.getContextPropertySetter().resolve(mappedFrom, true);
						}

						// Null results are dropped with a warning rather than stored.
						if (value != null) {
							values.add(value);
						} else {
							NodeLogger.getLogger(getClass()).warn("Action parameter {" + key + "} is mapped from property {" + mappedFrom + "} which was resolved to null");
						}
					} catch (UnknownPropertyException ex) {
						NodeLogger.getLogger(getClass()).error("Action parameter {" + key + "} is mapped from property {" + mappedFrom + "} which cannot be resolved");
					}
				} else if (parameterType[i].isSetType() && "rule".equals(parameterType[i].getType())) {
					// The rule is parsed into the context's rule tree, set on the datasource
					// configured for the view, and each result row converted; content objects are
					// wrapped in ResolvableElbedorContentObject, other row objects are added as
					// they are.
					Datasource ds = context.getModule().getElbedorPortletContext().getDatasource(context.getView().getDatasource());
					RuleTree ruleTree = context.getRuleTree();

					try {
						// parse the rule
						ruleTree.parse(parameterType[i].getValue());

						// set the rule in the datasource
						ds.setRuleTree(ruleTree);

						// fill the results to the values list
						Collection result = ds.getResult();

						for (Iterator j = result.iterator(); j.hasNext(); ) {
							DatasourceRow row = (DatasourceRow) j.next();
							Object obj = row.toObject();

							if (obj instanceof ElbedorContentObject) {
								values.add(new ResolvableElbedorContentObject((ElbedorContentObject) obj));
							} else {
								values.add(obj);
							}
						}

					} catch (Exception ex) {
						// Only logged: rows collected before the failure stay in the values.
						NodeLogger.getLogger(getClass()).error("error while getting parameter '" + key + "' from rule", ex);
					}
				} else {
					// Any other entry, including one whose type is set to something other than
					// "rule", contributes its literal value.
					values.add(parameterType[i].getValue());
				}
			}

			// Zero values give null, one gives the value itself and more give the List, so a
			// single rule row arrives as the object, not a list; callers such as SendMailAction
			// must handle both shapes.
			if (values.size() == 0) {
				cachedData.put(key, null);
			} else if (values.size() == 1) {
				cachedData.put(key, values.get(0));
			} else {
				cachedData.put(key, values);
			}
			return cachedData.get(key);
		}

	}

	/**
	 * Returns the configuration of the parameter with the given id.
	 * @param key parameter id
	 * @return array of the matching parameter configurations
	 */
	private com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters.ParameterType[] getParameterConfig(String key) {
		// A null id matches no configuration entry.
		if (key == null) {
			return EMPTY_PARAMS;
		}

		List configuredParameters = actionParameters.getParameter();
		List foundParameters = new Vector();

		for (Iterator i = configuredParameters.iterator(); i.hasNext(); ) {
			ParameterType parameterType = (ParameterType) i.next();

			// All entries with this id are returned in configuration order, not just the first.
			if (key.equals(parameterType.getId())) {
				foundParameters.add(parameterType);
			}
		}
		return (ParameterType[]) foundParameters.toArray(new ParameterType[foundParameters.size()]);
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.action.PluggableActionRequest#getParameterNames()
	 */
	public Set getParameterNames() {
		if (initialParameterNames == null) {
			initialParameterNames = new TreeSet();
			List parameters = actionParameters.getParameter();

			for (Iterator i = parameters.iterator(); i.hasNext(); ) {
				ParameterType parameterType = (ParameterType) i.next();

				initialParameterNames.add(parameterType.getId());
			}
		}

		// A new sorted copy each call, so callers can't alter the stored name set; it also lists
		// names set only through setParameter.
		Set allNames = new TreeSet(initialParameterNames);

		allNames.addAll(localData.keySet());

		return allNames;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.action.PluggableActionRequest#getPortletRequest()
	 */
	public PortletRequest getPortletRequest() {
		return portletRequest;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.action.PluggableActionRequest#isConsistent()
	 */
	public boolean isConsistent() {
		List parameters = actionParameters.getParameter();

		for (Iterator i = parameters.iterator(); i.hasNext(); ) {
			ParameterType parameterType = (ParameterType) i.next();

			// A required parameter counts as set when its resolved value is not empty per
			// ObjectTransformer.isEmpty; a locally set value satisfies it too. The check stops at
			// the first missing one.
			if (parameterType.isRequired()) {
				if (!isParameterSet(parameterType.getId())) {
					return false;
				}
			}
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.action.PluggableActionRequest#isParameterRequired(java.lang.String)
	 */
	public boolean isParameterRequired(String key) {
		com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters.ParameterType[] parameterType = getParameterConfig(key);

		for (int i = 0; i < parameterType.length; i ++) {
			// True if any of the entries sharing this id is marked required.
			if (parameterType[i].isRequired()) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.action.PluggableActionRequest#isParameterSet(java.lang.String)
	 */
	public boolean isParameterSet(String key) {
		// Resolves, and therefore caches, the value as a side effect.
		return !ObjectTransformer.isEmpty(getParameter(key));
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.action.PluggableActionRequest#setParameter(java.lang.String, java.lang.Object)
	 */
	public void setParameter(String key, Object value) {
		if (key == null) {
			throw new NullPointerException("cannot set parameter with id null");
		}
		// A null value removes the override instead of storing null, so setting null cannot hide a
		// configured value.
		if (value != null) {
			localData.put(key, value);
		} else {
			localData.remove(key);
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.api.portalnode.action.PluggableActionRequest#unsetParameter(java.lang.String)
	 */
	public void unsetParameter(String key) {
		setParameter(key, null);
	}
}
