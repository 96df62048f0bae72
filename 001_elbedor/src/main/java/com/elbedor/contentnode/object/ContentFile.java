package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the files and images stored in the content server (table contentfile).
 */
public abstract class ContentFile extends AbstractContentObject {

	/**
	 * Create the file from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	protected ContentFile(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	protected String getTableName() {
		return "contentfile";
	}
}
