package com.elbedor.api.lib.expressionparser.filtergenerator;

import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.Resolvable;

import java.util.Map;

/**
 * Filter of a datasource, generated from an expression. Variables other than object.* are resolved
 * from the base resolvables (e.g. "data") or the custom resolver when the filter is used.
 */
public interface DatasourceFilter {

	/**
	 * Add a base resolvable, reachable under the given name
	 * @param name name (e.g. "data")
	 * @param resolvable resolvable
	 */
	void addBaseResolvable(String name, Resolvable resolvable);

	/**
	 * Add the resolvers of a rule tree (Maps or Resolvables) as base resolvables
	 * @param resolvers resolvers by name
	 */
	void addBaseResolvables(Map resolvers);

	/**
	 * Set a custom resolver, used for names that are no base resolvable
	 * @param resolver resolver
	 */
	void setCustomResolver(PropertyResolver resolver);

	/**
	 * Get the resolver for the variables of the filter
	 * @return resolver
	 */
	PropertyResolver getResolver();

	/**
	 * Get the datasource class this filter is for
	 * @return datasource class
	 */
	Class getDatasourceClass();

	/**
	 * Get the expression of the filter
	 * @return expression string
	 */
	String getExpressionString();
}
