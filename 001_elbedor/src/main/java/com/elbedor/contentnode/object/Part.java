package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A part of a construct. The values of tags are stored per part.
 */
public class Part extends AbstractContentObject {

	/**
	 * T_TYPE of parts
	 */
	public final static int TYPE_PART = 10025;

	private int constructId;

	private String keyword;

	private String name;

	private int partOrder;

	private boolean hidden;

	private boolean editable;

	/**
	 * Create the part from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Part(ResultSet rs) throws SQLException {
		super(rs);
		constructId = rs.getInt("construct_id");
		keyword = rs.getString("keyword");
		name = rs.getString("name");
		partOrder = rs.getInt("partorder");
		hidden = rs.getBoolean("hidden");
		editable = rs.getBoolean("editable");
	}

	@Override
	protected String getTableName() {
		return "part";
	}

	/**
	 * Create a new part, that is not stored yet
	 */
	public Part() {
	}

	/**
	 * Get the construct
	 * @return construct
	 * @throws NodeException
	 */
	public Construct getConstruct() throws NodeException {
		return t().getObject(Construct.class, getField("construct_id"));
	}

	/**
	 * Get the type of the part
	 * @return part type id
	 */
	public int getPartTypeId() {
		return ObjectTransformer.getInt(getField("type_id"), 0);
	}

	/**
	 * Set the number, that the part's type uses (e.g. the datasource id of selection types)
	 * @param infoInt number
	 */
	public void setInfoInt(int infoInt) {
		setField("info_int", infoInt);
	}

	/**
	 * Default value of the part, stored by {@link #save()}
	 */
	private Value defaultValue;

	/**
	 * Set the default value
	 * @param defaultValue default value
	 */
	public void setDefaultValue(Value defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Set the name in the language; the name in the default language (1, or 0 for none) is the part's name
	 * @param name name
	 * @param languageId language id
	 */
	public void setName(String name, int languageId) {
		if (languageId <= 1) {
			this.name = name;
			setField("name", name);
		}
	}

	/**
	 * Save the part with its default value
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean modified = super.save();

		if (defaultValue != null) {
			defaultValue.setField("part_id", id);
			modified |= defaultValue.save();
		}
		return modified;
	}

	public int getConstructId() {
		return constructId;
	}

	public String getKeyname() {
		return keyword;
	}

	public String getName() {
		return name;
	}

	public int getPartOrder() {
		return partOrder;
	}

	/**
	 * Check whether the part is rendered as part of its tag
	 * @return true for hidden parts
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Check whether the part is inline editable
	 * @return true if editable
	 */
	public boolean isEditable() {
		return editable;
	}
}
