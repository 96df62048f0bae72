package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A tag: an instance of a construct with a value per part, placed in a page's content, a
 * template or an object.
 */
public abstract class Tag extends AbstractContentObject {

	protected int constructId;

	protected String name;

	protected boolean enabled;

	/**
	 * Create a new tag, that is not stored yet
	 */
	protected Tag() {
	}

	/**
	 * Create the tag from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	protected Tag(ResultSet rs) throws SQLException {
		super(rs);
		constructId = rs.getInt("construct_id");
		name = rs.getString("name");
		enabled = rs.getBoolean("enabled");
	}

	/**
	 * Get the column of the value table that refers to tags of this kind
	 * @return column name
	 */
	protected abstract String getValueColumn();

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Get the construct
	 * @return construct
	 * @throws NodeException
	 */
	public Construct getConstruct() throws NodeException {
		return t().getObject(Construct.class, constructId);
	}

	/**
	 * Get the values in the order of their parts
	 * @return values
	 * @throws NodeException
	 */
	public List<Value> getValues() throws NodeException {
		return loadObjects(Value.class, "SELECT value.id FROM value LEFT JOIN part ON value.part_id = part.id WHERE value." + getValueColumn()
				+ " = ? ORDER BY part.partorder, value.id", id);
	}

	/**
	 * Delete the tag and its values
	 * @throws NodeException
	 */
	@Override
	public void delete() throws NodeException {
		for (Value value : getValues()) {
			value.delete();
		}
		super.delete();
	}

	@Override
	public Object getProperty(String key) {
		return "name".equals(key) ? name : super.getProperty(key);
	}
}
