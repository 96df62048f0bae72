package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content of a page (shared by its language variants): the content tags with the same content id.
 */
public class Content extends AbstractContentObject {

	/**
	 * T_TYPE of contents
	 */
	public final static int TYPE_CONTENT = 10015;

	/**
	 * Create the content with the id
	 * @param id content id
	 */
	public Content(Integer id) {
		this.id = id;
	}

	/**
	 * Create the content from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Content(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new content, that is not stored yet
	 */
	public Content() {
	}

	@Override
	protected String getTableName() {
		return "content";
	}

	/**
	 * Content tags by name (loaded on first use)
	 */
	private Map<String, ContentTag> contentTags;

	/**
	 * Get the content tags by name
	 * @return content tags
	 * @throws NodeException
	 */
	public Map<String, ContentTag> getContentTags() throws NodeException {
		if (contentTags == null) {
			contentTags = new LinkedHashMap<String, ContentTag>();
			if (!isEmptyId(id)) {
				for (ContentTag tag : loadObjects(ContentTag.class, "SELECT id FROM contenttag WHERE content_id = ? ORDER BY id", id)) {
					contentTags.put(tag.getName(), tag);
				}
			}
		}
		return contentTags;
	}

	/**
	 * Save the content with its content tags
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean modified = super.save();

		if (contentTags != null) {
			for (ContentTag tag : contentTags.values()) {
				tag.setField("content_id", id);
				modified |= tag.save();
			}
		}
		return modified;
	}

	/**
	 * Delete the content tags and their values
	 * @throws NodeException
	 */
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM `value` WHERE contenttag_id IN (SELECT id FROM contenttag WHERE content_id = ?)", id);
		DBUtils.executeUpdate("DELETE FROM contenttag WHERE content_id = ?", id);
	}
}
