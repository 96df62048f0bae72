package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Settings of an overview (list of objects) of a tag (table ds).
 */
public class Overview extends AbstractContentObject {

	/**
	 * T_TYPE of overviews
	 */
	public final static int TYPE_OVERVIEW = 10027;

	private int objectType;

	private int maxObjects;

	/**
	 * Create the overview from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Overview(ResultSet rs) throws SQLException {
		super(rs);
		objectType = rs.getInt("o_type");
		maxObjects = rs.getInt("max_obj");
	}

	@Override
	protected String getTableName() {
		return "ds";
	}

	/**
	 * Get the type of the listed objects
	 * @return T_TYPE
	 */
	public int getObjectType() {
		return objectType;
	}

	/**
	 * Get the maximum number of listed objects
	 * @return maximum, 0 for no limit
	 */
	public int getMaxObjects() {
		return maxObjects;
	}
}
