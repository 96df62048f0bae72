package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A file or image as loaded from the table contentfile: the file factory loads every file as an
 * instance of a subclass of this class.
 */
public abstract class ContentFile extends File {

	/**
	 * Create the file from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	protected ContentFile(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new file, that is not stored yet
	 */
	protected ContentFile() {
	}
}
