package com.elbedor.portalnode.datasources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A datasource with the handles it uses.
 */
public class DatasourceSTRUCT {

	/**
	 * id of the datasource
	 */
	public String ID;

	/**
	 * type id ("contentrepository", "writeablecontentrepository" or "ldap")
	 */
	public String typeID;

	/**
	 * parameters of the datasource
	 */
	public Map ParameterMap = new HashMap();

	private List<String> handleIDs = new Vector<String>();

	/**
	 * @param handleId id of a handle the datasource uses
	 */
	public void addHandleID(String handleId) {
		handleIDs.add(handleId);
	}

	/**
	 * @return ids of the handles
	 */
	public List<String> getHandleIDs() {
		return handleIDs;
	}
}
