package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Group;

import java.util.List;

/**
 * REST response of group/load: the tree of groups.
 */
public class GroupsResponse extends GenericResponse {
	private static final long serialVersionUID = 408503902L;

	private List<Group> groups;

	/**
	 * Get the groups
	 * @return groups
	 */
	public List<Group> getGroups() {
		return groups;
	}

	/**
	 * Set the groups
	 * @param groups groups
	 */
	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}
}
