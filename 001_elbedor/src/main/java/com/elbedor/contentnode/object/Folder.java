package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.factory.object.FolderFactory;
import com.elbedor.contentnode.factory.object.ObjectModificationException;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.lib.base.object.NodeObjectInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbedor.contentnode.object.search.IndexableNodeObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A folder of a node.
 */
public class Folder extends AbstractContentObject implements IndexableNodeObject, Disinheritable<Folder>, ObjectTagContainer, StageableChanneledNodeObject<Folder> {

	/**
	 * T_TYPE of folders
	 */
	public final static int TYPE_FOLDER = 10002;

	/**
	 * T_TYPE of folders as Integer
	 */
	public final static Integer TYPE_FOLDER_INTEGER = TYPE_FOLDER;

	/**
	 * Create the folder from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Folder(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a folder that is not loaded from the database
	 * @param id id
	 * @param info object info
	 */
	protected Folder(Object id, NodeObjectInfo info) {
		super(id, info);
	}

	@Override
	protected String getTableName() {
		return "folder";
	}

	public String getName() {
		return ObjectTransformer.getString(getField("name"), null);
	}

	public String getPublishDir() {
		return ObjectTransformer.getString(getField("pub_dir"), null);
	}

	/**
	 * Get the path the folder is published under in its node: its publish directory, or in a node publishing
	 * folders as segments the segments of its mothers and its own
	 * @return path, starting and ending with "/"
	 * @throws NodeException
	 */
	public String getPublishPath() throws NodeException {
		Node node = getNode();
		StringBuilder path = new StringBuilder(ObjectTransformer.getString(getPublishDir(), ""));

		for (Folder mother = getMother(); node != null && node.isPubDirSegment() && mother != null; mother = mother.getMother()) {
			path.insert(0, ObjectTransformer.getString(mother.getPublishDir(), "") + "/");
		}
		return ("/" + path + "/").replaceAll("/{2,}", "/");
	}

	/**
	 * Set the name
	 * @param name name
	 * @return the former name
	 */
	public String setName(String name) {
		String old = getName();

		setField("name", name);
		return old;
	}

	/**
	 * Set the node of the folder
	 * @param nodeId node id
	 */
	public void setNodeId(Integer nodeId) {
		setField("node_id", nodeId);
	}

	/**
	 * Get the id of the mother folder
	 * @return mother id (0 for root folders)
	 */
	public Integer getMotherId() {
		return ObjectTransformer.getInteger(getField("mother"), 0);
	}

	/**
	 * Get the mother folder (the parent object of the folder)
	 * @return mother folder or null for a root folder
	 * @throws NodeException
	 */
	public Folder getParentObject() throws NodeException {
		return getMother();
	}

	/**
	 * Check whether the folder is the root folder of a channel
	 * @return true for channel root folders
	 * @throws NodeException
	 */
	public boolean isChannelRoot() throws NodeException {
		Node node = getNode();

		return getMotherId() == 0 && node != null && node.isChannel();
	}

	/**
	 * Check whether the folder is in a node that is a channel
	 * @return true if the node of the folder is a channel
	 * @throws NodeException
	 */
	public boolean hasChannel() throws NodeException {
		Node node = getNode();

		return node != null && node.isChannel();
	}

	/**
	 * Get the node that owns the folder
	 * @return node
	 * @throws NodeException
	 */
	public Node getOwningNode() throws NodeException {
		return getNode();
	}

	/**
	 * Get the name of the root folder of the master node of the folder's node
	 * @return name
	 * @throws NodeException
	 */
	public String getMasterNodeFolderName() throws NodeException {
		Node node = getNode();

		return node != null ? node.getMaster().getFolder().getName() : null;
	}

	/**
	 * Get the translations of the name
	 * @return names by language id
	 * @throws NodeException
	 */
	public I18nMap getNameI18n() throws NodeException {
		return I18nMap.transform(getField("name_i18n"), new I18nMap());
	}

	/**
	 * Get the translations of the publish directory
	 * @return publish directories by language id
	 * @throws NodeException
	 */
	public I18nMap getPublishDirI18n() throws NodeException {
		return I18nMap.transform(getField("pub_dir_i18n"), new I18nMap());
	}

	/**
	 * Get the translations of the description
	 * @return descriptions by language id
	 * @throws NodeException
	 */
	public I18nMap getDescriptionI18n() throws NodeException {
		return I18nMap.transform(getField("description_i18n"), new I18nMap());
	}

	/**
	 * Make a copy of the folder (with its object tags and linked templates), that is not stored yet
	 * @return copy
	 * @throws NodeException
	 */
	@Override
	public Folder copy() throws NodeException {
		Folder copy = (Folder) super.copy();

		copyObjectTags(getObjectTags(), copy.getObjectTags());
		copy.getTemplates().addAll(getTemplates());
		return copy;
	}

