/*
 * Mirrors database users and usergroups into the datasource, including group parents and group
 * memberships, and deletes datasource objects whose ids no longer appear in the database. The
 * constructor reads the systemuser, usergroup and user_group tables. It also maps each usergroupid
 * and userid already in the datasource to its contentid. startSync stores every group and records
 * its contentid in groupMap, then links child groups to their parents, then stores users with the
 * contentids of their groups, so groups must be handled before users. Objects are built with
 * create, passing the known contentid, and are never queried.
 */
package com.elbedor.contentnode.replicatenodedb;

import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.content.ElbedorContentFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Replicates users & usergroups into ELBEDOR package
 */
public class UserReplicator extends AbstractReplicator implements Replicator {

	/**
	 * Appended to the login before hashing, so the stored pwd depends on both values.
	 */
	private String PWD_SECRET_PHRASE = "PWD_SECRET_PHRASE_PLACEHOLDER"; 
	
	private ResultSet rsUser;
	private ResultSet rsUserGroup;
	/**
	 * Maps each database user id to a Vector of usergroup ids, built from user_group.
	 */
	private Map mapUserInGroup;
	/**
	 * Maps each database usergroup id to its contentid in the datasource. updateGroups adds the
	 * groups it stores, and setParentIds and updateUsers read from it.
	 */
	private Map<String, String> groupMap;
	/**
	 * Maps each database user id to the contentid of a user that was in the datasource at
	 * construction.
	 */
	private Map<String, String> userMap;

	public UserReplicator(WriteableDatasource ds, Connection conn, boolean decode) throws Exception {
		super(ds, conn, decode);
		init();
	}

	// read the content.node tables and the objects currently in the datasource
	private void init() throws Exception {

		rsUser = readCNUser();
		rsUserGroup = readSingle("SELECT * from usergroup");
		mapUserInGroup = readCNUserInGroups();
		groupMap = getCurrentDSGroups();
		userMap = getCurrentDSUsers();

		// A null means one of the database reads failed.
		if (rsUser == null || rsUserGroup == null || mapUserInGroup == null) {
			throw new Exception("Error reading CN Database....empty tables found!");
		}
	}

	// start the synchronisation
	public void startSync() throws Exception {
		startClock();
		updateGroups();
		setParentIds();
		updateUsers();
		stopClock();
	}

	/**
	 * Method to actually copy the groups from the content.node db to the
	 * dynamics database
	 * 
	 * @throws Exception
	 */
	private void updateGroups() throws Exception {
		// set of groups that are in the content.node db
		Map<String, Changeable> groupsInCN = new HashMap<String, Changeable>();

		while (rsUserGroup.next()) {
			String groupId = getCNStringValue(rsUserGroup, "id");
			Changeable group = getGroupByCNId(groupId, groupMap);

			group.setProperty("name", getCNStringValue(rsUserGroup, "name"));
			group.setProperty("description", getCNStringValue(rsUserGroup, "description"));
			
			// store the group as sync
			groupsInCN.put(groupId, group);
			// Checked before store, so it shows whether the group had a non-temporary contentid
			// beforehand.
			boolean newGroup = ElbedorContentFactory.isTemporary((String) group.get("contentid"));

			ds.store(Collections.singleton(group));
			// update the group map, if new groups have been inserted
			groupMap.put(groupId, (String) group.get("contentid"));

			if (logger.isDebugEnabled()) {
				if (newGroup) {
					logger.debug("Inserted new Group " + group.getProperty("name") + " (userid: " + groupId + ", contentid: " + group.get("contentid") + ")");
				} else {
					logger.debug("Updated existing Group " + group.getProperty("name") + " (userid: " + groupId + ", contentid: " + group.get("contentid") + ")");
				}
			}
		}
		// remove all the groups that are no longer in the content.node and that existed before
		for (String usergroupId : groupMap.keySet()) {
			if (!groupsInCN.containsKey(usergroupId)) {
				ds.delete(Collections.singleton(getGroupByCNId(usergroupId, groupMap)));
			}
		}
	}

	// update the table of Dynamics users with changes from content.node
	private void updateUsers() throws Exception {
		// set of users that are in the content.node db
		Map<String, Changeable> usersInCN = new HashMap<String, Changeable>();

		while (rsUser.next()) {
			String userId = getCNStringValue(rsUser, "id");
			Changeable user = getUserByCNId(userId, userMap);

			// get values from content.node db
			user.setProperty("name", getCNStringValue(rsUser, "lastname") + " " + getCNStringValue(rsUser, "firstname"));
			user.setProperty("login", getCNStringValue(rsUser, "login"));
			user.setProperty("email", getCNStringValue(rsUser, "email"));
			// pwd is the MD5 digest of the login followed by PWD_SECRET_PHRASE, encoded by
			// createMD5Pwd.
			user.setProperty("pwd", createMD5Pwd(getCNStringValue(rsUser, "login") + PWD_SECRET_PHRASE));
			user.setProperty("active", getCNStringValue(rsUser, "active"));

			// store the "active" user
			usersInCN.put(userId, user);

			// set user groups
			Collection groupIds = null;

			// A user with no user_group rows gets an empty groups collection.
			if (mapUserInGroup.containsKey(userId)) {
				groupIds = (Collection) mapUserInGroup.get(userId);
			}  else {
				groupIds = Collections.EMPTY_LIST;
			}
			Collection groups = new Vector(groupIds.size());
			Iterator iterator = groupIds.iterator();

			while (iterator.hasNext()) {
				String groupId = (String) iterator.next();

				// Converts each usergroup id to its contentid through groupMap; an id with no
				// entry adds null.
				groups.add(groupMap.get(groupId));
			}
			user.setProperty("groups", groups);
			
			// Taken before store, as for groups, so the log can tell an insert from an update.
			boolean newUser = ElbedorContentFactory.isTemporary((String) user.get("contentid"));

			// no need to check if the user exists - store takes care of that
			ds.store(Collections.singleton(user));

			if (logger.isDebugEnabled()) {
				if (newUser) {
					logger.debug("Inserted new User " + user.getProperty("name") + " (userid: " + userId + ", contentid: " + user.get("contentid") + ")");
				} else {
					logger.debug("Updated existing User " + user.getProperty("name") + " (userid: " + userId + ", contentid: " + user.get("contentid") + ")");
				}
			}
		}
		// remove all the users that are no longer in the content.node and that existed before
		for (String userId : userMap.keySet()) {
			// The same deletion rule as for groups, checked against userMap, which holds only the
			// users found at construction.
			if (!usersInCN.containsKey(userId)) {
				ds.delete(Collections.singleton(getUserByCNId(userId, userMap)));
			}
		}
	}

