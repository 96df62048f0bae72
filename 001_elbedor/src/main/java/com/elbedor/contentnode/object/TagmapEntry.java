package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An entry of the tagmap of a content repository: an object property mapped to an attribute
 */
public class TagmapEntry extends AbstractContentObject {

	/**
	 * T_TYPE of tagmap entries
	 */
	public final static int TYPE = 10206;

	/**
	 * Create the tagmap entry from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public TagmapEntry(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new tagmap entry, that is not stored yet
	 */
	public TagmapEntry() {
	}

	@Override
	protected String getTableName() {
		return "tagmap";
	}
}
