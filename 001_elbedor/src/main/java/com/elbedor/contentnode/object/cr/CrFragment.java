package com.elbedor.contentnode.object.cr;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.AbstractContentObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A content repository fragment: tagmap entries shared by content repositories
 */
public class CrFragment extends AbstractContentObject {

	/**
	 * T_TYPE of content repository fragments
	 */
	public final static int TYPE = 10301;

	/**
	 * Create the fragment from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public CrFragment(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new fragment, that is not stored yet
	 */
	public CrFragment() {
	}

	@Override
	protected String getTableName() {
		return "cr_fragment";
	}

	/**
	 * Fragment entries as last returned by {@link #getEntries()}, stored by {@link #save(Integer)}
	 */
	private List<CrFragmentEntry> entries;

	/**
	 * Get the entries; entries added to or removed from the list are stored by {@link #save(Integer)}
	 * @return entries
	 * @throws NodeException
	 */
	public List<CrFragmentEntry> getEntries() throws NodeException {
		entries = isEmptyId(id) ? new ArrayList<CrFragmentEntry>() : loadObjects(CrFragmentEntry.class, "SELECT id FROM cr_fragment_entry WHERE cr_fragment_id = ? ORDER BY id", id);
		return entries;
	}

	/**
	 * Save the object with its entries; a new object gets all permissions for the group
	 * @param groupId group to grant the permissions on a new object to, null for none
	 * @return true if anything was written
	 * @throws NodeException
	 */
	public boolean save(Integer groupId) throws NodeException {
		boolean isNew = isEmptyId(id);
		boolean modified = save();

		if (entries != null) {
			modified |= saveChildren(entries, "cr_fragment_entry", "cr_fragment_id");
		}
		if (isNew && groupId != null) {
			DBUtils.executeUpdate("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (?, ?, ?, ?)", groupId, TYPE, id, "11111111111111111111");
		}
		return modified;
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return (String) getField("name");
	}

	@Override
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM cr_fragment_entry WHERE cr_fragment_id = ?", id);
		super.delete();
	}
}
