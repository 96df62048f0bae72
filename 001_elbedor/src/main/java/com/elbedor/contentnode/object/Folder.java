package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.search.IndexableNodeObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A folder of a node.
 */
public class Folder extends AbstractContentObject implements IndexableNodeObject, Disinheritable<Folder>, ObjectTagContainer {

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
	 * Create a new folder, that is not stored yet
	 */
	public Folder() {
	}

	/**
	 * Set the mother folder (a new folder goes into the node of its mother)
	 * @param motherId id of the mother folder
	 * @throws NodeException
	 */
	public void setMotherId(Integer motherId) throws NodeException {
		setField("mother", motherId);
		Folder mother = t().getObject(Folder.class, motherId);

		if (mother != null) {
			setField("node_id", mother.getNode().getId());
		}
	}

	/**
	 * Make the (new) folder the root folder of a channel, as localized copy of the master's root folder
	 * @param master root folder of the master node
	 * @throws NodeException since the folders here are stored without channel information
	 */
	public void setChannelMaster(Folder master) throws NodeException {
		setChannelInfo(getNode() != null && getNode().isChannel() ? getNode().getId() : 0, master.getChannelSetId(), false);
	}

	/**
	 * Set the publish directory
	 * @param publishDir publish directory
	 */
	public void setPublishDir(String publishDir) {
		setField("pub_dir", publishDir);
	}

	/**
	 * Set the translations of the name
	 * @param names names by language code
	 */
	public void setNameI18n(Map<String, String> names) {
		setField("name_i18n", names.isEmpty() ? null : names.toString());
	}

	/**
	 * Set the translations of the publish directory
	 * @param publishDirs publish directories by language code
	 */
	public void setPublishDirI18n(Map<String, String> publishDirs) {
		setField("pub_dir_i18n", publishDirs.isEmpty() ? null : publishDirs.toString());
	}

	/**
	 * Set the translations of the description
	 * @param descriptions descriptions by language code
	 */
	public void setDescriptionI18n(Map<String, String> descriptions) {
		setField("description_i18n", descriptions.isEmpty() ? null : descriptions.toString());
	}

	/**
	 * Move the (saved) folder into the mother folder in the node
	 * @param mother new mother folder
	 * @param nodeId id of the node
	 * @throws NodeException
	 */
	public void move(Folder mother, int nodeId) throws NodeException {
		DBUtils.executeUpdate("UPDATE folder SET mother = ?, node_id = ? WHERE id = ?", mother.getId(), nodeId, id);
		data.put("mother", mother.getId());
		data.put("node_id", nodeId);
	}

	/**
	 * Get the child folders
	 * @return child folders
	 * @throws NodeException
	 */
	public List<Folder> getChildFolders() throws NodeException {
		return loadObjects(Folder.class, "SELECT id FROM folder WHERE mother = ? ORDER BY id", id);
	}

	/**
	 * Get the files in the folder
	 * @return files
	 * @throws NodeException
	 */
	public List<File> getFiles() throws NodeException {
		return loadObjects(File.class, "SELECT id FROM contentfile WHERE folder_id = ? AND filetype NOT LIKE 'image/%' ORDER BY id", id);
	}

	/**
	 * Get the images in the folder
	 * @return images
	 * @throws NodeException
	 */
	public List<ImageFile> getImages() throws NodeException {
		return loadObjects(ImageFile.class, "SELECT id FROM contentfile WHERE folder_id = ? AND filetype LIKE 'image/%' ORDER BY id", id);
	}

	/**
	 * Get the pages in the folder
	 * @return pages
	 * @throws NodeException
	 */
	public List<Page> getPages() throws NodeException {
		return loadObjects(Page.class, "SELECT id FROM page WHERE folder_id = ? ORDER BY id", id);
	}

	/**
	 * Templates linked to the folder (loaded on first use)
	 */
	private List<Template> templates;

	/**
	 * Get the templates linked to the folder; templates added to the list are linked on {@link #save()}
	 * @return templates
	 * @throws NodeException
	 */
	public List<Template> getTemplates() throws NodeException {
		if (templates == null) {
			templates = isEmptyId(id) ? new ArrayList<Template>()
					: loadObjects(Template.class, "SELECT template_id AS id FROM template_folder WHERE folder_id = ? ORDER BY template_id", id);
		}
		return templates;
	}

	/**
	 * Store the folder with its object tags
	 * @return true if anything was written
	 * @throws NodeException
	 */
	public boolean save() throws NodeException {
		boolean modified = super.save();

		if (templates != null) {
			for (Template template : templates) {
				modified |= DBUtils.executeUpdate("INSERT IGNORE INTO template_folder (template_id, folder_id) VALUES (?, ?)", template.getId(), id) > 0;
			}
		}

		if (objectTags != null && !objectTags.isEmpty()) {
			modified = true;
			for (Map.Entry<String, ObjectTag> entry : objectTags.entrySet()) {
				entry.getValue().save(TYPE_FOLDER, id, entry.getKey().startsWith("object.") ? entry.getKey().substring("object.".length()) : entry.getKey());
			}
		}
		return modified;
	}
}
