package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.parttype.PartType;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The value of one part of a tag.
 */
public class Value extends AbstractContentObject {

	/**
	 * T_TYPE of values
	 */
	public final static int TYPE_VALUE = 10026;

	private int partId;

	private String valueText;

	/**
	 * Create the value from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Value(ResultSet rs) throws SQLException {
		super(rs);
		partId = rs.getInt("part_id");
		valueText = rs.getString("value_text");
	}

	/**
	 * Create a new value, that is not stored yet
	 */
	public Value() {
	}

	@Override
	protected String getTableName() {
		return "value";
	}

	/**
	 * Set the part
	 * @param part part
	 */
	public void setPart(Part part) {
		partId = part.getId();
		setField("part_id", partId);
	}

	/**
	 * Set the value text
	 * @param valueText value text
	 */
	public void setValueText(String valueText) {
		this.valueText = valueText;
		setField("value_text", valueText);
	}

	/**
	 * Set the id of the object the value refers to
	 * @param valueRef id
	 */
	public void setValueRef(int valueRef) {
		setField("value_ref", valueRef);
	}

	/**
	 * Get the type of the value's part
	 * @return part type
	 * @throws NodeException
	 */
	public PartType getPartType() throws NodeException {
		Part part = getPart();

		return PartType.create(part != null ? part.getPartTypeId() : 0, this);
	}

	/**
	 * Get the id of the part
	 * @return part id
	 */
	public int getPartId() {
		return partId;
	}

	/**
	 * Get the part
	 * @return part
	 * @throws NodeException
	 */
	public Part getPart() throws NodeException {
		return t().getObject(Part.class, partId);
	}

	public String getValueText() {
		return valueText;
	}
}
