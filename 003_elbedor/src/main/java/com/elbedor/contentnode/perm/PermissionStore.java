package com.elbedor.contentnode.perm;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.rest.model.perm.PermType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Store of the permission bits of the groups (table perm) and of the roles (table roleperm), held
 * in memory. The "Local" methods change only the store of this member (the cluster support sends
 * them to the other members).
 */
public class PermissionStore {

	/**
	 * The instance
	 */
	private static volatile PermissionStore instance;

	/**
	 * Permission bits by group id and "type.id"
	 */
	private Map<Integer, Map<String, String>> groupPerms = new ConcurrentHashMap<>();

	/**
	 * Permission bits by role id and "type.languageid"
	 */
	private Map<Integer, Map<String, String>> rolePerms = new ConcurrentHashMap<>();

	/**
	 * Initialize the store (loading all permissions), if not done or when forced
	 * @param force true to load the permissions again
	 * @throws NodeException
	 */
	public static synchronized void initialize(boolean force) throws NodeException {
		if (instance == null || force) {
			PermissionStore store = new PermissionStore();
			for (Integer groupId : DBUtils.select("SELECT DISTINCT usergroup_id id FROM perm", DBUtils.IDS)) {
				store.refreshGroupLocal(groupId);
			}
			for (Integer roleId : DBUtils.select("SELECT DISTINCT role_id id FROM roleperm", DBUtils.IDS)) {
				store.refreshRoleLocal(roleId);
			}
			instance = store;
		}
	}

	/**
	 * Get the instance (initialized on first use)
	 * @return instance
	 * @throws NodeException
	 */
	public static PermissionStore getInstance() throws NodeException {
		if (instance == null) {
			initialize(false);
		}
		return instance;
	}

	/**
	 * Get the permission bits of the group on the object
	 * @param groupId group id
	 * @param objectType object type
	 * @param objectId object id
	 * @return bits or null
	 */
	public String getGroupPerm(int groupId, int objectType, int objectId) {
		Map<String, String> perms = groupPerms.get(groupId);
		return perms != null ? perms.get(objectType + "." + objectId) : null;
	}

	/**
	 * Get the permission bits of the role for the object type and language
	 * @param roleId role id
	 * @param objectType object type
	 * @param languageId language id (0 for all)
	 * @return bits or null
	 */
	public String getRolePerm(int roleId, int objectType, int languageId) {
		Map<String, String> perms = rolePerms.get(roleId);
		return perms != null ? perms.get(objectType + "." + languageId) : null;
	}

	/**
	 * Get the groups, that have the permission on the object: by their own permission bits on the object,
	 * or by a role assigned to them on the object (for objects of the check type in the language)
	 * @param objectType object type
	 * @param objectId object id
	 * @param permType permission
	 * @param checkType type of the contained objects for role permissions (-1 for none)
	 * @param languageId language of the contained objects for role permissions (-1 for none)
	 * @return group ids
	 * @throws NodeException
	 */
	public Set<Integer> getGroupsWithPerm(int objectType, Integer objectId, PermType permType, Integer checkType, int languageId) throws NodeException {
		Set<Integer> groups = new TreeSet<>();
		String key = objectType + "." + (objectId != null ? objectId : PermHandler.TYPE_ID);

		for (Map.Entry<Integer, Map<String, String>> entry : groupPerms.entrySet()) {
			String bits = entry.getValue().get(key);

			if (bits != null && bits.length() > permType.getBit() && bits.charAt(permType.getBit()) == '1') {
				groups.add(entry.getKey());
			}
		}
		if (checkType != null && checkType >= 0 && objectId != null) {
			List<Object[]> assignments = DBUtils.select("SELECT ru.role_id, ru.usergroup_id FROM role_usergroup ru JOIN role_usergroup_assignment rua ON rua.role_usergroup_id = ru.id"
					+ " WHERE rua.obj_type = ? AND rua.obj_id = ?", st -> {
						st.setInt(1, objectType);
						st.setInt(2, objectId);
					}, rs -> {
						List<Object[]> rows = new ArrayList<>();
						while (rs.next()) {
							rows.add(new Object[] { rs.getInt("role_id"), rs.getInt("usergroup_id") });
						}
						return rows;
					});

			for (Object[] assignment : assignments) {
				for (int language : languageId > 0 ? new int[] { 0, languageId } : new int[] { 0 }) {
					String bits = getRolePerm((Integer) assignment[0], checkType, language);

					if (bits != null && bits.length() > permType.getBit() && bits.charAt(permType.getBit()) == '1') {
						groups.add((Integer) assignment[1]);
					}
				}
			}
		}
		return groups;
	}

	/**
	 * Load the permissions of the group again
	 * @param groupId group id
	 * @throws NodeException
	 */
	public void refreshGroupLocal(int groupId) throws NodeException {
		groupPerms.put(groupId, DBUtils.select("SELECT o_type, o_id, perm FROM perm WHERE usergroup_id = ?", st -> st.setInt(1, groupId), rs -> {
			Map<String, String> perms = new ConcurrentHashMap<>();
			while (rs.next()) {
				perms.put(rs.getInt("o_type") + "." + rs.getInt("o_id"), rs.getString("perm"));
			}
			return perms;
		}));
	}

	/**
	 * Load the permissions of the role again
	 * @param roleId role id
	 * @throws NodeException
	 */
	public void refreshRoleLocal(int roleId) throws NodeException {
		rolePerms.put(roleId, DBUtils.select("SELECT o_type, contentgroup_id, perm FROM roleperm WHERE role_id = ?", st -> st.setInt(1, roleId), rs -> {
			Map<String, String> perms = new HashMap<>();
			while (rs.next()) {
				perms.put(rs.getInt("o_type") + "." + rs.getInt("contentgroup_id"), rs.getString("perm"));
			}
			return perms;
		}));
	}

	/**
	 * Load the permissions of all groups on the object again
	 * @param objectType object type
	 * @param objectId object id
	 * @throws NodeException
	 */
	public void refreshObjectLocal(int objectType, int objectId) throws NodeException {
		Map<Integer, String> perms = DBUtils.select("SELECT usergroup_id, perm FROM perm WHERE o_type = ? AND o_id = ?", st -> {
			st.setInt(1, objectType);
			st.setInt(2, objectId);
		}, rs -> {
			Map<Integer, String> result = new HashMap<>();
			while (rs.next()) {
				result.put(rs.getInt("usergroup_id"), rs.getString("perm"));
			}
			return result;
		});
		for (Map.Entry<Integer, String> entry : perms.entrySet()) {
			groupPerms.computeIfAbsent(entry.getKey(), id -> new ConcurrentHashMap<>()).put(objectType + "." + objectId, entry.getValue());
		}
		for (Map.Entry<Integer, Map<String, String>> entry : groupPerms.entrySet()) {
			if (!perms.containsKey(entry.getKey())) {
				entry.getValue().remove(objectType + "." + objectId);
			}
		}
	}

	/**
	 * Remove the permissions of the group
	 * @param groupId group id
	 */
	public void removeGroupLocal(int groupId) {
		groupPerms.remove(groupId);
	}

	/**
	 * Remove the permissions of the role
	 * @param roleId role id
	 */
	public void removeRoleLocal(int roleId) {
		rolePerms.remove(roleId);
	}

	/**
	 * Remove the permissions of all groups on the object
	 * @param objectType object type
	 * @param objectId object id
	 */
	public void removeObjectLocal(int objectType, int objectId) {
		for (Map<String, String> perms : groupPerms.values()) {
			perms.remove(objectType + "." + objectId);
		}
	}
}
