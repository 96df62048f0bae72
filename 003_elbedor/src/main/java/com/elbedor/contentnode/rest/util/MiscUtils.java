package com.elbedor.contentnode.rest.util;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.exception.FeatureRequiredException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.request.SetPermsRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.parameter.PermsParameterBean;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers of the REST resources
 */
public final class MiscUtils {

	/**
	 * Get the response for an unexpected server error
	 * @return response
	 */
	public static GenericResponse serverError() {
		return new GenericResponse(new Message(Message.Type.CRITICAL, I18NHelper.get("rest.general.error")),
				new ResponseInfo(ResponseCode.FAILURE, "Internal server error"));
	}

	/**
	 * Require the feature to be activated
	 * @param feature feature
	 * @throws NodeException when the feature is not activated
	 */
	public static void require(Feature feature) throws NodeException {
		if (!NodeConfigRuntimeConfiguration.isFeature(feature)) {
			throw new FeatureRequiredException(I18NHelper.get("feature.required", feature.toString()));
		}
	}

	/**
	 * Require the feature to be activated, and for per node features also activated for the node (table node_feature)
	 * @param feature feature
	 * @param node node
	 * @throws NodeException when the feature is not activated
	 */
	public static void require(Feature feature, Node node) throws NodeException {
		require(feature);
		if (feature.isPerNode() && node != null && !isFeature(feature, node.getId())) {
			throw new FeatureRequiredException(I18NHelper.get("feature.required.node", feature.toString(), String.valueOf(node.getId())));
		}
	}

	/**
	 * Check whether the per node feature is activated for the node
	 * @param feature feature
	 * @param nodeId node id
	 * @return true when activated
	 * @throws NodeException
	 */
	public static boolean isFeature(Feature feature, Integer nodeId) throws NodeException {
		return DBUtils.select("SELECT node_id FROM node_feature WHERE node_id = ? AND feature = ?", st -> {
			st.setInt(1, nodeId);
			st.setString(2, feature.toString());
		}, rs -> rs.next());
	}

	/**
	 * Load the object with the id, which the user may view
	 * @param clazz class
	 * @param id id
	 * @return object
	 * @throws NodeException when the object does not exist (404) or may not be viewed (403)
	 */
	public static <T extends NodeObject> T load(Class<T> clazz, String id) throws NodeException {
		return load(clazz, id, ObjectPermission.view);
	}

	/**
	 * Load the object with the id, checking the permission
	 * @param clazz class
	 * @param id id
	 * @param perm required permission
	 * @return object
	 * @throws NodeException when the object does not exist (404) or the permission is missing (403)
	 */
	public static <T extends NodeObject> T load(Class<T> clazz, String id, ObjectPermission perm) throws NodeException {
		Integer objectId = ObjectTransformer.getInteger(id, null);
		T object = objectId != null ? TransactionManager.getCurrentTransaction().getObject(clazz, objectId) : null;
		if (object == null) {
			throw new EntityNotFoundException(I18NHelper.get("object.notfound", clazz.getSimpleName(), String.valueOf(id)));
		}
		if (!PermissionFilter.check(object, perm)) {
			throw new InsufficientPrivilegesException(I18NHelper.get("object.nopermission", clazz.getSimpleName(), String.valueOf(id)));
		}
		return object;
	}

	/**
	 * Get the function that gives the permissions of the user on objects, when they are requested
	 * @param perms permission parameter
	 * @param permissions permissions to give
	 * @return function or null when the permissions are not requested
	 */
	public static ListBuilder.PermFunction permFunction(PermsParameterBean perms, ObjectPermission... permissions) {
		if (perms == null || !perms.privileges) {
			return null;
		}
		return object -> {
			Map<String, Boolean> result = new LinkedHashMap<>();
			for (ObjectPermission perm : permissions) {
				result.put(perm.name(), PermissionFilter.check(object, perm));
			}
			return result;
		};
	}

	/**
	 * Characters of random names
	 */
	private final static String RANDOM_NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Random generator of random names
	 */
	private final static SecureRandom RANDOM = new SecureRandom();

