package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A language of content (table contentgroup).
 */
public class ContentLanguage extends AbstractContentObject {

	/**
	 * T_TYPE of content languages
	 */
	public final static int TYPE_CONTENTLANGUAGE = 10023;

	/**
	 * T_TYPE of content languages as Integer
	 */
	public final static Integer TYPE_CONTENTLANGUAGE_INTEGER = TYPE_CONTENTLANGUAGE;

	/**
	 * Create a new language, that is not stored yet
	 */
	public ContentLanguage() {
	}

	/**
	 * Create the language from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ContentLanguage(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	protected String getTableName() {
		return "contentgroup";
	}

	public String getName() {
		return ObjectTransformer.getString(getField("name"), null);
	}

	public String getCode() {
		return ObjectTransformer.getString(getField("code"), null);
	}

	/**
	 * Set the name
	 * @param name name
	 */
	public void setName(String name) {
		setField("name", name);
	}

	/**
	 * Set the code
	 * @param code language code
	 */
	public void setCode(String code) {
		setField("code", code);
	}

	/**
	 * Get the nodes the language is assigned to
	 * @return nodes
	 * @throws NodeException
	 */
	public List<Node> getNodes() throws NodeException {
		return isEmptyId(id) ? new ArrayList<Node>()
				: loadObjects(Node.class, "SELECT node_id AS id FROM node_contentgroup WHERE contentgroup_id = ? ORDER BY node_id", id);
	}

	@Override
	public Object getProperty(String key) {
		if ("name".equals(key)) {
			return getName();
		} else if ("code".equals(key)) {
			return getCode();
		}
		return super.getProperty(key);
	}
}
