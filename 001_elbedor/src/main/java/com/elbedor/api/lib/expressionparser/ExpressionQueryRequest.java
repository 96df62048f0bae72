package com.elbedor.api.lib.expressionparser;

import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.PropertyResolver;

import java.util.Map;

/**
 * Request for evaluating an expression or generating a filter from it: holds the resolver for
 * variables, the filter (when generating a filter) and optional parameters.
 */
public class ExpressionQueryRequest {

	/**
	 * filter (null when evaluating)
	 */
	protected DatasourceFilter filter;

	/**
	 * resolver for variables
	 */
	protected PropertyResolver resolver;

	/**
	 * additional parameters
	 */
	protected Map parameters;

	/**
	 * Create a request for evaluation
	 * @param resolver resolver for variables
	 * @param parameters parameters (may be null)
	 */
	public ExpressionQueryRequest(PropertyResolver resolver, Map parameters) {
		this(null, resolver, parameters);
	}

	/**
	 * Create a request for filter generation
	 * @param filter filter
	 * @param resolver resolver for variables
	 * @param parameters parameters (may be null)
	 */
	public ExpressionQueryRequest(DatasourceFilter filter, PropertyResolver resolver, Map parameters) {
		this.filter = filter;
		this.resolver = resolver;
		this.parameters = parameters;
	}

	/**
	 * Get the filter
	 * @return filter or null
	 */
	public DatasourceFilter getFilter() {
		return filter;
	}

	/**
	 * Get the resolver
	 * @return resolver
	 */
	public PropertyResolver getResolver() {
		return resolver;
	}

	/**
	 * Get the parameters
	 * @return parameters or null
	 */
	public Map getParameters() {
		return parameters;
	}
}
