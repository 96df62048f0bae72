package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Base of the files and images stored in the content server (table contentfile).
 */
public abstract class ContentFile extends AbstractContentObject implements Disinheritable<File>, ObjectTagContainer {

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

	public Map<String, ObjectTag> getObjectTags() throws NodeException {
		return loadObjectTags(File.TYPE_FILE);
	}

	@Override
	protected String getTableName() {
		return "contentfile";
	}
}
