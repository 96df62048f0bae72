package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.rest.model.response.GroupsPermBitsResponse;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.util.PermPattern;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * Permissions of the groups (table perm)
 */
@Path("/perm")
public class PermResourceImpl extends AuthenticatedContentNodeResource {

	/**
	 * List the permission bits (32) that the groups have on the type (e.g. 110 for the workflow integration)
	 * @param type object type
	 * @return response with the permission bits by group id
	 * @throws NodeException
	 */
	@GET
	@Path("/list/{type}")
	public GroupsPermBitsResponse list(@PathParam("type") int type) throws NodeException {
		Map<Integer, String> bits = DBUtils.select("SELECT usergroup_id, perm FROM perm WHERE o_type = ? AND o_id = ? ORDER BY usergroup_id",
				st -> {
					st.setInt(1, type);
					st.setInt(2, PermHandler.TYPE_ID);
				}, rs -> {
					Map<Integer, String> map = new LinkedHashMap<>();
					while (rs.next()) {
						// all 32 bits, the bits missing in the table are not granted
						map.put(rs.getInt("usergroup_id"), StringUtils.rightPad(rs.getString("perm"), PermPattern.LENGTH, '0'));
					}
					return map;
				});
		GroupsPermBitsResponse response = new GroupsPermBitsResponse();
		response.setGroups(bits);
		response.setResponseInfo(ResponseInfo.ok("Loaded permissions of " + bits.size() + " groups"));
		return response;
	}
}
