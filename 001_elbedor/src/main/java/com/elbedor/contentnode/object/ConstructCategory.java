package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A category of constructs
 */
public class ConstructCategory extends AbstractContentObject {

	/**
	 * T_TYPE of construct categories
	 */
	public final static int TYPE = 10203;

	/**
	 * Create the construct category from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ConstructCategory(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new construct category, that is not stored yet
	 */
	public ConstructCategory() {
	}

	@Override
	protected String getTableName() {
		return "construct_category";
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return (String) getField("name");
	}

	/**
	 * Set the name in the language; the name in the default language (1, or 0 for none) is the category's name
	 * @param name name
	 * @param languageId language id
	 */
	public void setName(String name, int languageId) {
		if (languageId <= 1) {
			setField("name", name);
		}
	}

	/**
	 * Get the constructs of the category
	 * @return constructs
	 * @throws NodeException
	 */
	public List<Construct> getConstructs() throws NodeException {
		return loadObjects(Construct.class, "SELECT id FROM construct WHERE category_id = ? ORDER BY id", id);
	}
}
