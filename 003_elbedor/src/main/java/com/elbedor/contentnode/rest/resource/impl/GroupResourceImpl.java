package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.rest.model.Group;
import com.elbedor.contentnode.rest.model.response.GroupsResponse;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * Groups of the content server (table usergroup, the tree given by the column mother)
 */
@Path("/group")
public class GroupResourceImpl extends AuthenticatedContentNodeResource {

	/**
	 * Load the groups of the session's user with their subgroups (as children): the user's groups
	 * that are not below another of the user's groups are the roots of the answered trees
	 * @return response with the groups
	 * @throws NodeException
	 */
	@GET
	@Path("/load")
	public GroupsResponse load() throws NodeException {
		int userId = TransactionManager.getCurrentTransaction().getUserId();
		Map<Integer, Group> groups = new LinkedHashMap<>();
		Map<Integer, Integer> mothers = new LinkedHashMap<>();
		DBUtils.select("SELECT id, name, description, mother FROM usergroup ORDER BY id", rs -> {
			while (rs.next()) {
				Group group = getGroup(rs);
				groups.put(group.getId(), group);
				mothers.put(group.getId(), rs.getInt("mother"));
			}
			return null;
		});
		for (Map.Entry<Integer, Integer> entry : mothers.entrySet()) {
			Group mother = groups.get(entry.getValue());
			if (mother != null) {
				if (mother.getChildren() == null) {
					mother.setChildren(new ArrayList<>());
				}
				mother.getChildren().add(groups.get(entry.getKey()));
			}
		}

		Set<Integer> own = DBUtils.select("SELECT usergroup_id id FROM user_group WHERE user_id = ?", st -> st.setInt(1, userId), DBUtils.IDS);
		List<Group> roots = new ArrayList<>();
		for (Integer id : mothers.keySet()) {
			if (own.contains(id) && !hasAncestorIn(id, mothers, own)) {
				roots.add(groups.get(id));
			}
		}
		GroupsResponse response = new GroupsResponse();
		response.setGroups(roots);
		response.setResponseInfo(ResponseInfo.ok("Loaded " + roots.size() + " groups"));
		return response;
	}

	/**
	 * Check whether a group above the group is one of the given groups
	 * @param id group id
	 * @param mothers mother of each group
	 * @param groupIds group ids
	 * @return true when an ancestor is in groupIds
	 */
	protected boolean hasAncestorIn(Integer id, Map<Integer, Integer> mothers, Set<Integer> groupIds) {
		Set<Integer> seen = new HashSet<>();
		Integer mother = mothers.get(id);
		while (mother != null && seen.add(mother)) {
			if (groupIds.contains(mother)) {
				return true;
			}
			mother = mothers.get(mother);
		}
		return false;
	}

	/**
	 * Get the REST model of the group in the current row (columns id, name, description), without children
	 * @param rs result set
	 * @return group
	 * @throws SQLException
	 */
	public static Group getGroup(ResultSet rs) throws SQLException {
		Group group = new Group();
		group.setId(rs.getInt("id"));
		group.setName(rs.getString("name"));
		group.setDescription(rs.getString("description"));
		return group;
	}
}
