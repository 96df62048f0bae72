package com.elbedor.contentnode.perm;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.UserGroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Permissions of a user (or of a group). Object permissions are strings of '0' and '1' per
 * object (table perm, per group); the permissions of several groups add up. Role permissions
 * apply to objects of a type (and optionally a language) in the folders a role is assigned to.
 */
public class PermHandler {

	/**
	 * Object permission bits by "type.id"
	 */
	private Map<String, StringBuilder> perms = new HashMap<String, StringBuilder>();

	/**
	 * Role permissions: folder id, object type, language id (0 for all) and the bits
	 */
	private List<Object[]> rolePerms = new ArrayList<Object[]>();

	/**
	 * Object permission bits of the groups, whose membership is restricted to nodes (table user_group_node): by "type.id", the node ids and the bits
	 */
	private Map<String, List<Object[]>> nodePerms = new HashMap<String, List<Object[]>>();

	/**
	 * Node ids by id of the groups, whose membership is restricted to nodes
	 */
	private Map<Integer, Set<Integer>> restrictions = new HashMap<Integer, Set<Integer>>();

	/**
	 * Load the permissions of all groups of the user
	 * @param conn connection to the node database
	 * @param userId user id
	 * @throws SQLException
	 */
	public void initForUser(Connection conn, int userId) throws SQLException {
		restrictions.clear();
		try (PreparedStatement st = conn.prepareStatement("SELECT usergroup_id, node_id FROM user_group_node WHERE user_id = ?")) {
			st.setInt(1, userId);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					restrictions.computeIfAbsent(rs.getInt("usergroup_id"), k -> new HashSet<Integer>()).add(rs.getInt("node_id"));
				}
			}
		}
		load(conn, "IN (SELECT usergroup_id FROM user_group WHERE user_id = ?)", userId);
	}

	/**
	 * Load the permissions of the group
	 * @param conn connection to the node database
	 * @param groupId group id
	 * @throws SQLException
	 */
	public void initForGroup(Connection conn, int groupId) throws SQLException {
		restrictions.clear();
		load(conn, "= ?", groupId);
	}

	/**
	 * Load the permissions of the groups selected by the condition
	 * @param conn connection
	 * @param groupCondition condition on the group id, with one parameter
	 * @param param parameter
	 * @throws SQLException
	 */
	private void load(Connection conn, String groupCondition, int param) throws SQLException {
		perms.clear();
		rolePerms.clear();
		nodePerms.clear();
		try (PreparedStatement st = conn.prepareStatement("SELECT usergroup_id, o_type, o_id, perm FROM perm WHERE usergroup_id " + groupCondition)) {
			st.setInt(1, param);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					if (restrictions.containsKey(rs.getInt("usergroup_id"))) {
						nodePerms.computeIfAbsent(rs.getInt("o_type") + "." + rs.getInt("o_id"), k -> new ArrayList<Object[]>())
								.add(new Object[] { restrictions.get(rs.getInt("usergroup_id")), rs.getString("perm") });
						continue;
					}
					StringBuilder bits = perms.computeIfAbsent(rs.getInt("o_type") + "." + rs.getInt("o_id"), k -> new StringBuilder());
					String groupBits = rs.getString("perm");

					for (int i = 0; i < groupBits.length(); i++) {
						if (bits.length() <= i) {
							bits.append('0');
						}
						if (groupBits.charAt(i) == '1') {
							bits.setCharAt(i, '1');
						}
					}
				}
			}
		}
		try (PreparedStatement st = conn.prepareStatement("SELECT rua.obj_id, roleperm.o_type, roleperm.contentgroup_id, roleperm.perm FROM roleperm"
				+ " JOIN role_usergroup ru ON ru.role_id = roleperm.role_id JOIN role_usergroup_assignment rua ON rua.role_usergroup_id = ru.id"
				+ " WHERE rua.obj_type = 10002 AND ru.usergroup_id " + groupCondition)) {
			st.setInt(1, param);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					rolePerms.add(new Object[] { rs.getInt("obj_id"), rs.getInt("o_type"), rs.getInt("contentgroup_id"), rs.getString("perm") });
				}
			}
		}
	}

	/**
	 * Check a permission bit on an object
	 * @param objType object type
	 * @param objId object id
	 * @param bit bit number
	 * @return true if granted
	 */
	public boolean checkPermissionBit(Integer objType, Object objId, int bit) {
		return checkPermissionBit(objType, objId, bit, null);
	}

	/**
	 * Check a permission bit on an object in a node: the bits of groups, whose membership is restricted to nodes,
	 * count only in these nodes (or, when the node is not given, in any node)
	 * @param objType object type
	 * @param objId object id
	 * @param bit bit number
	 * @param nodeId id of the node, the object is seen in (null if not known)
	 * @return true if granted
	 */
	public boolean checkPermissionBit(Integer objType, Object objId, int bit, Integer nodeId) {
		String key = objType + "." + (objId == null ? TYPE_ID : objId);
		StringBuilder bits = perms.get(key);

		if (bits != null && bits.length() > bit && bits.charAt(bit) == '1') {
			return true;
		}
		for (Object[] nodePerm : nodePerms.getOrDefault(key, new ArrayList<Object[]>())) {
			String groupBits = (String) nodePerm[1];

			if ((nodeId == null || ((Set<?>) nodePerm[0]).contains(nodeId)) && groupBits.length() > bit && groupBits.charAt(bit) == '1') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check a role permission bit for objects of a type and language in a folder
	 * @param folderId folder id
	 * @param objType object type
	 * @param languageId language id, may be null
	 * @param bit bit number
	 * @return true if granted by a role
	 */
	public boolean checkRolePermission(Integer folderId, Integer objType, Integer languageId, int bit) {
		for (Object[] rolePerm : rolePerms) {
			String bits = (String) rolePerm[3];
			int roleLanguage = (Integer) rolePerm[2];

			if (rolePerm[0].equals(folderId) && rolePerm[1].equals(objType) && (roleLanguage == 0 || Integer.valueOf(roleLanguage).equals(languageId))
					&& bits.length() > bit && bits.charAt(bit) == '1') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check whether the user may create objects of the class in the folder (the edit bit of the folder, or of a role on it)
	 * @param folder folder (null for objects outside folders: the edit bit on the object type)
	 * @param clazz class of the objects
	 * @param language language of the objects, may be null
	 * @return true if granted
	 * @throws NodeException
	 */
	public boolean canCreate(Folder folder, Class<? extends NodeObject> clazz, ContentLanguage language) throws NodeException {
		int bit = ObjectPermission.edit.getPageBit();

		if (folder == null) {
			return checkPermissionBit(TransactionManager.getCurrentTransaction().getTType(clazz), null, bit);
		}
		return checkPermissionBit(Folder.TYPE_FOLDER, folder.getId(), bit)
				|| checkRolePermission(folder.getId(), TransactionManager.getCurrentTransaction().getTType(clazz), language != null ? language.getId() : null, bit);
	}

	/**
	 * Check whether the user may edit the object
	 * @param object object
	 * @return true if granted
	 * @throws NodeException
	 */
	public boolean canEdit(NodeObject object) throws NodeException {
		return checkObject(object, ObjectPermission.edit);
	}

	/**
	 * Check whether the user may delete the object
	 * @param object object
	 * @return true if granted
	 * @throws NodeException
	 */
	public boolean canDelete(NodeObject object) throws NodeException {
		return checkObject(object, ObjectPermission.delete);
	}

	/**
	 * Check a permission on the object: for objects in folders (and folders) the bit on the folder,
	 * for other objects the bit on the object type
	 * @param object object
	 * @param permission permission
	 * @return true if granted
	 * @throws NodeException
	 */
	private boolean checkObject(NodeObject object, ObjectPermission permission) throws NodeException {
		Folder folder = object instanceof Folder ? (Folder) object
				: object instanceof Page ? ((Page) object).getFolder() : object instanceof File ? ((File) object).getFolder() : null;
		int ttype = TransactionManager.getCurrentTransaction().getTType(object.getClass());

		if (folder == null) {
			return checkPermissionBit(ttype, null, permission.getPageBit());
		}
		Integer language = object instanceof Page ? ((Page) object).getLanguageId() : null;

		return checkPermissionBit(Folder.TYPE_FOLDER, folder.getId(), permission.getPageBit()) || checkRolePermission(folder.getId(), ttype, language, permission.getPageBit());
	}

	/**
	 * Permissions on objects in folders, with the folder's permission bit for pages
	 */
	/**
	 * Permission string without any permission
	 */
	public final static String EMPTY_PERM = "00000000000000000000000000000000";

	/**
	 * Object id, under which the permissions on a type itself are stored (table perm)
	 */
	public final static int TYPE_ID = 1;

	/**
	 * Get the permissions of the group(s) on the object, that the handler was initialized for
	 * @param objType type of the object
	 * @param objId id of the object (null for the type itself)
	 * @param checkType type of a contained object for role permissions (-1 for none)
	 * @param checkLanguageId language of a contained object for role permissions (-1 for none)
	 * @return permissions
	 */
	public PermissionPair getPermissions(int objType, Integer objId, int checkType, int checkLanguageId) {
		StringBuilder bits = perms.get(objType + "." + (objId == null ? TYPE_ID : objId));
		Permission rolePermission = new Permission(EMPTY_PERM);

		if (checkType >= 0) {
			for (Object[] rolePerm : rolePerms) {
				int roleLanguage = (Integer) rolePerm[2];

				if (rolePerm[0].equals(objId) && rolePerm[1].equals(checkType) && (roleLanguage == 0 || roleLanguage == checkLanguageId)) {
					rolePermission.mergeBits((String) rolePerm[3]);
				}
			}
		}
		return new PermissionPair(new Permission(bits != null ? bits.toString() : EMPTY_PERM), rolePermission);
	}

	/**
	 * Set the permissions of the groups on the type
	 * @param objType type
	 * @param groups groups
	 * @param perm permission string
	 * @throws NodeException
	 */
	public static void setPermissions(int objType, List<UserGroup> groups, String perm) throws NodeException {
		setPermissions(objType, null, groups, perm);
	}

	/**
	 * Set the permissions of the groups on the object (replacing the permissions they had)
	 * @param objType type of the object
	 * @param objId id of the object (null for the type itself)
	 * @param groups groups
	 * @param perm permission string
	 * @throws NodeException
	 */
	public static void setPermissions(int objType, Integer objId, List<UserGroup> groups, String perm) throws NodeException {
		for (UserGroup group : groups) {
			DBUtils.executeUpdate("REPLACE INTO perm (usergroup_id, o_type, o_id, perm) VALUES (?, ?, ?, ?)", group.getId(), objType, objId == null ? TYPE_ID : objId, perm);
			PermissionStore.getInstance().refreshGroupLocal(group.getId());
		}
		TransactionManager.getCurrentTransaction().refreshPermHandler();
	}

	/**
	 * Permission bits (a string of 0 and 1, a character per bit)
	 */
	public static class Permission {

		/**
		 * Bits
		 */
		private final StringBuilder bits;

		/**
		 * Create the permission from a permission string
		 * @param perm permission string
		 */
		public Permission(String perm) {
			bits = new StringBuilder(perm != null ? perm : EMPTY_PERM);
			while (bits.length() < EMPTY_PERM.length()) {
				bits.append('0');
			}
		}

		/**
		 * Create the permission with the given bits set
		 * @param setBits positions of the set bits
		 */
		public Permission(int... setBits) {
			this(EMPTY_PERM);
			for (int bit : setBits) {
				while (bits.length() <= bit) {
					bits.append('0');
				}
				bits.setCharAt(bit, '1');
			}
		}

		/**
		 * Set the bits, that are set in the permission string
		 * @param perm permission string
		 */
		public void mergeBits(String perm) {
			for (int i = 0; i < perm.length(); i++) {
				if (perm.charAt(i) == '1') {
					while (bits.length() <= i) {
						bits.append('0');
					}
					bits.setCharAt(i, '1');
				}
			}
		}

		/**
		 * Check whether the bit is set
		 * @param bit position
		 * @return true if set
		 */
		public boolean checkPermissionBit(int bit) {
			return bits.length() > bit && bits.charAt(bit) == '1';
		}

		@Override
		public String toString() {
			return bits.toString();
		}
	}

	public enum ObjectPermission {
		view(11), edit(13), delete(14), publish(19);

		/**
		 * Permission bit on the folder for pages
		 */
		private final int pageBit;

		/**
		 * Create an instance
		 * @param pageBit permission bit on the folder for pages
		 */
		ObjectPermission(int pageBit) {
			this.pageBit = pageBit;
		}

		/**
		 * Get the permission bit on the folder for pages
		 * @return bit
		 */
		public int getPageBit() {
			return pageBit;
		}
	}
}
