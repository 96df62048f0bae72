package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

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

	/**
	 * Names by language, stored in the dictionary by {@link #save()}
	 */
	private Map<Integer, String> names = new HashMap<Integer, String>();

	/**
	 * Set the name in the language
	 * @param name name
	 * @param languageId language id
	 */
	public void setName(String name, int languageId) {
		names.put(languageId, name);
	}

	/**
	 * Set the position of the category
	 * @param sortorder position
	 */
	public void setSortorder(int sortorder) {
		setField("sortorder", sortorder);
	}

	/**
	 * Save the category with its names
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		if (!names.isEmpty() && ObjectTransformer.getInt(getField("name_id"), 0) == 0) {
			setField("name_id", DBUtils.executeInsert("INSERT INTO outputuser (uuid) VALUES (NULL)", new Object[0]).get(0));
		}
		if (isEmptyId(id) && getField("name_id") == null) {
			setField("name_id", 0);
		}
		boolean modified = super.save();

		if (!names.isEmpty()) {
			ObjectTagDefinition.saveTexts(ObjectTransformer.getInt(getField("name_id"), 0), names);
			names.clear();
			modified = true;
		}
		return modified;
	}
}
