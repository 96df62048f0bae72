package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The value of one part of a tag.
 */
public class Value extends AbstractContentObject {

	/**
	 * T_TYPE of values
	 */
	public final static int TYPE_VALUE = 10027;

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

	@Override
	protected String getTableName() {
		return "value";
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