	/**
	 * Get a random name (lower case letters and digits, starting with a letter)
	 * @param length length of the name
	 * @return random name
	 */
	public static String getRandomNameOfLength(int length) {
		StringBuilder name = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			name.append(RANDOM_NAME_CHARS.charAt(RANDOM.nextInt(i == 0 ? 26 : RANDOM_NAME_CHARS.length())));
		}
		return name.toString();
	}

	/**
	 * Set the permissions of the group of the request on the type or instance: the permission pattern of the request is
	 * applied to the current permissions of the group (see {@link PermPattern}), on folders the roles of the request are
	 * assigned. With subGroups the child groups get the same change, with subObjects the subfolders.
	 * @param type type
	 * @param objId id of the instance (null or 0 for the type itself)
	 * @param request request
	 * @throws NodeException
	 */
	public static void doSetPermissions(TypePerms type, Integer objId, SetPermsRequest request) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		UserGroup group = t.getObject(UserGroup.class, request.getGroupId());
		if (group == null) {
			throw new EntityNotFoundException(I18NHelper.get("object.notfound", "Group", Integer.toString(request.getGroupId())));
		}
		List<UserGroup> groups = new ArrayList<>();
		collectGroups(group, request.isSubGroups(), groups);

		List<Integer> objIds = new ArrayList<>();
		objIds.add(objId == null ? PermHandler.TYPE_ID : objId);
		if (request.isSubObjects() && type == TypePerms.folder && objId != null) {
			collectSubfolderIds(t.getObject(Folder.class, objId), objIds);
		}

		for (UserGroup g : groups) {
			for (Integer id : objIds) {
				if (request.getPerm() != null) {
					String current = DBUtils.select("SELECT perm FROM perm WHERE usergroup_id = ? AND o_type = ? AND o_id = ?", st -> {
						st.setInt(1, g.getId());
						st.setInt(2, type.type());
						st.setInt(3, id);
					}, rs -> rs.next() ? rs.getString("perm") : PermHandler.EMPTY_PERM);
					PermHandler.setPermissions(type.type(), id, Collections.singletonList(g), PermPattern.apply(current, request.getPerm()));
				}
				if (request.getRoleIds() != null && type == TypePerms.folder) {
					setRoles(g, id, request.getRoleIds());
				}
			}
		}
	}

	/**
	 * Set the permissions of the groups on the folder (replacing their permissions) and assign the roles to them there
	 * @param folder folder
	 * @param groups groups
	 * @param perm permission string
	 * @param roleIds ids of the roles assigned to the groups on the folder (null to leave the roles unchanged)
	 * @param permHandler permission handler of the acting user (kept for the callers; the changes are written as given)
	 * @param subfolders true to set the same permissions and roles on all subfolders
	 * @throws NodeException
	 */
	public static void setPermissions(Folder folder, List<UserGroup> groups, String perm, Set<Integer> roleIds, PermHandler permHandler,
			boolean subfolders) throws NodeException {
		List<Integer> folderIds = new ArrayList<>();
		folderIds.add(folder.getId());
		if (subfolders) {
			collectSubfolderIds(folder, folderIds);
		}
		for (Integer folderId : folderIds) {
			PermHandler.setPermissions(Folder.TYPE_FOLDER, folderId, groups, perm);
			if (roleIds != null) {
				for (UserGroup group : groups) {
					setRoles(group, folderId, roleIds);
				}
			}
		}
	}

	/**
	 * Add the group and (if requested) all its descendants to the list
	 * @param group group
	 * @param descendants true for the descendants
	 * @param groups list of groups
	 * @throws NodeException
	 */
	private static void collectGroups(UserGroup group, boolean descendants, List<UserGroup> groups) throws NodeException {
		groups.add(group);
		if (descendants) {
			for (UserGroup child : group.getChildGroups()) {
				collectGroups(child, true, groups);
			}
		}
	}

	/**
	 * Add the ids of all subfolders of the folder (recursively) to the list
	 * @param folder folder, may be null
	 * @param ids list of ids
	 * @throws NodeException
	 */
	private static void collectSubfolderIds(Folder folder, List<Integer> ids) throws NodeException {
		if (folder == null) {
			return;
		}
		for (Folder child : folder.getChildFolders()) {
			ids.add(child.getId());
			collectSubfolderIds(child, ids);
		}
	}

	/**
	 * Assign exactly the given roles to the group on the folder
	 * @param group group
	 * @param folderId folder id
	 * @param roleIds role ids
	 * @throws NodeException
	 */
	private static void setRoles(UserGroup group, int folderId, Set<Integer> roleIds) throws NodeException {
		DBUtils.executeUpdate("DELETE rua FROM role_usergroup_assignment rua JOIN role_usergroup ru ON ru.id = rua.role_usergroup_id"
				+ " WHERE ru.usergroup_id = ? AND rua.obj_type = ? AND rua.obj_id = ?", group.getId(), Folder.TYPE_FOLDER, folderId);
		for (Integer roleId : roleIds) {
			Integer roleUserGroupId = DBUtils.select("SELECT id FROM role_usergroup WHERE role_id = ? AND usergroup_id = ?", st -> {
				st.setInt(1, roleId);
				st.setInt(2, group.getId());
			}, DBUtils.firstInt("id"));
			if (roleUserGroupId == null || roleUserGroupId == 0) {
				roleUserGroupId = DBUtils.executeInsert("INSERT INTO role_usergroup (role_id, usergroup_id) VALUES (?, ?)",
						new Object[] { roleId, group.getId() }).get(0);
			}
			DBUtils.executeUpdate("INSERT INTO role_usergroup_assignment (role_usergroup_id, obj_type, obj_id) VALUES (?, ?, ?)", roleUserGroupId,
					Folder.TYPE_FOLDER, folderId);
		}
		TransactionManager.getCurrentTransaction().refreshPermHandler();
	}
}
