package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A template: the source that pages are rendered from, with its markup language and its tags.
 */
public class Template extends AbstractContentObject implements TagContainer, LocalizableNodeObject<Template>, ObjectTagContainer {

	/**
	 * T_TYPE of templates
	 */
	public final static int TYPE_TEMPLATE = 10006;

	/**
	 * Create the template from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Template(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new template, that is not stored yet
	 */
	public Template() {
	}

	@Override
	protected String getTableName() {
		return "template";
	}

	/**
	 * Set the folder, the template was created in
	 * @param folderId folder id
	 */
	public void setFolderId(Integer folderId) {
		setField("folder_id", folderId);
	}

	/**
	 * Set the template group (shared by the template and its localized copies) by its global id (creating it, if it does not exist)
	 * @param globalId global id of the template group
	 * @throws NodeException
	 */
	public void setGlobalTemplategroupId(GlobalId globalId) throws NodeException {
		Integer groupId = DBUtils.select("SELECT id FROM templategroup WHERE uuid = ?", st -> st.setString(1, globalId.toString()), DBUtils.firstInt("id"));

		if (groupId == 0) {
			groupId = DBUtils.executeInsert("INSERT INTO templategroup (uuid) VALUES (?)", new Object[] { globalId.toString() }).get(0);
		}
		setField("templategroup_id", groupId);
	}

	/**
	 * Get the pages using the template
	 * @return pages
	 * @throws NodeException
	 */
	public List<Page> getPages() throws NodeException {
		return loadObjects(Page.class, "SELECT id FROM page WHERE template_id = ? ORDER BY id", id);
	}

	/**
	 * Folders as last returned by {@link #getFolders()}
	 */
	private List<Folder> folders;

	/**
	 * Get the folders the template is linked to; folders added to the list are linked by {@link #save()}
	 * @return folders
	 * @throws NodeException
	 */
	public List<Folder> getFolders() throws NodeException {
		if (folders != null) {
			return folders;
		}
		folders = isEmptyId(id) ? new ArrayList<Folder>()
				: loadObjects(Folder.class, "SELECT folder_id AS id FROM template_folder WHERE template_id = ? ORDER BY folder_id", id);
		return folders;
	}

	/**
	 * Template tags as last returned by {@link #getTags()}
	 */
	private Map<String, TemplateTag> tags;

	/**
	 * Get the template tags by name; tags put into the map are stored by {@link #save()} (tags removed from it are deleted)
	 * @return template tags
	 * @throws NodeException
	 */
	public Map<String, TemplateTag> getTags() throws NodeException {
		if (tags != null) {
			return tags;
		}
		tags = new LinkedHashMap<String, TemplateTag>();
		if (!isEmptyId(id)) {
			for (TemplateTag tag : loadObjects(TemplateTag.class, "SELECT id FROM templatetag WHERE template_id = ? ORDER BY id", id)) {
				tags.put(tag.getName(), tag);
			}
		}
		return tags;
	}

	public Map<String, ObjectTag> getObjectTags() throws NodeException {
		return loadObjectTags(TYPE_TEMPLATE);
	}

	/**
	 * Save the template with its tags, object tags and folders
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean modified = super.save();

		if (tags != null) {
			List<Object> kept = new ArrayList<Object>();

			for (TemplateTag tag : tags.values()) {
				tag.setField("template_id", id);
				modified |= tag.save();
				kept.add(tag.getId());
			}
			for (TemplateTag removed : loadObjects(TemplateTag.class, "SELECT id FROM templatetag WHERE template_id = ?", id)) {
				if (!kept.contains(removed.getId())) {
					removed.delete();
					modified = true;
				}
			}
		}
		if (folders != null) {
			for (Folder folder : folders) {
				modified |= DBUtils.executeUpdate("INSERT IGNORE INTO template_folder (template_id, folder_id) VALUES (?, ?)", id, folder.getId()) > 0;
			}
		}
		return saveObjectTags(TYPE_TEMPLATE) || modified;
	}

	public String getName() {
		return ObjectTransformer.getString(getField("name"), null);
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
	 * Get the template source
	 * @return source
	 */
	public String getSource() {
		return ObjectTransformer.getString(getField("ustext"), null);
	}

	/**
	 * Set the template source
	 * @param source source
	 * @return the former source
	 */
	public String setSource(String source) {
		String old = getSource();

		setField("ustext", source);
		return old;
	}

	/**
	 * Set the markup language
	 * @param mlId markup language id
	 */
	public void setMlId(Integer mlId) {
		setField("ml_id", mlId);
	}

	/**
	 * Link the template to the folder (on {@link #save()})
	 * @param folder folder
	 * @throws NodeException
	 */
	public void addFolder(Folder folder) throws NodeException {
		if (folders == null) {
			getFolders();
		}
		if (!folders.contains(folder)) {
			folders.add(folder);
		}
	}

	/**
	 * Get the template tags by name (same as {@link #getTags()})
	 * @return template tags
	 * @throws NodeException
	 */
	public Map<String, TemplateTag> getTemplateTags() throws NodeException {
		return getTags();
	}

	/**
	 * Get the template tag with the name
	 * @param name tag name
	 * @return template tag or null
	 * @throws NodeException
	 */
	public TemplateTag getTag(String name) throws NodeException {
		return getTags().get(name);
	}

	/**
	 * Make a copy of the template (with its tags and object tags, linked to the same folders), that is not stored yet
	 * @return copy
	 * @throws NodeException
	 */
	@Override
	public Template copy() throws NodeException {
		Template copy = (Template) super.copy();

		for (TemplateTag tag : getTags().values()) {
			copy.getTags().put(tag.getName(), tag.copy());
		}
		copyObjectTags(getObjectTags(), copy.getObjectTags());
		copy.getFolders().addAll(getFolders());
		return copy;
	}

	/**
	 * Delete the template with its tags, object tags and links to folders
	 * @throws NodeException
	 */
	@Override
	protected void performDelete() throws NodeException {
		for (TemplateTag tag : loadObjects(TemplateTag.class, "SELECT id FROM templatetag WHERE template_id = ?", id)) {
			tag.delete();
		}
		for (ObjectTag tag : getObjectTags().values()) {
			tag.delete();
		}
		DBUtils.executeUpdate("DELETE FROM template_folder WHERE template_id = ?", id);
		super.performDelete();
	}

	@Override
	protected boolean isLockable() {
		return true;
	}

	@Override
	public Template reload() throws NodeException {
		return (Template) super.reload();
	}

	/**
	 * Get the markup language
	 * @return markup language
	 * @throws NodeException
	 */
	public MarkupLanguage getMarkupLanguage() throws NodeException {
		return t().getObject(MarkupLanguage.class, getField("ml_id"));
	}

	/**
	 * Get the template tag with the given name
	 * @param tagName tag name
	 * @return template tag or null
	 * @throws NodeException
	 */
	public TemplateTag getTemplateTag(String tagName) throws NodeException {
		List<TemplateTag> tags = loadObjects(TemplateTag.class, "SELECT id FROM templatetag WHERE template_id = " + id + " AND name = ?", tagName);

		return tags.isEmpty() ? null : tags.get(0);
	}

	@Override
	public Object getProperty(String key) {
		return "name".equals(key) ? getName() : super.getProperty(key);
	}
}
