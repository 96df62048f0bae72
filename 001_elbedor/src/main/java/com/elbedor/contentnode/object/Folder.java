package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.search.IndexableNodeObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A folder of a node.
 */
public class Folder extends AbstractContentObject implements IndexableNodeObject {

	/**
	 * T_TYPE of folders
	 */
	public final static int TYPE_FOLDER = 10002;

	/**
	 * T_TYPE of folders as Integer
	 */
	public final static Integer TYPE_FOLDER_INTEGER = TYPE_FOLDER;

	private String name;

	private int motherId;

	private int nodeId;

	private String pubDir;

	/**
	 * Create the folder from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Folder(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		motherId = rs.getInt("mother");
		nodeId = rs.getInt("node_id");
		pubDir = rs.getString("pub_dir");
	}

	@Override
	protected String getTableName() {
		return "folder";
	}

	public String getName() {
		return name;
	}

	public String getPublishDir() {
		return pubDir;
	}

	/**
	 * Get the mother folder
	 * @return mother folder or null for a root folder
	 * @throws NodeException
	 */
	public Folder getMother() throws NodeException {
		return motherId > 0 ? t().getObject(Folder.class, motherId) : null;
	}

	/**
	 * Get the node of the folder
	 * @return node
	 * @throws NodeException
	 */
	public Node getNode() throws NodeException {
		return t().getObject(Node.class, nodeId);
	}

	@Override
	public Object getProperty(String key) {
		try {
			switch (key) {
			case "name":
				return name;
			case "pub_dir":
				return pubDir;
			case "mother":
				return getMother();
			case "node":
				return getNode();
			default:
				return super.getProperty(key);
			}
		} catch (NodeException e) {
			return null;
		}
	}

	/**
	 * Get the codes of the languages the object is indexed in
	 * @return language codes
	 */
	public Set<String> getIndexLanguages() {
		return Collections.emptySet();
	}

	/**
	 * Object tags of the folder by their name without "object." (loaded on first use)
	 */
	private Map<String, ObjectTag> objectTags;

	/**
	 * Get the object tags of the folder by their name without "object."; tags put into the map are stored on {@link #save()}
	 * @return object tags
	 * @throws NodeException
	 */
	public Map<String, ObjectTag> getObjectTags() throws NodeException {
		if (objectTags == null) {
			objectTags = new LinkedHashMap<>();
			for (ObjectTag tag : loadObjects(ObjectTag.class, "SELECT id FROM objtag WHERE obj_type = " + TYPE_FOLDER + " AND obj_id = ? ORDER BY id", id)) {
				String name = tag.getName();
				objectTags.put(name.startsWith("object.") ? name.substring("object.".length()) : name, tag);
			}
		}
		return objectTags;
	}

	/**
	 * Get the object tag with the name (without "object.")
	 * @param name name
	 * @return object tag or null
	 * @throws NodeException
	 */
	public ObjectTag getObjectTag(String name) throws NodeException {
		return getObjectTags().get(name);
	}

	/**
	 * Store the object tags of the folder
	 * @throws NodeException
	 */
	public void save() throws NodeException {
		if (objectTags != null) {
			for (Map.Entry<String, ObjectTag> entry : objectTags.entrySet()) {
				entry.getValue().save(TYPE_FOLDER, id, entry.getKey());
			}
		}
	}
}
