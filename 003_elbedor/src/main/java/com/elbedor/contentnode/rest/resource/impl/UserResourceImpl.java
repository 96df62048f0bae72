package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.rest.model.User;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.UserListResponse;
import com.elbedor.contentnode.rest.model.response.UserLoadResponse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

/**
 * Users of the content server (tables systemuser, user_group, usergroup)
 */
@Path("/user")
public class UserResourceImpl extends AuthenticatedContentNodeResource {

	/**
	 * Get the user of the session
	 * @return response with the user (NOTFOUND when the user does not exist)
	 * @throws NodeException
	 */
	@GET
	@Path("/me")
	public UserLoadResponse getMe() throws NodeException {
		int userId = TransactionManager.getCurrentTransaction().getUserId();
		User user = DBUtils.select("SELECT id, firstname, lastname, email FROM systemuser WHERE id = ?", st -> st.setInt(1, userId),
				rs -> rs.next() ? getUser(rs) : null);
		UserLoadResponse response = new UserLoadResponse();
		if (user == null) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, "User " + userId + " not found"));
		} else {
			response.setUser(user);
			response.setResponseInfo(ResponseInfo.ok("Loaded user " + userId));
		}
		return response;
	}

	/**
	 * List the active users, ordered by id
	 * @param groups true to give the groups of each user
	 * @return response with the users
	 * @throws NodeException
	 */
	@GET
	@Path("/list")
	public UserListResponse list(@QueryParam("groups") @DefaultValue("false") boolean groups) throws NodeException {
		Map<Integer, User> users = DBUtils.select("SELECT id, firstname, lastname, email FROM systemuser WHERE active = 1 ORDER BY id", rs -> {
			Map<Integer, User> map = new LinkedHashMap<>();
			while (rs.next()) {
				User user = getUser(rs);
				map.put(user.getId(), user);
			}
			return map;
		});
		if (groups) {
			users.values().forEach(user -> user.setGroups(new ArrayList<>()));
			DBUtils.select("SELECT ug.user_id, g.id, g.name, g.description FROM user_group ug JOIN usergroup g ON g.id = ug.usergroup_id ORDER BY g.id",
					rs -> {
						while (rs.next()) {
							User user = users.get(rs.getInt("user_id"));
							if (user != null) {
								user.getGroups().add(GroupResourceImpl.getGroup(rs));
							}
						}
						return null;
					});
		}
		UserListResponse response = new UserListResponse();
		response.setUsers(new ArrayList<>(users.values()));
		response.setResponseInfo(ResponseInfo.ok("Loaded " + users.size() + " users"));
		return response;
	}

	/**
	 * Get the REST model of the user in the current row (columns id, firstname, lastname, email), a missing name or
	 * e-mail address as empty string
	 * @param rs result set
	 * @return user
	 * @throws SQLException
	 */
	public static User getUser(ResultSet rs) throws SQLException {
		User user = new User();
		user.setId(rs.getInt("id"));
		user.setFirstName(Objects.toString(rs.getString("firstname"), ""));
		user.setLastName(Objects.toString(rs.getString("lastname"), ""));
		user.setEmail(Objects.toString(rs.getString("email"), ""));
		return user;
	}
}
