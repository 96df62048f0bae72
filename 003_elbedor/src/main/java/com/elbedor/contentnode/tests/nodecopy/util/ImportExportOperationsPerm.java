/*
 * Writes test users, usergroups and permission rows straight into the database through the shared
 * utils' SQL helper, so import and export tests can run with prepared rights. Each grant method
 * builds a GCNPermission for a usergroup id, object type and object id, sets bits on it, and
 * passes it to setPermission. setPermission either merges with the stored perm row and updates it,
 * or inserts a new row. Most grant methods first call grantContentAdminPermissions, so granting to
 * the same group twice takes the update branch for those shared rows. grantNodePermissions chains
 * into the construct and datasource grants.
 */
package com.elbedor.contentnode.tests.nodecopy.util;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.database.SQLUtilException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ImportExportOperationsPerm {

	/**
	 * PERM_* values are bit positions passed to GCNPermission.setPermission; some names share a
	 * position (OBJPROP_UPDATE and OBJPROPS_UPDATE are both 2, NODE_CREATE and FOLDER_CREATE are
	 * both 8), so either name sets the same bit.
	 */
	public static final int PERM_VIEW					= 0;
	public static final int PERM_OBJPROP_UPDATE	= 2;
	public static final int PERM_OBJPROPS_UPDATE	= 2;
	public static final int PERM_NODE_CREATE		= 8;
	public static final int PERM_FOLDER_CREATE	= 8;
	public static final int PERM_FOLDER_UPDATE	= 9;
	public static final int PERM_FOLDER_DELETE	= 10;
	public static final int PERM_PAGE_CREATE		= 12;
	public static final int PERM_PAGE_UPDATE		= 13;
	public static final int PERM_PAGE_DELETE		= 14;
	public static final int PERM_TEMPLATE_CREATE	= 16;
	public static final int PERM_TEMPLATE_UPDATE	= 17;
	public static final int PERM_TEMPLATE_DELETE	= 18;
	public static final int PERM_NODE_CONSTRUCT_MODIFY	= 20;
 	public static final int PERM_TEMPLATE_LINK	= 21;

	/**
	 * TYPE_* values are written to the o_type column of the perm table and, with o_id and
	 * usergroup_id, pick out one permission row.
	 */
	public static final int TYPE_CONTENTNODE	= 10000;
	public static final int TYPE_NODE				= 10001;
	public static final int TYPE_FOLDER				= 10002;
	public static final int TYPE_CONSTRUCT_MODULE	= 10003;
	public static final int TYPE_CONTENTGROUP			= 10023;
	public static final int TYPE_CONTENTADMIN_MODULE	= 10010;
	public static final int TYPE_DS = 10024;
	public static final int TYPE_CONSTRUCT_CATEGORY_MODULE = 10203;
	
	public static final int TYPE_ADMIN				= 1;
	

	public static final int TYPE_OBJPROPS = 12;

	public static final int TYPE_OBJTAGDEF          = 14;

	public static final int TYPE_OBJTAGDEF_ELEMENT = 40;

  /**
   * Logger
   */
  public Logger logger = NodeLogger.getLogger(getClass());
  /**
   * Supplies db.sqlUtils for every query in this class; it is set once in the constructor and must
   * not be null before any method runs.
   */
  ImportExportTestUtils utils;

	public ImportExportOperationsPerm(ImportExportTestUtils utils) {
		super();
		this.utils=utils;
	}


  /**
   * Adds a user to a group
   * @param user_id
   * @param usergroup_id
	 *
   * @throws java.sql.SQLException
	 * @throws com.elbedor.testutils.database.SQLUtilException
	 */
  public void addUserToGroup(int user_id, int usergroup_id) throws SQLException, SQLUtilException {
    // Values are positional, so they must follow the column order of user_group: user id, group
    // id, then two columns written as 0.
    String sql = "insert into user_group values (" + user_id + "," + usergroup_id + ",0,0)";
    utils.db.sqlUtils.executeQueryManipulation(sql);
  }

  /**
   * Creates a usergroup
   * @param new_akt_id
	 *
   * @return The id of the created usergroup
   * @throws java.sql.SQLException
	 * @throws com.elbedor.testutils.database.SQLUtilException
	 */
  public int createUserGroup(int new_akt_id) throws SQLException, SQLUtilException {

    // Probes whether the requested id is already taken; with limit 0,1 at most one row returns.
    String sql = "select id from usergroup where id = " + new_akt_id + " order by id limit 0,1";

    ResultSet rs = utils.db.sqlUtils.executeQuery(sql);

    // Runs at most once: if group 5 is requested and exists, 6 is inserted and returned; if 5 is
    // free, 5 is used.
    while (rs.next()) {
      new_akt_id = rs.getInt(1);
      new_akt_id++;
    }

    sql = "insert into usergroup values (" + new_akt_id + ",'Hansis',0,0,0,0,0,'bla')";
    utils.db.sqlUtils.executeQueryManipulation(sql);

    return new_akt_id;
  }

	/**
	 * Creates a system user
	 * @return The user id
	 * @throws java.sql.SQLException
	 * @throws com.elbedor.testutils.database.SQLUtilException
	 */
	public int createSystemUser(int user_id) throws SQLException, SQLUtilException {

    // Same probe-and-bump scheme as createUserGroup: requesting 3 when user 3 exists inserts and
    // returns 4.
    String sql = "select id from systemuser where id = " + user_id + " order by id limit 0,1";

    ResultSet rs = utils.db.sqlUtils.executeQuery(sql);

    while (rs.next()) {
      user_id = rs.getInt(1);
      user_id++;
    }


		// Positional insert, so the value order must match the systemuser column order.
		sql = "insert into systemuser values (" + user_id + ",'Hans','Peter', 'hp', 'nopass' , 'hp@mail.example', 0,1,0,0,0,0,'bla',0,0)";
		utils.db.sqlUtils.executeQueryManipulation(sql);
		return user_id;
	}

	/**
	 * Returns a permission object for a usergroup
	 * @param user_id
	 * @param object_id
	 * @param object_type
	 * @return GCNPermission to use with sql
	 * @throws java.sql.SQLException
	 */
	public GCNPermission getPermission(int user_id, int object_type, int object_id) throws SQLException {
		GCNPermission perm = null;

		// The user_id argument is matched against usergroup_id, so callers pass a group id here.
		String sql = "select perm from perm where usergroup_id = "+user_id+" and o_id = "+object_id+" and o_type = "+object_type;

		ResultSet rs = utils.db.sqlUtils.executeQuery(sql);
		String ptr = null;
		// The first row with a non-null perm string wins; null is returned when no row exists or
		// every perm value is null.
		while(rs.next()){
			ptr = rs.getString("perm");
			if (ptr!=null){
				perm = new GCNPermission(user_id, object_type, object_id, ptr);
				return perm;
			}
		}

		return perm;
	}
	
	/**
	 * Grants the content admin base rights, then the given bit on one TYPE_OBJPROPS object and
	 * five fixed TYPE_OBJTAGDEF objects, each through setPermission so existing bits are merged.
	 */
	private void grantObjectTagDefPermissions(int user_id, int permBit) throws SQLException, SQLUtilException{
    GCNPermission perm;
		grantContentAdminPermissions(user_id);

		perm = new GCNPermission(user_id, TYPE_OBJPROPS, 26);
    perm.setPermission(permBit, true);
    setPermission(perm);

    perm = new GCNPermission(user_id, TYPE_OBJTAGDEF, 10002);
    perm.setPermission(permBit, true);
    setPermission(perm);

    perm = new GCNPermission(user_id, TYPE_OBJTAGDEF, 10006);
    perm.setPermission(permBit, true);
    setPermission(perm);

    perm = new GCNPermission(user_id, TYPE_OBJTAGDEF, 10007);
    perm.setPermission(permBit, true);
    setPermission(perm);
    
    perm = new GCNPermission(user_id, TYPE_OBJTAGDEF, 10008);
    perm.setPermission(permBit, true);
    setPermission(perm);

    perm = new GCNPermission(user_id, TYPE_OBJTAGDEF, 10011);
    perm.setPermission(permBit, true);
    setPermission(perm);
	}
	
	/**
	 * PERM_VIEW is bit 0.
	 */
	public void grantObjectTagDefReadPermissions(int user_id) throws SQLException, SQLUtilException{
    grantObjectTagDefPermissions(user_id, ImportExportOperationsPerm.PERM_VIEW);
  }
  
  /**
   * PERM_OBJPROPS_UPDATE is bit 2.
   */
  public void grantObjectTagDefModifyPermissions(int user_id) throws SQLException, SQLUtilException{
    grantObjectTagDefPermissions(user_id, ImportExportOperationsPerm.PERM_OBJPROPS_UPDATE);
  }
	
	/**
	 * Adds view on content group object 66 on top of the content admin base rights.
	 */
	public void grantContentGroupPermissions(int user_id) throws SQLException, SQLUtilException{
		GCNPermission perm;
		grantContentAdminPermissions(user_id);
		
		perm = new GCNPermission(user_id, TYPE_CONTENTGROUP, 66);
		perm.setPermission(PERM_VIEW, true);
		setPermission(perm);
	}
	
	/**
	 * Base rights that several other grant methods call first: view on TYPE_ADMIN object 1 and on
	 * content admin module object 9.
	 */
	public void grantContentAdminPermissions(int user_id) throws SQLException, SQLUtilException{
		GCNPermission perm;
		perm = new GCNPermission(user_id, TYPE_ADMIN, 1);
		perm.setPermission(PERM_VIEW, true);
		setPermission(perm);
		
		perm = new GCNPermission(user_id, TYPE_CONTENTADMIN_MODULE, 9);
		perm.setPermission(PERM_VIEW, true);
		setPermission(perm);
	}
	
	/**
	 * The subfolder id is taken as the root folder id plus one, e.g. a folder base of 100 gives
	 * subfolder 101.
	 */
	public void grantNodePermissions(int user, int node_id_base, int folder_id_base) throws SQLException, SQLUtilException{
		int node_id = node_id_base;
		int folder_id = folder_id_base;
		// the subfolder follows the root folder
		int folder_id2 = folder_id + 1;
		GCNPermission perm;
		perm = new GCNPermission(user, TYPE_FOLDER, folder_id2);
		perm.setPermission(PERM_PAGE_UPDATE, true);
		perm.setPermission(PERM_TEMPLATE_UPDATE, true);
		// grantAll is called after the individual bits on the subfolder, the node and the global
		// content node object; the root folder gets only bits 9, 13 and 17.
		perm.grantAll();
		setPermission(perm);

		// node permissions
		perm = new GCNPermission(user, TYPE_NODE, node_id);
		perm.setPermission(PERM_PAGE_UPDATE, true);
		perm.setPermission(PERM_TEMPLATE_UPDATE, true);
		perm.grantAll();
		setPermission(perm);

		// root folder permissions
		perm = new GCNPermission(user, TYPE_FOLDER, folder_id);
		perm.setPermission(PERM_FOLDER_UPDATE, true);
		perm.setPermission(PERM_PAGE_UPDATE, true);
		perm.setPermission(PERM_TEMPLATE_UPDATE, true);
		setPermission(perm);

		//global permissions to create nodes
		perm = new GCNPermission(user, TYPE_CONTENTNODE, 1);
		perm.setPermission(PERM_VIEW, true);
		perm.setPermission(PERM_NODE_CREATE, true);
		perm.grantAll();
		setPermission(perm);
		
		grantConstructPermissions(user, folder_id);
		
		grantDatasourcePermissions(user);
	}

	/**
	 * View on construct module object 5 and construct category object 77, plus the content admin
	 * base rights.
	 */
	public void grantConstructPermissions(int user) throws SQLException, SQLUtilException{
		GCNPermission perm;
		grantContentAdminPermissions(user);

		perm = new GCNPermission(user, TYPE_CONSTRUCT_MODULE, 5);
		perm.setPermission(PERM_VIEW, true);
		setPermission(perm);

		perm = new GCNPermission(user, TYPE_CONSTRUCT_CATEGORY_MODULE, 77);
		perm.setPermission(PERM_VIEW, true);
		setPermission(perm);
	}
	
	/**
	 * Adds bit 20 on a TYPE_NODE row whose object id is the root_folder argument, after the plain
	 * construct grants.
	 */
	public void grantConstructPermissions(int user, int root_folder) throws SQLException, SQLUtilException{
		GCNPermission perm;
		grantConstructPermissions(user);
		
		perm = new GCNPermission(user, TYPE_NODE, root_folder);
		perm.setPermission(PERM_NODE_CONSTRUCT_MODIFY, true);
		setPermission(perm);
		
	}
	
	/**
	 * View on datasource object 65, plus the content admin base rights.
	 */
	public void grantDatasourcePermissions(int user) throws SQLException, SQLUtilException{
		GCNPermission perm;
		grantContentAdminPermissions(user);
		
		perm = new GCNPermission(user, TYPE_DS, 65);
		perm.setPermission(PERM_VIEW, true);
		setPermission(perm);
	}

	
	/**
	 * Covers the same five TYPE_OBJTAGDEF objects as grantObjectTagDefPermissions, but without the
	 * content admin and TYPE_OBJPROPS grants.
	 */
	private void grantObjTagDefPermissions(int user, int permbit)
			throws SQLException, SQLUtilException {
		GCNPermission perm;
		
		perm = new GCNPermission(user, TYPE_OBJTAGDEF, 10002);
		perm.setPermission(permbit, true);
		setPermission(perm);
		
		perm = new GCNPermission(user, TYPE_OBJTAGDEF, 10007);
		perm.setPermission(permbit, true);
		setPermission(perm);
		
		perm = new GCNPermission(user, TYPE_OBJTAGDEF, 10011);
		perm.setPermission(permbit, true);
		setPermission(perm);
		
		perm = new GCNPermission(user, TYPE_OBJTAGDEF, 10006);
		perm.setPermission(permbit, true);
		setPermission(perm);
		
		perm = new GCNPermission(user, TYPE_OBJTAGDEF, 10008);
		perm.setPermission(permbit, true);
		setPermission(perm);
		
	}
	
	public void grantObjTagDefReadPermissions(int user_id) throws SQLException, SQLUtilException{
		grantObjTagDefPermissions(user_id, ImportExportOperationsPerm.PERM_VIEW);
	}

	public void grantObjTagDefModifyPermissions(int user_id) throws SQLException, SQLUtilException{
		grantObjTagDefPermissions(user_id, ImportExportOperationsPerm.PERM_OBJPROPS_UPDATE);
	}
	
	/**
	 * Sets a permission for a usergroup, merging it with an already stored permission
	 * @param perm
	 * @throws java.sql.SQLException
	 * @throws com.elbedor.testutils.database.SQLUtilException
	 */
	public void setPermission(GCNPermission perm) throws SQLException, SQLUtilException{

		// Looks up the single row identified by object type, object id and usergroup id.
		String sql = "select * from perm where o_type = "+perm.getObjectType()+" and o_id = "+perm.getObjectId()+" and usergroup_id = "+perm.getUsergroupId();
    ResultSet rs = utils.db.sqlUtils.executeQuery(sql);

    if (rs.next()){
			// The stored string is handed to mergeBits before the update, so the written value is
			// the one mergeBits combines from the earlier row and the new bits.
			perm.mergeBits(rs.getString(rs.findColumn("perm")));
			sql = "update perm set perm = '" + perm.toString() + "' where o_type = " + perm.getObjectType() + " and o_id = " + perm.getObjectId() + " and usergroup_id = " + perm.getUsergroupId();
			utils.db.sqlUtils.executeQueryManipulation(sql);
    } else{
    	// Insert column order is usergroup_id, o_type, o_id, perm; the perm value is the string
    	// form of the GCNPermission.
    	sql = "insert into perm values (" + perm.getUsergroupId() + ", " + perm.getObjectType() + " , " + perm.getObjectId() + ", '" + perm.toString() + "')";
			utils.db.sqlUtils.executeQueryManipulation(sql);
	  }
	}

}
