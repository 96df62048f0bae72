package com.elbedor.lib.resolving;

import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.Resolvable;

/**
 * Resolvable that can give a datasource filter for the objects of one of its (link) attributes,
 * restricted by a rule, so the datasource can filter and sort them.
 */
public interface FilterableResolvable extends Resolvable {

	/**
	 * Get the filter for the objects of the given attribute that match the rule
	 * @param attribute attribute name
	 * @param rule rule
	 * @return filter
	 * @throws DatasourceException if the filter cannot be made
	 */
	DatasourceFilter getFiltered(String attribute, String rule) throws DatasourceException;
}
