package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.ContentNodeDate;
import com.elbedor.lib.render.RenderUrlFactory;
import com.elbedor.contentnode.object.search.IndexableNodeObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page: its content tags, rendered with its template, in a folder and a language.
 */
public class Page extends AbstractContentObject implements IndexableNodeObject, Disinheritable<Page>, ObjectTagContainer {

	/**
	 * T_TYPE of pages
	 */
	public final static int TYPE_PAGE = 10007;

	/**
	 * T_TYPE of pages as Integer
	 */
	public final static Integer TYPE_PAGE_INTEGER = TYPE_PAGE;

	private String name;

	private String filename;

	private int folderId;

	private int templateId;

	private int contentId;

	private int languageId;

	/**
	 * Create the page from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Page(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		filename = rs.getString("filename");
		folderId = rs.getInt("folder_id");
		templateId = rs.getInt("template_id");
		contentId = rs.getInt("content_id");
		languageId = rs.getInt("contentgroup_id");
		channelId = rs.getInt("channel_id");
	}

	private int channelId;

	/**
	 * Create a new page, that is not stored yet
	 */
	public Page() {
	}

	/**
	 * Set the folder
	 * @param folderId folder id
	 */
	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
		setField("folder_id", folderId);
	}

	/**
	 * Set the content
	 * @param content content
	 */
	public void setContent(Content content) {
		newContent = content;
		if (content.getId() != null) {
			setContentId(content.getId());
		}
	}

	/**
	 * Content set by {@link #setContent(Content)}, saved with the page
	 */
	private Content newContent;

	/**
	 * Set the content id
	 * @param contentId content id
	 */
	public void setContentId(Integer contentId) {
		this.contentId = contentId;
		setField("content_id", contentId);
	}

	/**
	 * Set the template
	 * @param templateId template id
	 * @param syncTags true to add the template's tags to the content (not done here: the tags of the template are rendered from the template)
	 */
	public void setTemplateId(Integer templateId, boolean syncTags) {
		this.templateId = templateId;
		setField("template_id", templateId);
	}

	/**
	 * Set the language
	 * @param language language
	 */
	public void setLanguage(ContentLanguage language) {
		languageId = language.getId();
		setField("contentgroup_id", languageId);
	}

	/**
	 * Get the id of the content set (the language variants share it)
	 * @return content set id, 0 for none
	 */
	public Integer getContentsetId() {
		return ObjectTransformer.getInteger(getField("contentset_id"), 0);
	}

	/**
	 * Set the content set id
	 * @param contentsetId content set id
	 */
	public void setContentsetId(int contentsetId) {
		setField("contentset_id", contentsetId);
	}

	/**
	 * Set the content set by its global id (creating it, if it does not exist)
	 * @param globalId global id of the content set
	 * @throws NodeException
	 */
	public void setGlobalContentsetId(GlobalId globalId) throws NodeException {
		Integer contentsetId = DBUtils.select("SELECT id FROM contentset WHERE uuid = ?", st -> st.setString(1, globalId.toString()), DBUtils.firstInt("id"));

		if (contentsetId == 0) {
			contentsetId = DBUtils.executeInsert("INSERT INTO contentset (uuid) VALUES (?)", new Object[] { globalId.toString() }).get(0);
		}
		setContentsetId(contentsetId);
	}

	/**
	 * Get the language variants of the page (the other pages of its content set)
	 * @param forRendering true when rendering (not used for the selection)
	 * @return language variants
	 * @throws NodeException
	 */
	public List<Page> getLanguageVariants(boolean forRendering) throws NodeException {
		List<Page> variants = loadObjects(Page.class, "SELECT id FROM page WHERE contentset_id = ? AND contentset_id != 0 ORDER BY id", getContentsetId());

		variants.remove(this);
		return variants;
	}

	public Map<String, ObjectTag> getObjectTags() throws NodeException {
		return loadObjectTags(TYPE_PAGE);
	}

	/**
	 * Get the priority
	 * @return priority
	 */
	public int getPriority() {
		return ObjectTransformer.getInt(getField("priority"), 1);
	}

	/**
	 * Get the time of the planned publishing
	 * @return date (timestamp 0 for none)
	 */
	public ContentNodeDate getTimePub() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("time_pub"), 0));
	}

	/**
	 * Get the time of the planned taking offline
	 * @return date (timestamp 0 for none)
	 */
	public ContentNodeDate getTimeOff() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("time_off"), 0));
	}

	/**
	 * Get the custom creation date
	 * @return date (timestamp 0 for none)
	 */
	public ContentNodeDate getCustomCDate() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("custom_cdate"), 0));
	}

	/**
	 * Get the custom edit date
	 * @return date (timestamp 0 for none)
	 */
	public ContentNodeDate getCustomEDate() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("custom_edate"), 0));
	}

	/**
	 * Check whether publishing is delayed
	 * @return true if delayed
	 */
	public boolean isPublishDelayed() {
		return ObjectTransformer.getBoolean(getField("delay_publish"), false);
	}

	/**
	 * Check whether the page is online
	 * @return true if online
	 */
	public boolean isOnline() {
		return ObjectTransformer.getBoolean(getField("online"), false);
	}

	/**
	 * Check whether publishing or taking offline is planned
	 * @return true if planned
	 */
	public boolean isPlanned() {
		return ObjectTransformer.getBoolean(getField("planned"), false);
	}

	/**
	 * Check whether the page was changed since it was published
	 * @return true if modified
	 */
	public boolean isModified() {
		return ObjectTransformer.getBoolean(getField("modified"), false);
	}

	/**
	 * Publish the (saved) page now
	 * @throws NodeException
	 */
	public void publish() throws NodeException {
		updateState("UPDATE page SET online = 1, modified = 0, planned = 0, status = 1 WHERE id = ?", "online", 1);
	}

	/**
	 * Plan publishing the (saved) page at the time
	 * @param timestamp time of publishing
	 * @param version version to publish, null for the current one (the only one supported here)
	 * @throws NodeException
	 */
	public void publish(int timestamp, String version) throws NodeException {
		if (version != null) {
			throw new NodeException("Only the current version of " + this + " can be published");
		}
		updateState("UPDATE page SET time_pub = ?, planned = 1, status = 6 WHERE id = ?", "time_pub", timestamp);
	}

	/**
	 * Take the (saved) page offline now
	 * @throws NodeException
	 */
	public void takeOffline() throws NodeException {
		updateState("UPDATE page SET online = 0, status = 3 WHERE id = ?", "online", 0);
	}

	/**
	 * Plan taking the (saved) page offline at the time
	 * @param timestamp time of taking offline
	 * @throws NodeException
	 */
	public void takeOffline(int timestamp) throws NodeException {
		updateState("UPDATE page SET time_off = ?, planned = 1 WHERE id = ?", "time_off", timestamp);
	}

	/**
	 * Update the publish state of the saved page
	 * @param sql update statement (with the value as first parameter if it has two)
	 * @param column column of the value
	 * @param value value
	 * @throws NodeException
	 */
	private void updateState(String sql, String column, int value) throws NodeException {
		if (sql.indexOf('?') != sql.lastIndexOf('?')) {
			DBUtils.executeUpdate(sql, value, id);
		} else {
			DBUtils.executeUpdate(sql, id);
		}
		data.put(column, value);
	}

	/**
	 * Save the page with its object tags
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean contentModified = false;

		if (newContent != null) {
			contentModified = newContent.save();
			setContentId(newContent.getId());
			newContent = null;
		}
		boolean modified = super.save();

		return saveObjectTags(TYPE_PAGE) || modified || contentModified;
	}

	/**
	 * Get the content of the page
	 * @return content
	 */
	public Content getContent() {
		return new Content(contentId);
	}

	/**
	 * Get the channel, the page was created in
	 * @return channel or null
	 * @throws NodeException
	 */
	public Node getChannel() throws NodeException {
		return channelId > 0 ? t().getObject(Node.class, channelId) : null;
	}

	/**
	 * Get the node of the page (its channel, if it has one, else the node of its folder)
	 * @return node
	 * @throws NodeException
	 */
	public Node getNode() throws NodeException {
		Node channel = getChannel();
		return channel != null ? channel : getOwningNode();
	}

	/**
	 * Get the node that owns the page (the node of its folder)
	 * @return node
	 * @throws NodeException
	 */
	public Node getOwningNode() throws NodeException {
		Folder folder = getFolder();
		return folder != null ? folder.getNode() : null;
	}

	@Override
	protected String getTableName() {
		return "page";
	}

	public String getName() {
		return name;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Get the folder
	 * @return folder
	 * @throws NodeException
	 */
	public Folder getFolder() throws NodeException {
		return t().getObject(Folder.class, folderId);
	}

	/**
	 * Get the template
	 * @return template
	 * @throws NodeException
	 */
	public Template getTemplate() throws NodeException {
		return t().getObject(Template.class, templateId);
	}

	/**
	 * Get the language id
	 * @return language id, 0 for none
	 */
	public Integer getLanguageId() {
		return languageId;
	}

	/**
	 * Get the language
	 * @return language or null
	 * @throws NodeException
	 */
	public ContentLanguage getLanguage() throws NodeException {
		return languageId > 0 ? t().getObject(ContentLanguage.class, languageId) : null;
	}

	/**
	 * Get the content tags of the page
	 * @return content tags
	 * @throws NodeException
	 */
	public List<ContentTag> getContentTags() throws NodeException {
		return loadObjects(ContentTag.class, "SELECT id FROM contenttag WHERE content_id = ? ORDER BY id", contentId);
	}

	/**
	 * Get the content tag with the given name
	 * @param tagName tag name
	 * @return content tag or null
	 * @throws NodeException
	 */
	public ContentTag getContentTag(String tagName) throws NodeException {
		for (ContentTag tag : getContentTags()) {
			if (tag.getName().equals(tagName)) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * Get the versions of the page, oldest first. Versions numbered "n.0" are major versions.
	 * @return page versions
	 * @throws NodeException
	 */
	public List<PageVersion> getPageVersions() throws NodeException {
		List<Object[]> rows = DBUtils.select("SELECT nodeversion, user_id, timestamp FROM nodeversion WHERE o_type = ? AND o_id = ? ORDER BY timestamp, id", st -> {
			st.setInt(1, TYPE_PAGE);
			st.setInt(2, id);
		}, rs -> {
			List<Object[]> found = new ArrayList<Object[]>();

			while (rs.next()) {
				found.add(new Object[] { rs.getString("nodeversion"), rs.getInt("user_id"), rs.getInt("timestamp") });
			}
			return found;
		});
		List<PageVersion> versions = new ArrayList<PageVersion>();

		for (Object[] row : rows) {
			String number = (String) row[0];
			PageVersion version = new PageVersion(number, t().getObject(SystemUser.class, row[1]), new ContentNodeDate((Integer) row[2]));

			version.setMajor(number != null && number.endsWith(".0"));
			versions.add(version);
		}
		return versions;
	}

	/**
	 * Delete the page with its content tags
	 * @throws NodeException
	 */
	@Override
	public void delete() throws NodeException {
		for (ContentTag tag : getContentTags()) {
			tag.delete();
		}
		super.delete();
	}

	@Override
	public Object getProperty(String key) {
		try {
			switch (key) {
			case "name":
				return name;
			case "filename":
				return filename;
			case "folder":
				return getFolder();
			case "template":
				return getTemplate();
			case "language":
				return getLanguage();
			case "url":
				RenderUrlFactory urlFactory = t().getRenderType() != null ? t().getRenderType().getRenderUrlFactory() : null;

				return urlFactory != null ? urlFactory.createRenderUrl(Page.class, id) : null;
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
	 * @throws NodeException
	 */
	public Set<String> getIndexLanguages() throws NodeException {
		ContentLanguage language = getLanguage();
		return language != null && language.getCode() != null ? Collections.singleton(language.getCode()) : Collections.emptySet();
	}
}
