package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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
	 * Parts as last returned by {@link #getParts()}, stored by {@link #save()}
	 */
	private List<Part> parts;

	/**
	 * Nodes as last returned by {@link #getNodes()}, stored by {@link #save()}
	 */
	private List<Node> nodes;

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

	/**
	 * Create a new construct, that is not stored yet
	 */
	public Construct() {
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
	 * Set the name in the language; the name in the default language (1, or 0 for none) is the construct's name
	 * @param name name
	 * @param languageId language id
	 */
	public void setName(String name, int languageId) {
		if (languageId <= 1) {
			this.name = name;
			setField("name", name);
		}
	}

	/**
	 * Set the keyword
	 * @param keyword keyword
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
		setField("keyword", keyword);
	}

	/**
	 * Set the description in the language; the description in the default language (1, or 0 for none) is stored
	 * @param description description
	 * @param languageId language id
	 */
	public void setDescription(String description, int languageId) {
		if (languageId <= 1) {
			setField("description", description);
		}
	}

	/**
	 * Set the id of the markup language
	 * @param mlId markup language id
	 */
	public void setMlId(int mlId) {
		setField("ml_id", mlId);
	}

	/**
	 * Get the icon name
	 * @return icon name
	 */
	public String getIconName() {
		return ObjectTransformer.getString(getField("icon"), null);
	}

	/**
	 * Set the icon name
	 * @param iconName icon name
	 */
	public void setIconName(String iconName) {
		setField("icon", iconName);
	}

	/**
	 * Check whether new tags of the construct are enabled automatically
	 * @return true for auto enable
	 */
	public boolean isAutoEnable() {
		return ObjectTransformer.getBoolean(getField("autoenable"), false);
	}

	/**
	 * Set whether new tags of the construct are enabled automatically
	 * @param autoEnable true for auto enable
	 */
	public void setAutoEnable(boolean autoEnable) {
		setField("autoenable", autoEnable);
	}

	/**
	 * Get the url of the external editor
	 * @return url
	 */
	public String getExternalEditorUrl() {
		return ObjectTransformer.getString(getField("external_editor_url"), null);
	}

	/**
	 * Set the url of the external editor
	 * @param externalEditorUrl url
	 */
	public void setExternalEditorUrl(String externalEditorUrl) {
		setField("external_editor_url", externalEditorUrl);
	}

	/**
	 * Get the hopedit hook
	 * @return hopedit hook
	 */
	public String getHopeditHook() {
		return ObjectTransformer.getString(getField("hopedit_hook"), null);
	}

	/**
	 * Set the hopedit hook
	 * @param hopeditHook hopedit hook
	 */
	public void setHopeditHook(String hopeditHook) {
		setField("hopedit_hook", hopeditHook);
	}

	/**
	 * Get the name of the HTML element, the live editor renders the tags in
	 * @return tag name
	 */
	public String getLiveEditorTagName() {
		return ObjectTransformer.getString(getField("live_editor_tag_name"), null);
	}

	/**
	 * Set the name of the HTML element, the live editor renders the tags in
	 * @param liveEditorTagName tag name
	 */
	public void setLiveEditorTagName(String liveEditorTagName) {
		setField("live_editor_tag_name", liveEditorTagName);
	}

	/**
	 * Check whether tags of the construct may be placed in other tags
	 * @return true if allowed
	 */
	public boolean mayBeSubtag() {
		return ObjectTransformer.getBoolean(getField("may_be_subtag"), true);
	}

	/**
	 * Set whether tags of the construct may be placed in other tags
	 * @param mayBeSubtag true if allowed
	 */
	public void setMayBeSubtag(boolean mayBeSubtag) {
		setField("may_be_subtag", mayBeSubtag);
	}

	/**
	 * Check whether tags of the construct may contain other tags
	 * @return true if allowed
	 */
	public boolean mayContainSubtags() {
		return ObjectTransformer.getBoolean(getField("may_contain_subtags"), true);
	}

	/**
	 * Set whether tags of the construct may contain other tags
	 * @param mayContainSubtags true if allowed
	 */
	public void setMayContainSubtags(boolean mayContainSubtags) {
		setField("may_contain_subtags", mayContainSubtags);
	}

	/**
	 * Check whether the tags are edited with the new editor
	 * @return true for the new editor
	 */
	public boolean isNewEditor() {
		return ObjectTransformer.getBoolean(getField("new_editor"), false);
	}

	/**
	 * Set whether the tags are edited with the new editor
	 * @param newEditor true for the new editor
	 */
	public void setNewEditor(boolean newEditor) {
		setField("new_editor", newEditor);
	}

	/**
	 * Get the parts in their order; parts added to or removed from the list are stored by {@link #save()}
	 * @return parts
	 * @throws NodeException
	 */
	public List<Part> getParts() throws NodeException {
		if (parts == null) {
			parts = isEmptyId(id) ? new ArrayList<Part>() : loadObjects(Part.class, "SELECT id FROM part WHERE construct_id = ? ORDER BY partorder, id", id);
		}
		return parts;
	}

	/**
	 * Get the nodes, the construct is assigned to; nodes added to or removed from the list are stored by {@link #save()}
	 * @return nodes
	 * @throws NodeException
	 */
	public List<Node> getNodes() throws NodeException {
		if (nodes == null) {
			nodes = isEmptyId(id) ? new ArrayList<Node>() : loadObjects(Node.class, "SELECT node_id id FROM construct_node WHERE construct_id = ? ORDER BY node_id", id);
		}
		return nodes;
	}

	/**
	 * Save the construct with its parts and nodes
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean modified = super.save();

		if (parts != null) {
			modified |= saveChildren(parts, "part", "construct_id");
		}
		if (nodes != null) {
			DBUtils.executeUpdate("DELETE FROM construct_node WHERE construct_id = ?", id);
			for (Node node : nodes) {
				DBUtils.executeUpdate("INSERT IGNORE INTO construct_node (construct_id, node_id) VALUES (?, ?)", id, node.getId());
			}
			modified = true;
		}
		return modified;
	}

	/**
	 * Delete the construct with its parts and node assignments
	 * @throws NodeException
	 */
	@Override
	public void delete() throws NodeException {
		for (Part part : getParts()) {
			part.delete();
		}
		DBUtils.executeUpdate("DELETE FROM construct_node WHERE construct_id = ?", id);
		super.delete();
	}
}
