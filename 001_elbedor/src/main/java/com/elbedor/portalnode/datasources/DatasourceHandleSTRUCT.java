package com.elbedor.portalnode.datasources;

import java.util.HashMap;
import java.util.Map;

/**
 * A datasource handle (a connection to a database or directory).
 */
public class DatasourceHandleSTRUCT {

	/**
	 * id of the handle
	 */
	public String ID;

	/**
	 * type id ("sql" or "ldap")
	 */
	public String typeID;

	/**
	 * parameters of the handle
	 */
	public Map ParameterMap = new HashMap();
}
