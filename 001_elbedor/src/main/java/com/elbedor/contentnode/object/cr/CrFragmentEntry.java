package com.elbedor.contentnode.object.cr;

import com.elbedor.contentnode.object.AbstractContentObject;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An entry of a content repository fragment
 */
public class CrFragmentEntry extends AbstractContentObject {

	/**
	 * T_TYPE of fragment entries
	 */
	public final static int TYPE = 10302;

	/**
	 * Create the fragment entry from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public CrFragmentEntry(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new fragment entry, that is not stored yet
	 */
	public CrFragmentEntry() {
	}

	@Override
	protected String getTableName() {
		return "cr_fragment_entry";
	}
}
