package com.elbedor.contentnode.object;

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
public class Template extends AbstractContentObject implements LocalizableNodeObject<Template>, ObjectTagContainer {

	/**
	 * T_TYPE of templates
	 */
	public final static int TYPE_TEMPLATE = 10006;

	private String name;

	private int mlId;

	private String source;

	/**
	 * Create the template from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Template(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		mlId = rs.getInt("ml_id");
		source = rs.getString("ustext");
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

			kept.add(id);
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
		return name;
	}

	/**
	 * Get the template source
	 * @return source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Get the markup language
	 * @return markup language
	 * @throws NodeException
	 */
	public MarkupLanguage getMarkupLanguage() throws NodeException {
		return t().getObject(MarkupLanguage.class, mlId);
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
		return "name".equals(key) ? name : super.getProperty(key);
	}
}
