package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A construct (tag type): the parts that the tags of this type have.
 */
public class Construct extends AbstractContentObject {

	/**
	 * T_TYPE of constructs
	 */
	public final static int TYPE_CONSTRUCT = 10004;

	/**
	 * T_TYPE of constructs as Integer
	 */
	public final static Integer TYPE_CONSTRUCTS_INTEGER = TYPE_CONSTRUCT;

	/**
	 * T_TYPE of construct categories as Integer
	 */
	public final static Integer TYPE_CONSTRUCT_CATEGORY_INTEGER = 10203;

	private String name;

	private String keyword;

	/**
	 * Create the construct from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Construct(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		keyword = rs.getString("keyword");
	}

	@Override
	protected String getTableName() {
		return "construct";
	}

	public String getName() {
		return name;
	}

	public String getKeyword() {
		return keyword;
	}

	/**
	 * Get the parts in their order
	 * @return parts
	 * @throws NodeException
	 */
	public List<Part> getParts() throws NodeException {
		return loadObjects(Part.class, "SELECT id FROM part WHERE construct_id = ? ORDER BY partorder, id", id);
	}
}
