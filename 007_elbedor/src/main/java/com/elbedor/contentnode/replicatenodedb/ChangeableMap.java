/*
 * A Changeable backed by a map that accepts every property and always returns true from
 * setProperty. get and getProperty return the same value. The replicators bind one as "data" so
 * that filter expressions can read data.nodeid or data.contentgroupid.
 */
package com.elbedor.contentnode.replicatenodedb;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Changeable;

import java.util.HashMap;
import java.util.Map;

public class ChangeableMap implements Changeable {
	
	private Map map = new HashMap();

	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		map.put(name,value);
		return true;
	}
	
	public Object getProperty(String name) {
		return map.get(name);
	}
	
	public Object get(String name) {
		return map.get(name);
	}	

	public boolean canResolve() {
		return true;
	}
}
