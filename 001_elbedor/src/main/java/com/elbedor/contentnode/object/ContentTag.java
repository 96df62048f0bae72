package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A content tag of a page's content.
 */
public class ContentTag extends Tag {

	/**
	 * T_TYPE of these tags
	 */
	public final static int TYPE = 10111;

	/**
	 * Create a new tag, that is not stored yet
	 */
	public ContentTag() {
	}

	/**
	 * Create the tag from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ContentTag(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	protected String getTableName() {
		return "contenttag";
	}

	@Override
	protected String getValueColumn() {
		return "contenttag_id";
	}
}
