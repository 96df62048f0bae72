package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A tag of an object (object property).
 */
public class ObjectTag extends Tag {

	/**
	 * T_TYPE of these tags
	 */
	public final static int TYPE = 10113;

	/**
	 * Create the tag from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ObjectTag(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	protected String getTableName() {
		return "objtag";
	}

	@Override
	protected String getValueColumn() {
		return "objtag_id";
	}
}