	private void setParentIds() throws Exception {
		// updateGroups has already read rsUserGroup to the end; rewinding works because readSingle
		// opens scroll-insensitive result sets.
		rsUserGroup.beforeFirst();
		while (rsUserGroup.next()) {
			// JDBC getInt returns 0 for SQL NULL as well, so a group whose mother is 0 or NULL
			// gets no parent.
			if (rsUserGroup.getInt("mother") != 0) {
				Changeable objParent = getGroupByCNId(getCNStringValue(rsUserGroup, "mother"), groupMap);
				// Both objects are built from groupMap, which by now includes the contentids of
				// the groups stored by updateGroups.
				Changeable objChild = getGroupByCNId(getCNStringValue(rsUserGroup, "id"), groupMap);

				// set parent ids of groups
				objChild.setProperty("parent", objParent.getProperty("contentid"));

				ds.store(Collections.singleton(objChild));
			}
		}
	}

	/**
	 * Builds the object without a query: obj_type, plus the mapped contentid when the id is known,
	 * then usergroupid. When no mapping exists, no contentid is passed to create.
	 */
	private Changeable getGroupByCNId(String id, Map groupMap) throws Exception {
		Changeable obj = null;
		Map parameters = new HashMap();

		parameters.put("obj_type", OBJ_TYPE_USERGROUP);
		if (groupMap.containsKey(id)) {
			parameters.put("contentid", groupMap.get(id));
		}
		obj = ds.create(parameters);
		obj.setProperty("usergroupid", id);

		return obj;
	}

	/**
	 * The same construction as getGroupByCNId, using the user object type and setting userid.
	 */
	private Changeable getUserByCNId(String id, Map userMap) throws Exception {
		Changeable obj = null;
		Map parameters = new HashMap();

		parameters.put("obj_type", OBJ_TYPE_USER);
		if (userMap.containsKey(id)) {
			parameters.put("contentid", userMap.get(id));
		}
		obj = ds.create(parameters);
		obj.setProperty("userid", id);

		return obj;
	}

	/**
	 * Creates via the MD5 method a hash from the given string.
	 * 
	 * @return String the encoded hash
	 */
	private String createMD5Pwd(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");

		// getBytes encodes the text with the platform default charset.
		md.update(text.getBytes());
		return ObjectTransformer.encodeBinary(md.digest());
	}

	private ResultSet readCNUser() {
		String strSQL = "SELECT * from systemuser";
		return readSingle(strSQL);
	}
	
	private Map<String, String> getCurrentDSUsers() throws ExpressionParserException, ParserException, DatasourceException {
		DatasourceFilter filter = getFilter(OBJ_TYPE_USER, "");
		// Each user's userid is mapped to its contentid; if a userid repeats, the last one read
		// wins.
		Collection users = ds.getResult(filter, new String[] { "userid" });
		Map<String, String> userMap = new HashMap<String, String>(users.size());
		Iterator iterator = users.iterator();

		while (iterator.hasNext()) {
			Resolvable user = (Resolvable) iterator.next();

			userMap.put((String) user.get("userid"), (String) user.get("contentid"));
		}

		return userMap;
	}

	private Map<String, String> getCurrentDSGroups() throws ParserException, ExpressionParserException, DatasourceException {
		DatasourceFilter filter = getFilter(OBJ_TYPE_USERGROUP, "");
		// Each group's usergroupid is mapped to its contentid; if a usergroupid repeats, the last
		// one read wins.
		Collection groups = ds.getResult(filter, new String[] { "usergroupid" });
		Map<String, String> groupMap = new HashMap<String, String>(groups.size());
		Iterator iterator = groups.iterator();

		while (iterator.hasNext()) {
			Resolvable group = (Resolvable) iterator.next();

			groupMap.put((String) group.get("usergroupid"), (String) group.get("contentid"));
		}

		return groupMap;
	}

	
	/**
	 * Groups user_group rows by user_id; for example, rows (7,2),(7,5) give 7 -> [2, 5]. It
	 * returns null on any error, which init turns into an exception.
	 */
	private Map readCNUserInGroups() {
		String strSQL = "SELECT * from user_group";
		Statement stmt = null;

		try {
			Map userGroupRelations = new HashMap();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(strSQL);

			while (rs.next()) {
				String userId = rs.getString("user_id");
				String userGroupId = rs.getString("usergroup_id");
				Collection groups = null;

				if (userGroupRelations.containsKey(userId)) {
					groups = (Collection) userGroupRelations.get(userId);
				} else {
					groups = new Vector();
					userGroupRelations.put(userId, groups);
				}
				groups.add(userGroupId);
			}
			return userGroupRelations;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Under JDBC, closing the statement also closes the ResultSet it produced.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
