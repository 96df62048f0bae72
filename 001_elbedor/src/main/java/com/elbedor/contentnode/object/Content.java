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
	 * Get the content tag with the name
	 * @param name tag name
	 * @return content tag or null
	 * @throws NodeException
	 */
	public ContentTag getContentTag(String name) throws NodeException {
		return getContentTags().get(name);
	}

	/**
	 * Get the tag with the name (the content's tags are its content tags)
	 * @param name tag name
	 * @return tag or null
	 * @throws NodeException
	 */
	public Tag getTag(String name) throws NodeException {
		return getContentTag(name);
	}

	/**
	 * Add a new content tag of the construct, named by the construct's keyword and the next free number
	 * (stored by {@link #save()}, with a value per part of the construct)
	 * @param constructId construct id
	 * @return new content tag
	 * @throws NodeException
	 */
	public ContentTag addContentTag(int constructId) throws NodeException {
		Construct construct = t().getObject(Construct.class, constructId);

		if (construct == null) {
			throw new NodeException("Cannot add a tag of construct {" + constructId + "}: it does not exist");
		}
		Map<String, ContentTag> tags = getContentTags();
		String keyword = construct.getKeyword();
		int number = 1;

		while (tags.containsKey(keyword + number)) {
			number++;
		}
		ContentTag tag = new ContentTag();

		tag.setConstructId(constructId);
		tag.setName(keyword + number);
		tag.setEnabled(true);
		tags.put(tag.getName(), tag);
		tag.getValues();
		return tag;
	}

	/**
	 * Save the content with its content tags
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		if (isEmptyId(id)) {
			if (getField("node_id") == null) {
				setField("node_id", 0);
			}
		}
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
	 * Delete the content with its content tags and their values
	 * @throws NodeException
	 */
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM `value` WHERE contenttag_id IN (SELECT id FROM contenttag WHERE content_id = ?)", id);
		DBUtils.executeUpdate("DELETE FROM contenttag WHERE content_id = ?", id);
		super.delete();
	}
}
