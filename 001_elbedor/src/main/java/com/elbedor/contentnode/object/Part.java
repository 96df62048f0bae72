package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A part of a construct. The values of tags are stored per part.
 */
public class Part extends AbstractContentObject {

	/**
	 * T_TYPE of parts
	 */
	public final static int TYPE_PART = 10028;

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
