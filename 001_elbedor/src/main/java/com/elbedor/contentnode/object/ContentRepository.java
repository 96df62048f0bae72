package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A content repository, into which nodes publish, with the tagmap entries mapping object properties to its attributes
 */
public class ContentRepository extends AbstractContentObject {

	/**
	 * T_TYPE of content repositories
	 */
	public final static int TYPE = 10208;

	/**
	 * Create the content repository from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ContentRepository(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new content repository, that is not stored yet
	 */
	public ContentRepository() {
	}

	@Override
	protected String getTableName() {
		return "contentrepository";
	}

	/**
	 * Tagmap entries as last returned by {@link #getEntries()}, stored by {@link #save(Integer)}
	 */
	private List<TagmapEntry> entries;

	/**
	 * Get the entries; entries added to or removed from the list are stored by {@link #save(Integer)}
	 * @return entries
	 * @throws NodeException
	 */
	public List<TagmapEntry> getEntries() throws NodeException {
		entries = isEmptyId(id) ? new ArrayList<TagmapEntry>() : loadObjects(TagmapEntry.class, "SELECT id FROM tagmap WHERE contentrepository_id = ? ORDER BY id", id);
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
			List<Object> kept = new ArrayList<Object>();

			kept.add(id);
			for (TagmapEntry entry : entries) {
				entry.setField("contentrepository_id", id);
				modified |= entry.save();
				kept.add(entry.getId());
			}
			modified |= DBUtils.executeUpdate("DELETE FROM tagmap WHERE contentrepository_id = ?"
					+ (kept.size() > 1 ? " AND id NOT IN (" + String.join(", ", Collections.nCopies(kept.size() - 1, "?")) + ")" : ""), kept.toArray()) > 0;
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
		DBUtils.executeUpdate("DELETE FROM tagmap WHERE contentrepository_id = ?", id);
		super.delete();
	}

	/**
	 * Get the nodes publishing into the content repository
	 * @return nodes
	 * @throws NodeException
	 */
	public List<Node> getNodes() throws NodeException {
		return loadObjects(Node.class, "SELECT id FROM node WHERE contentrepository_id = ? ORDER BY id", id);
	}
}
