package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A tag of a template.
 */
public class TemplateTag extends Tag {

	/**
	 * T_TYPE of these tags
	 */
	public final static int TYPE = 10112;

	/**
	 * Create a new tag, that is not stored yet
	 */
	public TemplateTag() {
	}

	/**
	 * Create the tag from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public TemplateTag(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	protected String getTableName() {
		return "templatetag";
	}

	@Override
	protected String getValueColumn() {
		return "templatetag_id";
	}
}
