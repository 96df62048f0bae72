/*
 * Mirrors CN user groups, users and their group memberships into the writeable datasource.
 * Construction reads the systemuser and usergroup tables and the user_group relation. It also
 * builds maps from CN id to contentid for the groups and users already in the datasource.
 * startSync stores groups, then links each group to its parent, then stores users with their group
 * ids translated to contentids; groupMap is the state shared by these steps. Groups and users that
 * exist in the datasource but no longer in CN are deleted at the end of their pass.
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

public class UserReplicator extends AbstractReplicator implements Replicator{

	/**
	 * Appended to each login before hashing to form the stored pwd value.
	 */
	private String PWD_SECRET_PHRASE = "<PWD_SECRET_PHRASE>";

	private ResultSet rsUser;
	private ResultSet rsUserGroup;
	
	/**
	 * CN user id to a collection of CN usergroup id strings, built by readCNUserInGroups; null if
	 * that read failed.
	 */
	private Map mapUserInGroup;
	
	/**
	 * CN id to datasource contentid for objects already stored; groupMap grows during
	 * updateGroups, while userMap is never changed.
	 */
	private Map<String, String> groupMap;
	private Map<String, String> userMap;


	public UserReplicator(WriteableDatasource ds, Connection conn, boolean decode) throws Exception {
		super(ds, conn, decode);
		init();
	}

	private void init() throws Exception {

		rsUser = readCNUser();
		rsUserGroup = readSingle("SELECT * from usergroup");

		mapUserInGroup = readCNUserInGroups();
		
		this.groupMap = getCurrentDSGroups();
		this.userMap = getCurrentDSUsers();

		// Only the CN reads are checked, because getCurrentDSGroups and getCurrentDSUsers always
		// return a map or throw.
		if(!(rsUser != null &&
			rsUserGroup != null &&
			mapUserInGroup != null)) {
			throw new Exception("Error reading CN Database....empty tables found!");
		}

	}

	public void startSync() throws Exception {
		startClock();

		// Order matters: setParentIds and updateUsers both read the contentids that updateGroups
		// records in groupMap for new groups.
		updateGroups();
		setParentIds();
		updateUsers();

		stopClock();
	}



	private void updateGroups() throws Exception {
		Changeable 	obj = null;
		Map<String, Changeable> groupsInCN = new HashMap<String, Changeable>();
		
		while(rsUserGroup.next()) {
			String groupId = getCNStringValue(rsUserGroup, "id");
			// getGroupByCNId does not query; it addresses the existing group through the contentid
			// held in groupMap, or yields a new object when the id is unknown.
			obj = getGroupByCNId(groupId, this.groupMap);

			obj.setProperty("name", getCNStringValue(rsUserGroup, "name") );
			obj.setProperty("description", getCNStringValue(rsUserGroup, "description"));
			
			groupsInCN.put(groupId, obj);

			// Checked before store, while a new object's contentid is still temporary.
			boolean newGroup = ElbedorContentFactory.isTemporary((String) obj.get("contentid"));
			this.ds.store(Collections.singleton(obj));

			// add the new group to the existing groups so update will not create multiple groups
			this.groupMap.put(groupId, (String) obj.get("contentid"));
			if (logger.isDebugEnabled()) {
				if (newGroup) {
					logger.debug("Inserted new Group " + obj.getProperty("name") + " (userid: " + groupId + ", contentid: " + obj.get("contentid") + ")");
				} else {
					logger.debug("Updated existing Group " + obj.getProperty("name") + " (userid: " + groupId + ", contentid: " + obj.get("contentid") + ")");
				}
			}
		}
		
		// remove groups in GCN which are not in CN anymore
		for (String usergroupId : groupMap.keySet()) {
			if (!groupsInCN.containsKey(usergroupId)) {
				this.ds.delete(Collections.singleton(getGroupByCNId(usergroupId, this.groupMap)));
			}
		}
	}

	private void updateUsers() throws Exception {
		Changeable 	obj = null;
		Collection groupIds = null;
		Collection groups = null;
		Iterator iterator = null;
		Map<String, Changeable> usersInCN = new HashMap<String, Changeable>();
		
		while(rsUser.next()) {
			String userId = getCNStringValue(rsUser, "id");
			obj = getUserByCNId(userId, this.userMap);
			usersInCN.put(userId, obj);

			// Name is the lastname, a space, then the firstname.
			obj.setProperty("name",
					getCNStringValue(rsUser, "lastname") + " " +
					getCNStringValue(rsUser, "firstname"));

			obj.setProperty("login",getCNStringValue(rsUser, "login"));
			obj.setProperty("email",getCNStringValue(rsUser, "email"));
			// Stored password is the MD5 of the login plus PWD_SECRET_PHRASE, so it changes only
			// when the login changes.
			obj.setProperty("pwd",
							createMD5Pwd(getCNStringValue(rsUser, "login") +
									this.PWD_SECRET_PHRASE));
			obj.setProperty("active",getCNStringValue(rsUser, "active"));

			// A user with no user_group rows gets an empty groups property.
			if (mapUserInGroup.containsKey(userId)) {
				groupIds = (Collection) mapUserInGroup.get(userId);
			} else {
				groupIds = Collections.EMPTY_LIST;
			}
			// CN group ids are turned into datasource contentids through groupMap, which
			// updateGroups has filled for new groups as well; e.g. CN groups [3,4] become the
			// contentids recorded for 3 and 4.
			groups = new Vector<String>(groupIds.size());
			iterator = groupIds.iterator();
			while (iterator.hasNext()) {
				String groupId = (String) iterator.next();
				groups.add(this.groupMap.get(groupId));
			}
			obj.setProperty("groups", groups);

			boolean newUser = ElbedorContentFactory.isTemporary((String) obj.get("contentid"));
			this.ds.store(Collections.singleton(obj));
			if (logger.isDebugEnabled()) {
				if (newUser) {
					logger.debug("Inserted new User " + obj.getProperty("name") + " (userid: " + userId + ", contentid: " + obj.get("contentid") + ")");
				} else {
					logger.debug("Updated existing User " + obj.getProperty("name") + " (userid: " + userId + ", contentid: " + obj.get("contentid") + ")");
				}
			}
		}
		
		// remove users in GCN which are not in CN anymore
		for (String userKey : userMap.keySet()) {
			if (!usersInCN.containsKey(userKey)) {
				this.ds.delete(Collections.singleton(getUserByCNId(userKey, this.userMap)));
			}
		}
	}

	private void setParentIds() throws Exception {
		// second run to set parent_id's
		this.rsUserGroup.beforeFirst();
		while(this.rsUserGroup.next()) {

			// A mother of 0 means no parent; JDBC getInt also returns 0 for SQL NULL, so those
			// groups are skipped as well.
			if(this.rsUserGroup.getInt("mother") != 0) {

				Changeable objParent = getGroupByCNId(getCNStringValue(this.rsUserGroup, "mother"), this.groupMap);
				Changeable objChild = getGroupByCNId(getCNStringValue(this.rsUserGroup, "id"), this.groupMap);

				// The child is stored again carrying the parent's contentid; e.g. a row with id 5
				// and mother 2 sets group 5's parent to the contentid recorded for group 2.
				objChild.setProperty("parent",objParent.getProperty("contentid"));
				this.ds.store(Collections.singleton(objChild));
			}

		}
	}

	/**
	 * Builds an obj_type 1009 object without querying: when groupMap knows the id, the contentid
	 * parameter makes it address the existing group, otherwise it is a new group.
	 */
	private Changeable getGroupByCNId(String id, Map groupMap) throws Exception {
		Changeable obj = null;
		Map parameters = new HashMap();
		parameters.put("obj_type", "1009");
		if (groupMap.containsKey(id)) {
			parameters.put("contentid", groupMap.get(id));
		}
		obj = (Changeable) this.ds.create(parameters);
		obj.setProperty("usergroupid", id);

		return obj;
	}

	/**
	 * Same scheme as getGroupByCNId for obj_type 1001, using userMap and setting userid.
	 */
	private Changeable getUserByCNId(String id, Map userMap) throws Exception {

		Changeable obj = null;

		Map parameters = new HashMap();
		parameters.put("obj_type", "1001");
		if (userMap.containsKey(id)) {
			parameters.put("contentid", userMap.get(id));
		}
		obj = (Changeable) this.ds.create(parameters);
		obj.setProperty("userid", id);

		return obj;
	}

	/**
	 * Hashes the string's bytes, taken in the platform default charset, with MD5 and returns the
	 * digest encoded by ObjectTransformer.encodeBinary.
	 */
	private String createMD5Pwd(String pwd) throws NoSuchAlgorithmException {

		MessageDigest md = MessageDigest.getInstance("MD5");

		md.update(pwd.getBytes());

		byte[] binaryDigest = md.digest(); // generate md5
		return ObjectTransformer.encodeBinary(binaryDigest);
	}

	private ResultSet readCNUser() {
		String strSQL = "SELECT * from systemuser" ;
		return readSingle(strSQL);
	}

	/**
	 * Fetches every obj_type 1001 object with its userid and maps userid to contentid; if a userid
	 * repeats, the last one read wins.
	 */
	private Map<String, String> getCurrentDSUsers() throws ExpressionParserException, ParserException, DatasourceException {
		Collection users;
		DatasourceFilter filter = getFilter("1001", "");

		users = ds.getResult(filter, new String[] {"userid"});
		Map<String, String> result = new HashMap<String, String>(users.size());
		Iterator iterator = users.iterator();
		Resolvable user;
		while (iterator.hasNext()) {
			user = (Resolvable) iterator.next();
			result.put((String) user.get("userid"), (String) user.get("contentid"));
		}

		return result;
	}

	/**
	 * Same as getCurrentDSUsers, for obj_type 1009 keyed by usergroupid.
	 */
	private Map<String, String> getCurrentDSGroups() throws ParserException, ExpressionParserException, DatasourceException {
		Collection groups;

		DatasourceFilter filter = getFilter("1009", "");

		groups = ds.getResult(filter, new String[] {"usergroupid"});
		Map<String, String> result = new HashMap<String, String>(groups.size());
		Iterator iterator = groups.iterator();
		Resolvable group;
		while (iterator.hasNext()) {
			group = (Resolvable) iterator.next();
			result.put((String) group.get("usergroupid"), (String) group.get("contentid"));
		}

		return result;
	}

	private Map readCNUserInGroups() {
		String strSQL = "SELECT * from user_group" ;
		Statement stmt = null;
		try {
			// Groups the relation rows by user; e.g. rows (7,3) and (7,4) give {7: [3, 4]}, with
			// ids kept as strings in row order.
			Map userGroupRelations = new HashMap();

			stmt = this.conn.createStatement();
			ResultSet rs = stmt.executeQuery(strSQL);
			String userId;
			String userGroupId;
			Collection groups;
			while (rs.next()) {
				userId = rs.getString("user_id");
				userGroupId = rs.getString("usergroup_id");
				groups = null;
				if (userGroupRelations.containsKey(userId)) {
					groups = (Collection) userGroupRelations.get(userId);
				} else {
					groups = new Vector();
					userGroupRelations.put(userId, groups);
				}
				groups.add(userGroupId);
			}
			return userGroupRelations;

		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closing the statement also closes the result set opened from it.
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