	@Override
	public Folder reload() throws NodeException {
		return (Folder) super.reload();
	}

	/**
	 * Get the mother folder
	 * @return mother folder or null for a root folder
	 * @throws NodeException
	 */
	public Folder getMother() throws NodeException {
		return getMotherId() > 0 ? t().getObject(Folder.class, getMotherId()) : null;
	}

	/**
	 * Get the node of the folder
	 * @return node
	 * @throws NodeException
	 */
	public Node getNode() throws NodeException {
		return t().getObject(Node.class, getField("node_id"));
	}

	@Override
	public Object getProperty(String key) {
		try {
			switch (key) {
			case "name":
				return getName();
			case "pub_dir":
				return getPublishDir();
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
			objectTags = loadObjectTags(TYPE_FOLDER);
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
	 * Get the JSON text of translations, as stored in the columns of the translations
	 * @param translations translations by language id
	 * @return JSON text, null for no translations
	 * @throws NodeException
	 */
	private static String toJson(Map<Integer, String> translations) throws NodeException {
		try {
			return translations.isEmpty() ? null : new ObjectMapper().writeValueAsString(translations);
		} catch (JsonProcessingException e) {
			throw new NodeException("Error while writing the translations " + translations, e);
		}
	}

	/**
	 * Set the translations of the name
	 * @param names names by language id
	 * @throws NodeException
	 */
	public void setNameI18n(Map<Integer, String> names) throws NodeException {
		setField("name_i18n", toJson(names));
	}

	/**
	 * Set the translations of the publish directory
	 * @param publishDirs publish directories by language id
	 * @throws NodeException
	 */
	public void setPublishDirI18n(Map<Integer, String> publishDirs) throws NodeException {
		setField("pub_dir_i18n", toJson(publishDirs));
	}

	/**
	 * Set the translations of the description
	 * @param descriptions descriptions by language id
	 * @throws NodeException
	 */
	public void setDescriptionI18n(Map<Integer, String> descriptions) throws NodeException {
		setField("description_i18n", toJson(descriptions));
	}

	/**
	 * Move the (saved) folder into the mother folder in the node
	 * @param mother new mother folder
	 * @param nodeId id of the node
	 * @throws NodeException
	 */
	public OpResult move(Folder mother, int nodeId) throws NodeException {
		OpResult check = checkMove(mother, null);

		if (!check.isOK()) {
			return check;
		}
		for (Folder folder = mother; folder != null; folder = folder.getMother()) {
			if (folder.equals(this)) {
				return OpResult.fail(this + " cannot be moved into itself");
			}
		}
		DBUtils.executeUpdate("UPDATE folder SET mother = ?, node_id = ? WHERE id = ?", mother.getId(), nodeId, id);
		data.put("mother", mother.getId());
		data.put("node_id", nodeId);
		setNodeOfDescendants(nodeId);
		return OpResult.OK;
	}

	/**
	 * Set the node of all descendant folders (also those in the wastebin)
	 * @param nodeId id of the node
	 * @throws NodeException
	 */
	private void setNodeOfDescendants(int nodeId) throws NodeException {
		List<Folder> children;

		try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
			children = loadObjects(Folder.class, "SELECT id FROM folder WHERE mother = ? ORDER BY id", id);
		}
		for (Folder child : children) {
			DBUtils.executeUpdate("UPDATE folder SET node_id = ? WHERE id = ?", nodeId, child.getId());
			child.data.put("node_id", nodeId);
			child.setNodeOfDescendants(nodeId);
		}
	}

	/**
	 * Get the child folders
	 * @return child folders
	 * @throws NodeException
	 */
	public List<Folder> getChildFolders() throws NodeException {
		return MultichannellingFactory.getChildren(this, Folder.class, "SELECT id FROM folder WHERE mother IN (%s) ORDER BY id");
	}

	/**
	 * Get the files in the folder
	 * @return files
	 * @throws NodeException
	 */
	public List<File> getFiles() throws NodeException {
		return MultichannellingFactory.getChildren(this, File.class, "SELECT id FROM contentfile WHERE folder_id IN (%s) AND filetype NOT LIKE 'image/%%' ORDER BY id");
	}

	/**
	 * Get the images in the folder
	 * @return images
	 * @throws NodeException
	 */
	public List<ImageFile> getImages() throws NodeException {
		return MultichannellingFactory.getChildren(this, ImageFile.class, "SELECT id FROM contentfile WHERE folder_id IN (%s) AND filetype LIKE 'image/%%' ORDER BY id");
	}

	/**
	 * Get the files and images in the folder
	 * @return files and images
	 * @throws NodeException
	 */
	public List<File> getFilesAndImages() throws NodeException {
		return MultichannellingFactory.getChildren(this, File.class, "SELECT id FROM contentfile WHERE folder_id IN (%s) ORDER BY id");
	}

	/**
	 * Get the forms in the folder
	 * @param search search restricting the forms, null for all
	 * @return forms
	 * @throws NodeException
	 */
	public List<Form> getForms(FormSearch search) throws NodeException {
		List<Form> forms = loadObjects(Form.class, "SELECT id FROM form WHERE folder_id = ? ORDER BY id", id);

		if (search != null && search.getSearchString() != null) {
			forms.removeIf(form -> form.getName() == null || !form.getName().toLowerCase().contains(search.getSearchString().toLowerCase()));
		}
		return forms;
	}

	/**
	 * Search for forms in a folder
	 */
	public static class FormSearch {

		/**
		 * String the names of the found forms contain
		 */
		private String searchString;

		/**
		 * Get the string the names of the found forms contain (ignoring the case)
		 * @return search string, null for all
		 */
		public String getSearchString() {
			return searchString;
		}

		/**
		 * Set the string the names of the found forms contain (ignoring the case)
		 * @param searchString search string, null for all
		 * @return this search
		 */
		public FormSearch setSearchString(String searchString) {
			this.searchString = searchString;
			return this;
		}
	}

	/**
	 * Get the pages in the folder
	 * @return pages
	 * @throws NodeException
	 */
	public List<Page> getPages() throws NodeException {
		return MultichannellingFactory.getChildren(this, Page.class, "SELECT id FROM page WHERE folder_id IN (%s) ORDER BY id");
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
	 * True when the templates were set by {@link #setTemplates(List)}, so that {@link #save()} unlinks the others
	 */
	private boolean templatesReplaced;

	/**
	 * Set the templates linked to the folder (on {@link #save()}, other templates are unlinked)
	 * @param templates templates
	 */
	public void setTemplates(List<Template> templates) {
		this.templates = new ArrayList<Template>(templates);
		templatesReplaced = true;
	}

	/**
	 * Unlink the template from the (saved) folder at once; a template linked to no other folder is deleted
	 * @param templateId template id
	 * @throws NodeException
	 */
	public void unlinkTemplate(Integer templateId) throws NodeException {
		DBUtils.executeUpdate("DELETE FROM template_folder WHERE template_id = ? AND folder_id = ?", templateId, id);
		templates = null;
		int links = DBUtils.select("SELECT COUNT(*) c FROM template_folder WHERE template_id = ?", st -> st.setInt(1, templateId), DBUtils.firstInt("c"));

		if (links == 0) {
			Template template = t().getObject(Template.class, templateId);

			if (template != null) {
				template.delete();
			}
		}
	}

	/**
	 * Clean the publish directory to be stored. In a node publishing folders as segments, a segment used by a
	 * sibling folder gets a suffix "_1", "_2"... to be unique; in other nodes, the publish directory may be the
	 * publish directory of another folder of the node only when no page or file of the folder has the filename
	 * of a page or file of the other folder.
	 * @throws NodeException
	 * @throws ObjectModificationException if the publish directory causes a conflict
	 */
	protected void checkPublishDir() throws NodeException {
		Node node = getNode();
		boolean segment = node != null && node.isPubDirSegment();
		String pubDir = FolderFactory.cleanPubDir(getPublishDir(), segment, true);
		int folderId = isEmptyId(id) ? 0 : id;

		if (segment && !pubDir.isEmpty()) {
			String base = pubDir;

			for (int i = 1; isSegmentUsed(node, pubDir, folderId); i++) {
				pubDir = base + "_" + i;
			}
		} else if (!segment && folderId != 0 && node != null) {
			Set<String> names = getFilenames(this);

			for (Folder other : loadObjects(Folder.class, "SELECT id FROM folder WHERE node_id = " + node.getId() + " AND id != " + folderId + " AND pub_dir = ?", pubDir)) {
				Set<String> otherNames = getFilenames(other);

				otherNames.retainAll(names);
				if (!otherNames.isEmpty()) {
					throw new ObjectModificationException(this, "publishDir", "The publish directory " + pubDir + " of " + this + " is used by " + other
							+ ", which holds objects with the same filenames " + otherNames);
				}
			}
		}
		setField("pub_dir", pubDir);
	}

	/**
	 * Check whether a sibling folder has the segment as publish directory
	 * @param node node of the folder
	 * @param segment segment
	 * @param folderId id of the folder (0 for a new one)
	 * @return true if the segment is used
	 * @throws NodeException
	 */
	private boolean isSegmentUsed(Node node, String segment, int folderId) throws NodeException {
		return DBUtils.select("SELECT COUNT(*) c FROM folder WHERE mother = ? AND node_id = ? AND pub_dir = ? AND id != ?", st -> {
			st.setInt(1, getMotherId());
			st.setInt(2, node.getId());
			st.setString(3, segment);
			st.setInt(4, folderId);
		}, DBUtils.firstInt("c")) > 0;
	}

	/**
	 * Get the filenames of the pages and files of a folder
	 * @param folder folder
	 * @return filenames
	 * @throws NodeException
	 */
	private static Set<String> getFilenames(Folder folder) throws NodeException {
		Set<String> names = new HashSet<>();

		for (Page page : folder.getPages()) {
			names.add(ObjectTransformer.getString(page.getFilename(), "").toLowerCase());
		}
		for (File file : folder.getFilesAndImages()) {
			names.add(ObjectTransformer.getString(file.getName(), "").toLowerCase());
		}
		return names;
	}

	/**
	 * Delete the folder at once with the objects in it (also those in the wastebin): subfolders, pages, files, forms,
	 * its object tags and links to templates
	 * @throws NodeException
	 */
	@Override
	protected void performDelete() throws NodeException {
		List<AbstractContentObject> contained = new ArrayList<AbstractContentObject>();

		try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
			contained.addAll(getChildFolders());
			contained.addAll(getPages());
			contained.addAll(getFilesAndImages());
			contained.addAll(getForms(null));
		}
		for (AbstractContentObject object : contained) {
			object.delete(true);
		}
		for (ObjectTag tag : getObjectTags().values()) {
			tag.delete();
		}
		DBUtils.executeUpdate("DELETE FROM template_folder WHERE folder_id = ?", id);
		super.performDelete();
	}

	/**
	 * Put the folder with the objects in it (that are not yet deleted) into the wastebin
	 * @throws NodeException
	 */
	@Override
	protected void putIntoWastebin() throws NodeException {
		List<AbstractContentObject> contained = new ArrayList<AbstractContentObject>();

		contained.addAll(getChildFolders());
		contained.addAll(getPages());
		contained.addAll(getFilesAndImages());
		contained.addAll(getForms(null));
		for (AbstractContentObject object : contained) {
			if (!object.isDeleted()) {
				object.putIntoWastebin();
			}
		}
		super.putIntoWastebin();
	}

	@Override
	public boolean isWastebinType() {
		return true;
	}

	/**
	 * Store the folder with its object tags
	 * @return true if anything was written
	 * @throws NodeException
	 */
	public boolean save() throws NodeException {
		boolean isNew = isEmptyId(id);

		if (isNew || modifiedData.containsKey("pub_dir")) {
			checkPublishDir();
		}
		boolean modified = super.save();

		// a new folder gets the permissions, that the groups have on its mother
		if (isNew && getMotherId() > 0) {
			DBUtils.executeUpdate("INSERT IGNORE INTO perm (usergroup_id, o_type, o_id, perm) SELECT usergroup_id, o_type, ?, perm FROM perm WHERE o_type = ? AND o_id = ?", id,
					TYPE_FOLDER, getMotherId());
			t().refreshPermHandler();
		} else if (isNew) {
			// a new root folder (of a node) gives all permissions on the folder and the node to the administrators (the groups at the top)
			// and to the groups, that may create nodes (bit 8 on the content type)
			for (int type : new int[] { TYPE_FOLDER, Node.TYPE_NODE }) {
				DBUtils.executeUpdate("INSERT IGNORE INTO perm (usergroup_id, o_type, o_id, perm) SELECT id, ?, ?, ? FROM usergroup WHERE mother = 0 OR id IN"
						+ " (SELECT usergroup_id FROM perm WHERE o_type = ? AND o_id = ? AND SUBSTRING(perm, 9, 1) = '1')", type, id,
						"11111111111111111111111111111111", 10000, PermHandler.TYPE_ID);
			}
			t().refreshPermHandler();
		}

		if (templates != null) {
			List<Object> kept = new ArrayList<Object>();

			kept.add(id);
			for (Template template : templates) {
				modified |= DBUtils.executeUpdate("INSERT IGNORE INTO template_folder (template_id, folder_id) VALUES (?, ?)", template.getId(), id) > 0;
				kept.add(template.getId());
			}
			if (templatesReplaced) {
				modified |= DBUtils.executeUpdate("DELETE FROM template_folder WHERE folder_id = ? AND template_id NOT IN (0"
						+ String.join("", Collections.nCopies(kept.size() - 1, ", ?")) + ")", kept.toArray()) > 0;
				templatesReplaced = false;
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
