package com.elbedor.portalnode.datasources;

import java.util.HashMap;
import java.util.Map;

/**
 * A datasource definition (parameters shared by all datasources and handles of a type).
 */
public class DatasourceDefinitionSTRUCT {

	/**
	 * type id
	 */
	public String typeid;

	/**
	 * parameters of the definition
	 */
	public Map DefinitionParameter = new HashMap();
}
