package com.elbedor.contentnode.rest.model.response;

import java.util.Map;

/**
 * REST response of perm/list/{type}: the permission bits per group id.
 */
public class GroupsPermBitsResponse extends GenericResponse {
	private static final long serialVersionUID = 1862928533L;

	private Map<Integer, String> groups;

	/**
	 * Get the groups
	 * @return groups
	 */
	public Map<Integer, String> getGroups() {
		return groups;
	}

	/**
	 * Set the groups
	 * @param groups groups
	 */
	public void setGroups(Map<Integer, String> groups) {
		this.groups = groups;
	}
}
