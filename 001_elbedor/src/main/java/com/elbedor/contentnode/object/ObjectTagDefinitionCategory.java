package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A category of object property definitions
 */
public class ObjectTagDefinitionCategory extends AbstractContentObject {

	/**
	 * T_TYPE of categories of object property definitions
	 */
	public final static int TYPE = 108;

	/**
	 * Create the category from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ObjectTagDefinitionCategory(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new category, that is not stored yet
	 */
	public ObjectTagDefinitionCategory() {
	}

	@Override
	protected String getTableName() {
		return "objprop_category";
	}
}
