package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.Renderable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A tag: an instance of a construct with a value per part, placed in a page's content, a
 * template or an object.
 */
public abstract class Tag extends AbstractContentObject implements Renderable {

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
	 * Set the name
	 * @param name name
	 * @return the former name
	 */
	public String setName(String name) {
		String old = getName();

		this.name = name;
		setField("name", name);
		return old;
	}

	/**
	 * Set whether the tag is enabled
	 * @param enabled true if enabled
	 * @return the former value
	 */
	public boolean setEnabled(boolean enabled) {
		boolean old = this.enabled;

		this.enabled = enabled;
		setField("enabled", enabled);
		return old;
	}

	/**
	 * Set the stored value of the enabled flag
	 * @param enabled 1 (or more) if enabled, 0 if not
	 * @return the former value
	 */
	public int setEnabled(int enabled) {
		return setEnabled(enabled > 0) ? 1 : 0;
	}

	/**
	 * Get the stored value of the enabled flag
	 * @return 1 if enabled, 0 if not
	 */
	public int getEnabledValue() {
		return enabled ? 1 : 0;
	}

	/**
	 * Render the tag (with the render type of the current transaction)
	 * @param renderResult render result
	 * @return rendered tag
	 * @throws NodeException
	 */
	public String render(RenderResult renderResult) throws NodeException {
		return new ContentRenderer().renderTag(renderResult, this);
	}

	/**
	 * Give the copy unsaved copies of the values of this tag (stored when the copy is saved)
	 * @param copy copy of this tag
	 * @throws NodeException
	 */
	protected void copyValuesTo(Tag copy) throws NodeException {
		copy.constructId = constructId;
		copy.setField("construct_id", constructId);
		copy.setName(getName());
		copy.setEnabled(enabled);
		copy.values = new ValueList(new ArrayList<Value>());
		for (Value value : getValues()) {
			copy.values.add(value.copy());
		}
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
	 * Get the values in the order of their parts (loaded on first use); values added to or removed from the list are stored by {@link #save()}
	 * @return values
	 * @throws NodeException
	 */
	public ValueList getValues() throws NodeException {
		if (values != null) {
			return values;
		}
		List<Value> loaded = isEmptyId(id) ? new ArrayList<Value>() : loadObjects(Value.class, "SELECT value.id FROM value LEFT JOIN part ON value.part_id = part.id WHERE value." + getValueColumn()
				+ " = ? ORDER BY part.partorder, value.id", id);
		Construct construct = constructId > 0 ? getConstruct() : null;

		values = new ValueList(new ArrayList<Value>());
		if (construct != null) {
			// a value per part of the construct: the stored one, or a new one from the part's default value
			for (Part part : construct.getParts()) {
				Value value = loaded.stream().filter(v -> part.getId().equals(v.getPartId())).findFirst().orElse(null);

				if (value == null) {
					Value defaultValue = part.getDefaultValue();

					value = defaultValue != null ? defaultValue.copy() : new Value();
					value.setPart(part);
				}
				loaded.remove(value);
				values.add(value);
			}
		}
		values.addAll(loaded);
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
			modified |= saveChildren(values, "value", getValueColumn());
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
