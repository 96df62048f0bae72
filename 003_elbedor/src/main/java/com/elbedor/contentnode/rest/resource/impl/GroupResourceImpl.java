package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.exception.RestMappedException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.rest.exceptions.InsufficientPrivilegesException;
import com.elbedor.contentnode.rest.model.Group;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.rest.model.perm.RoleItem;
import com.elbedor.contentnode.rest.model.perm.TypePermissionItem;
import com.elbedor.contentnode.rest.model.perm.TypePermissions;
import com.elbedor.contentnode.rest.model.request.TypePermissionRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.GroupsResponse;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.TypePermissionList;
import com.elbedor.contentnode.rest.model.response.TypePermissionResponse;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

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

	/**
	 * Permission bits of node and folder permissions
	 */
	protected final static Object[][] FOLDER_BITS = { { PermType.read, 0 }, { PermType.setperm, 1 }, { PermType.create, 8 }, { PermType.updatefolder, 9 },
			{ PermType.deletefolder, 10 }, { PermType.readitems, 11 }, { PermType.createitems, 12 }, { PermType.updateitems, 13 },
			{ PermType.deleteitems, 14 }, { PermType.importitems, 23 }, { PermType.publishpages, 19 }, { PermType.readtemplates, 15 },
			{ PermType.createtemplates, 17 }, { PermType.updatetemplates, 16 }, { PermType.deletetemplates, 18 }, { PermType.linktemplates, 21 },
			{ PermType.updateconstructs, 20 }, { PermType.channelsync, 27 }, { PermType.updateinheritance, 29 } };

	/**
	 * Permission types: name, object type, true for permissions per object, false for permissions of the type, the child types
	 */
	protected final static Object[][] TYPES = { { "setting", 2, false, "" }, { "inbox", 17, false, "" }, { "todotool", 18, false, "" },
			{ "pubqueue", 10013, false, "" }, { "admin", 1, false, "groups,contentadmin,autoupdate,contentstagingadmin" }, { "groups", 4, false, "" },
			{ "contentadmin", 10010, false, "" }, { "autoupdate", 10036, false, "" }, { "contentstagingadmin", 10050, false, "" },
			{ "content", 10000, false, "" }, { "node", 10001, true, "" }, { "folder", 10002, true, "" } };

	/**
	 * Root types
	 */
	protected final static List<String> ROOT_TYPES = Arrays.asList("setting", "inbox", "todotool", "pubqueue", "admin", "content");

	/**
	 * Get the permission types (below the type, or of the objects below the object of the type)
	 * @param id group id
	 * @param parentType type, null for the root types
	 * @param objId id of the object (root folder of a node, folder), null for the types below the type
	 * @param channelId channel in which the folders are listed, may be null
	 * @return list of types or objects
	 * @throws NodeException
	 */
	@GET
	@Path("/{id}/perms")
	public TypePermissionList getPerms(@PathParam("id") String id, @QueryParam("parentType") String parentType, @QueryParam("parentId") Integer objId,
			@QueryParam("channelId") Integer channelId) throws NodeException {
		UserGroup group = authorize(id, false);
		boolean editable = isEditable(group);
		Transaction t = getTransaction();
		List<TypePermissions> items = new ArrayList<>();
		if (parentType == null) {
			for (String type : ROOT_TYPES) {
				if (!"todotool".equals(type) || NodeConfigRuntimeConfiguration.isFeature(Feature.ACTIVITI_INTEGRATION)) {
					items.add(typePermissions(type, editable));
				}
			}
		} else if ("content".equals(parentType)) {
			for (Node node : t.getObjects(Node.class, DBUtils.select("SELECT id FROM node", DBUtils.IDLIST))) {
				Folder root = node.getFolder();
				items.add(new TypePermissions().setType("node").setId(root.getId()).setLabel(root.getName()).setEditable(editable && !node.isChannel())
						.setChildren(!getSubfolders(root, node).isEmpty()));
			}
			items.sort(Comparator.comparing(TypePermissions::getLabel, String.CASE_INSENSITIVE_ORDER));
		} else if ("node".equals(parentType) || "folder".equals(parentType)) {
			Folder folder = objId != null ? t.getObject(Folder.class, objId) : null;
			if (folder == null) {
				throw new RestMappedException(I18NHelper.get("object.notfound", "Folder", String.valueOf(objId)));
			}
			Node node = channelId != null && channelId != 0 ? t.getObject(Node.class, channelId) : null;
			if (node == null) {
				// the node of a root folder, else the node of the folder
				Integer rootNodeId = DBUtils.select("SELECT id FROM node WHERE folder_id = ?", st -> st.setInt(1, folder.getId()), DBUtils.firstInt("id"));
				node = rootNodeId != null ? t.getObject(Node.class, rootNodeId) : folder.getNode();
			}
			for (Folder child : getSubfolders(folder, node)) {
				boolean local = !node.isChannel() || (child.getChannelId() == node.getId() && child.isMaster());
				items.add(new TypePermissions().setType("folder").setId(child.getId()).setLabel(child.getName()).setChannelId(node.getId())
						.setEditable(editable && local).setChildren(!getSubfolders(child, node).isEmpty()));
			}
		} else {
			Object[] type = getType(parentType);
			for (String child : ((String) type[3]).split(",")) {
				if (!child.isEmpty()) {
					items.add(typePermissions(child, editable));
				}
			}
		}
		TypePermissionList response = new TypePermissionList();
		response.setItems(items);
		response.setNumItems(items.size());
		response.setResponseInfo(ResponseInfo.ok("Loaded " + items.size() + " permission types"));
		return response;
	}

	/**
	 * Get the permissions of the group on the type
	 * @param id group id
	 * @param type type
	 * @return permissions
	 * @throws NodeException
	 */
	@GET
	@Path("/{id}/perms/{type}")
	public TypePermissionResponse getTypePerms(@PathParam("id") String id, @PathParam("type") String type) throws NodeException {
		return getPermissions(authorize(id, false), getType(type), null);
	}

	/**
	 * Get the permissions of the group on the object of the type
	 * @param id group id
	 * @param type type
	 * @param objId object id
	 * @return permissions
	 * @throws NodeException
	 */
	@GET
	@Path("/{id}/perms/{type}/{objId}")
	public TypePermissionResponse getInstancePerms(@PathParam("id") String id, @PathParam("type") String type, @PathParam("objId") Integer objId)
			throws NodeException {
		return getPermissions(authorize(id, false), getType(type), objId);
	}

	/**
	 * Set permissions of the group on the type
	 * @param id group id
	 * @param type type
	 * @param waitMs milliseconds to wait (0 to wait until done)
	 * @param request permissions to set (those not given are kept)
	 * @return response
	 * @throws NodeException
	 */
	@POST
	@Path("/{id}/perms/{type}")
	public GenericResponse setTypePerms(@PathParam("id") String id, @PathParam("type") String type, @QueryParam("wait") @DefaultValue("0") long waitMs,
			TypePermissionRequest request) throws NodeException {
		return setPermissions(authorize(id, true), getType(type), null, request);
	}

	/**
	 * Set permissions of the group on the object of the type
	 * @param id group id
	 * @param type type
	 * @param objId object id
	 * @param waitMs milliseconds to wait (0 to wait until done)
	 * @param request permissions to set (those not given are kept)
	 * @return response
	 * @throws NodeException
	 */
	@POST
	@Path("/{id}/perms/{type}/{objId}")
	public GenericResponse setInstancePerms(@PathParam("id") String id, @PathParam("type") String type, @PathParam("objId") Integer objId,
			@QueryParam("wait") @DefaultValue("0") long waitMs, TypePermissionRequest request) throws NodeException {
		return setPermissions(authorize(id, true), getType(type), objId, request);
	}

	/**
	 * Get the permissions of the group on the type or object
	 * @param group group
	 * @param type type definition
	 * @param objId object id (null for the type)
	 * @return permissions
	 * @throws NodeException
	 */
	protected TypePermissionResponse getPermissions(UserGroup group, Object[] type, Integer objId) throws NodeException {
		checkInstance(type, objId);
		boolean editable = isEditable(group);
		String bits = getTransaction().getGroupPermHandler(group.getId()).getPermissions((Integer) type[1], objId, -1, -1).getGroupPermissions().toString();
		List<TypePermissionItem> perms = new ArrayList<>();
		for (Object[] bit : getBits(type)) {
			int index = (Integer) bit[1];
			perms.add(new TypePermissionItem().setType((PermType) bit[0]).setValue(bits.length() > index && bits.charAt(index) == '1').setEditable(editable));
		}
		TypePermissionResponse response = new TypePermissionResponse();
		response.setPerms(perms);
		if ((Boolean) type[2]) {
			List<RoleItem> roles = new ArrayList<>();
			int groupId = group.getId();
			DBUtils.select("SELECT id, name FROM role ORDER BY id", rs -> {
				while (rs.next()) {
					roles.add(new RoleItem().setId(rs.getInt("id")).setLabel(rs.getString("name")).setEditable(editable));
				}
				return null;
			});
			for (RoleItem role : roles) {
				role.setValue(DBUtils.select("SELECT ru.id FROM role_usergroup ru, role_usergroup_assignment rua WHERE ru.role_id = ? AND ru.usergroup_id = ? "
						+ "AND rua.role_usergroup_id = ru.id AND rua.obj_type = ? AND rua.obj_id = ?", st -> {
							st.setInt(1, role.getId());
							st.setInt(2, groupId);
							st.setInt(3, (Integer) type[1]);
							st.setInt(4, objId);
						}, rs -> rs.next()));
			}
			response.setRoles(roles);
		}
		response.setResponseInfo(ResponseInfo.ok("Loaded permissions"));
		return response;
	}

	/**
	 * Set permissions of the group on the type or object (and of the subgroups and the folders below, when requested)
	 * @param group group
	 * @param type type definition
	 * @param objId object id (null for the type)
	 * @param request request
	 * @return response
	 * @throws NodeException
	 */
	protected GenericResponse setPermissions(UserGroup group, Object[] type, Integer objId, TypePermissionRequest request) throws NodeException {
		checkInstance(type, objId);
		List<UserGroup> groups = new ArrayList<>();
		groups.add(group);
		if (request.isSubGroups()) {
			for (int i = 0; i < groups.size(); i++) {
				int motherId = groups.get(i).getId();
				groups.addAll(getTransaction().getObjects(UserGroup.class,
						DBUtils.select("SELECT id FROM usergroup WHERE mother = ?", st -> st.setInt(1, motherId), DBUtils.IDLIST)));
			}
		}
		for (UserGroup g : groups) {
			setBits(g, type, objId, request);
			if (request.isSubObjects() && objId != null) {
				// the folders below get the permissions, that folders have
				Folder folder = getTransaction().getObject(Folder.class, objId);
				List<Folder> folders = folder != null ? new ArrayList<>(folder.getChildFolders()) : new ArrayList<>();
				for (int i = 0; i < folders.size(); i++) {
					folders.addAll(folders.get(i).getChildFolders());
				}
				for (Folder sub : folders) {
					setBits(g, getType("folder"), sub.getId(), request);
				}
			}
		}
		getTransaction().refreshPermHandler();
		return new GenericResponse(null, ResponseInfo.ok("Permissions set"));
	}

	/**
	 * Set the permission bits of the request for the group
	 * @param group group
	 * @param type type definition
	 * @param objId object id (null for the type)
	 * @param request request
	 * @throws NodeException
	 */
	protected void setBits(UserGroup group, Object[] type, Integer objId, TypePermissionRequest request) throws NodeException {
		StringBuilder bits = new StringBuilder(
				getTransaction().getGroupPermHandler(group.getId()).getPermissions((Integer) type[1], objId, -1, -1).getGroupPermissions().toString());
		if (request.getPerms() != null) {
			for (TypePermissionItem item : request.getPerms()) {
				for (Object[] bit : getBits(type)) {
					if (bit[0] == item.getType()) {
						while (bits.length() <= (Integer) bit[1]) {
							bits.append('0');
						}
						bits.setCharAt((Integer) bit[1], item.isValue() ? '1' : '0');
					}
				}
			}
		}
		PermHandler.setPermissions((Integer) type[1], objId, Collections.singletonList(group), bits.toString());
		if (request.getRoles() != null && objId != null) {
			for (RoleItem role : request.getRoles()) {
				Integer roleUsergroupId = DBUtils.select("SELECT id FROM role_usergroup WHERE role_id = ? AND usergroup_id = ?", st -> {
					st.setInt(1, role.getId());
					st.setInt(2, group.getId());
				}, DBUtils.firstInt("id"));
				if (roleUsergroupId == null) {
					roleUsergroupId = DBUtils.executeInsert("INSERT INTO role_usergroup (role_id, usergroup_id) VALUES (?, ?)",
							new Object[] { role.getId(), group.getId() }).get(0);
				}
				DBUtils.executeUpdate("DELETE FROM role_usergroup_assignment WHERE role_usergroup_id = ? AND obj_type = ? AND obj_id = ?", roleUsergroupId,
						type[1], objId);
				if (role.isValue()) {
					DBUtils.executeUpdate("INSERT INTO role_usergroup_assignment (role_usergroup_id, obj_type, obj_id) VALUES (?, ?, ?)", roleUsergroupId,
							type[1], objId);
				}
			}
		}
	}

	/**
	 * Check that the group may be read (or changed) by the user: it must be one of the user's groups or below them (for changes below them),
	 * and the user needs the permissions to view the administration and the groups (and to edit the groups for changes)
	 * @param id group id
	 * @param write true for changes
	 * @return group
	 * @throws NodeException when the group does not exist or the permission is missing
	 */
	protected UserGroup authorize(String id, boolean write) throws NodeException {
		Transaction t = getTransaction();
		UserGroup group = t.getObject(UserGroup.class, com.elbedor.api.lib.etc.ObjectTransformer.getInteger(id, null));
		if (group == null) {
			throw new RestMappedException(I18NHelper.get("object.notfound", "Group", id));
		}
		PermHandler perms = t.getPermHandler();
		boolean permitted = perms.checkPermissionBit(TypePerms.admin.type(), null, 0) && perms.checkPermissionBit(4, null, 0) && (!write || perms.checkPermissionBit(4, null, 13));
		boolean sub = isSubgroup(group);
		if (!permitted || !(sub || (!write && isOwnGroup(group)))) {
			throw new InsufficientPrivilegesException(I18NHelper.get("group.nopermission", String.valueOf(group.getId())));
		}
		return group;
	}

	/**
	 * Check whether the user may change the permissions of the group
	 * @param group group
	 * @return true when editable
	 * @throws NodeException
	 */
	protected boolean isEditable(UserGroup group) throws NodeException {
		return isSubgroup(group) && getTransaction().getPermHandler().checkPermissionBit(4, null, 13);
	}

	/**
	 * Check whether the group is one of the user's groups
	 * @param group group
	 * @return true for an own group
	 * @throws NodeException
	 */
	protected boolean isOwnGroup(UserGroup group) throws NodeException {
		return getUserGroupIds().contains(group.getId());
	}

	/**
	 * Check whether the group is below one of the user's groups
	 * @param group group
	 * @return true for a subgroup
	 * @throws NodeException
	 */
	protected boolean isSubgroup(UserGroup group) throws NodeException {
		Set<Integer> own = getUserGroupIds();
		Set<Integer> seen = new HashSet<>();
		Integer mother = DBUtils.select("SELECT mother FROM usergroup WHERE id = ?", st -> st.setInt(1, group.getId()), DBUtils.firstInt("mother"));
		while (mother != null && mother != 0 && seen.add(mother)) {
			if (own.contains(mother)) {
				return true;
			}
			int current = mother;
			mother = DBUtils.select("SELECT mother FROM usergroup WHERE id = ?", st -> st.setInt(1, current), DBUtils.firstInt("mother"));
		}
		return false;
	}

	/**
	 * Get the ids of the user's groups
	 * @return group ids
	 * @throws NodeException
	 */
	protected Set<Integer> getUserGroupIds() throws NodeException {
		int userId = getTransaction().getUserId();
		return DBUtils.select("SELECT usergroup_id id FROM user_group WHERE user_id = ?", st -> st.setInt(1, userId), DBUtils.IDS);
	}

	/**
	 * Get the type definition
	 * @param name type name
	 * @return type definition
	 * @throws NodeException for unknown types
	 */
	protected static Object[] getType(String name) throws NodeException {
		for (Object[] type : TYPES) {
			if (type[0].equals(name)) {
				return type;
			}
		}
		throw new RestMappedException(I18NHelper.get("perm.type.unknown", name));
	}

	/**
	 * Check that permissions of the type are given per object exactly when the object id is given
	 * @param type type definition
	 * @param objId object id, may be null
	 * @throws NodeException when the type does not fit
	 */
	protected static void checkInstance(Object[] type, Integer objId) throws NodeException {
		String typeName = type[0] + " (" + type[1] + ")";
		if ((Boolean) type[2] && objId == null) {
			throw new RestMappedException(I18NHelper.get("perm.type.instanceonly", typeName));
		}
		if (!(Boolean) type[2] && objId != null) {
			throw new RestMappedException(I18NHelper.get("perm.type.typeonly", typeName));
		}
	}

	/**
	 * Get the permission bits of the type
	 * @param type type definition
	 * @return permission types with bits
	 */
	protected static List<Object[]> getBits(Object[] type) {
		List<Object[]> bits = new ArrayList<>();
		if ((Boolean) type[2]) {
			for (Object[] bit : FOLDER_BITS) {
				if (bit[0] == PermType.updateconstructs && !"node".equals(type[0])
						|| bit[0] == PermType.channelsync && !NodeConfigRuntimeConfiguration.isFeature(Feature.CHANNELSYNC)) {
					continue;
				}
				bits.add(bit);
			}
		} else {
			bits.add(new Object[] { PermType.read, 0 });
			bits.add(new Object[] { PermType.setperm, 1 });
			if ("inbox".equals(type[0])) {
				bits.add(new Object[] { PermType.instantmessages, 2 });
			}
		}
		return bits;
	}

	/**
	 * Get the list entry of the type
	 * @param name type name
	 * @param editable true when editable
	 * @return list entry
	 * @throws NodeException
	 */
	protected static TypePermissions typePermissions(String name, boolean editable) throws NodeException {
		Object[] type = getType(name);
		return new TypePermissions().setType(name).setLabel(I18NHelper.get("perm.type." + name)).setEditable(editable)
				.setChildren(!((String) type[3]).isEmpty() || "content".equals(name));
	}

	/**
	 * Get the subfolders of the folder, as visible in the node (for root folders of channels also the subfolders of the masters' root folders)
	 * @param folder folder
	 * @param node node
	 * @return subfolders
	 * @throws NodeException
	 */
	protected List<Folder> getSubfolders(Folder folder, Node node) throws NodeException {
		Set<Integer> motherIds = new HashSet<>(folder.getChannelSet().values());
		if (node != null && node.getFolder() != null && node.getFolder().equals(folder)) {
			for (Node master : node.getMasterNodes()) {
				motherIds.add(master.getFolder().getId());
			}
		}
		List<Folder> children = new ArrayList<>();
		for (Integer motherId : motherIds) {
			children.addAll(getTransaction().getObjects(Folder.class,
					DBUtils.select("SELECT id FROM folder WHERE mother = ? ORDER BY id", st -> st.setInt(1, motherId), DBUtils.IDLIST)));
		}
		List<Folder> visible = inChannel(children, node != null && node.isChannel() ? node.getId() : null);
		visible.sort(Comparator.comparing(Folder::getName, String.CASE_INSENSITIVE_ORDER));
		return visible;
	}
}
