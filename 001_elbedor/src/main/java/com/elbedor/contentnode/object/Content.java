package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

/**
 * The content of a page (shared by its language variants): the content tags with the same content id.
 */
public class Content implements NodeObject {

	/**
	 * T_TYPE of contents
	 */
	public final static int TYPE_CONTENT = 10015;

	/**
	 * Id of the content
	 */
	protected Integer id;

	/**
	 * Create the content with the id
	 * @param id content id
	 */
	public Content(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public GlobalId getGlobalId() {
		try {
			return GlobalId.getGlobalId("content", id);
		} catch (NodeException e) {
			return null;
		}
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
