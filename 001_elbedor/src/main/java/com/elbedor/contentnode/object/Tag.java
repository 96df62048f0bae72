package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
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
		Object fieldName = getField("name");

		return fieldName != null ? fieldName.toString() : name;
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
	 * Get the values in the order of their parts; values added to or removed from the list are stored by {@link #save()}
	 * @return values
	 * @throws NodeException
	 */
	public ValueList getValues() throws NodeException {
		values = new ValueList(isEmptyId(id) ? new ArrayList<Value>() : loadObjects(Value.class, "SELECT value.id FROM value LEFT JOIN part ON value.part_id = part.id WHERE value." + getValueColumn()
				+ " = ? ORDER BY part.partorder, value.id", id));
		return values;
	}

	/**
	 * Values of the tag as last returned by {@link #getValues()}, stored by {@link #save()}
	 */
	private ValueList values;

	/**
	 * Set the construct
	 * @param constructId construct id
	 */
	public void setConstructId(Integer constructId) {
		this.constructId = constructId;
		setField("construct_id", constructId);
	}

	/**
	 * Save the tag with its values (values removed from the list are deleted)
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean modified = super.save();

		if (values != null) {
			List<Object> kept = new ArrayList<Object>();

			for (Value value : values) {
				value.setField(getValueColumn(), id);
				modified |= value.save();
				kept.add(value.getId());
			}
			kept.add(0, id);
			modified |= DBUtils.executeUpdate("DELETE FROM `value` WHERE " + getValueColumn() + " = ?"
					+ (kept.size() > 1 ? " AND id NOT IN (" + String.join(", ", Collections.nCopies(kept.size() - 1, "?")) + ")" : ""), kept.toArray()) > 0;
		}
		return modified;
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
