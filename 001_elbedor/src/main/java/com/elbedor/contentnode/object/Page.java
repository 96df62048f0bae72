package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.ContentNodeDate;
import com.elbedor.contentnode.activiti.OnPublish;
import com.elbedor.contentnode.factory.object.PageFactory;
import com.elbedor.contentnode.factory.object.TransactionalCreatePageVersion;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.RenderUrlFactory;
import com.elbedor.lib.render.RendererFactory;
import com.elbedor.lib.render.TemplateRenderer;
import com.elbedor.contentnode.object.search.IndexableNodeObject;
import com.elbedor.lib.base.object.NodeObjectInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A page: its content tags, rendered with its template, in a folder and a language.
 */
public class Page extends AbstractContentObject implements TagContainer, IndexableNodeObject, Disinheritable<Page>, ObjectTagContainer, NodeObjectWithAlternateUrls, StageableVersionedNodeObject, StageableChanneledNodeObject<Page> {

	/**
	 * T_TYPE of pages
	 */
	public final static int TYPE_PAGE = 10007;

	/**
	 * T_TYPE of pages as Integer
	 */
	public final static Integer TYPE_PAGE_INTEGER = TYPE_PAGE;

	/**
	 * Create the page from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Page(ResultSet rs) throws SQLException {
		super(rs);
		channelId = rs.getInt("channel_id");
	}

	private int channelId;

	/**
	 * Create a new page, that is not stored yet
	 */
	public Page() {
	}

	/**
	 * Create a page that is not loaded from the database
	 * @param id id
	 * @param info object info
	 */
	protected Page(Object id, NodeObjectInfo info) {
		super(id, info);
	}

	/**
	 * Make a copy of the page (with a copy of its content and its object tags), that is not stored yet
	 * @return copy
	 * @throws NodeException
	 */
	@Override
	public Page copy() throws NodeException {
		Page copy = (Page) super.copy();
		Content content = new Content();

		for (ContentTag tag : getContent().getContentTags().values()) {
			content.getContentTags().put(tag.getName(), copyTag(tag));
		}
		copy.setContent(content);
		copyObjectTags(getObjectTags(), copy.getObjectTags());
		return copy;
	}

	/**
	 * Make a variant of the page in the folder, that is not stored yet: a page sharing the content of this page
	 * (with copies of its object tags), outside its content set
	 * @param folder folder of the variant
	 * @return variant
	 * @throws NodeException
	 */
	public Page createVariant(Folder folder) throws NodeException {
		Page variant = (Page) super.copy();

		variant.setField("contentset_id", 0);
		variant.setFolderId(folder.getId());
		copyObjectTags(getObjectTags(), variant.getObjectTags());
		return variant;
	}

	/**
	 * Make a variant of the page in its folder, that is not stored yet
	 * @return variant
	 * @throws NodeException
	 */
	public Page createVariant() throws NodeException {
		return createVariant(getFolder());
	}

	/**
	 * Delete the page with its language variants
	 * @throws NodeException
	 */
	public void deleteAllLanguages() throws NodeException {
		for (Page variant : getLanguageVariants(false)) {
			variant.delete();
		}
		delete();
	}

	/**
	 * Get the language variant of the page (the page itself included) in the language
	 * @param languageCode language code
	 * @return language variant or null
	 * @throws NodeException
	 */
	public Page getLanguageVariant(String languageCode) throws NodeException {
		return getLanguageVariant(languageCode, null);
	}

	/**
	 * Get the language variant of the page (the page itself included) in the language, as it is seen in the
	 * node: the variant stored for the node (channel), else the one stored for no channel
	 * @param languageCode language code
	 * @param nodeId node id, null for any
	 * @return language variant or null
	 * @throws NodeException
	 */
	public Page getLanguageVariant(String languageCode, Integer nodeId) throws NodeException {
		List<Page> variants = getLanguageVariants(false);
		Page found = null;

		variants.add(0, this);
		for (Page variant : variants) {
			ContentLanguage language = variant.getLanguage();
			int channel = ObjectTransformer.getInt(variant.getField("channel_id"), 0);

			if (language != null && languageCode.equals(language.getCode()) && (nodeId == null || channel == 0 || channel == nodeId)) {
				if (found == null || nodeId != null && channel == nodeId) {
					found = variant;
				}
			}
		}
		return found;
	}

	/**
	 * Render the page with its template (with the default renderer of the render type of the transaction)
	 * @param renderResult render result
	 * @return rendered page
	 * @throws NodeException
	 */
	public String render(RenderResult renderResult) throws NodeException {
		RenderType renderType = t().getRenderType();
		Template template = getTemplate();

		if (renderType == null) {
			throw new NodeException("Cannot render " + this + " without a render type");
		}
		if (template == null) {
			throw new NodeException("Cannot render " + this + " without a template");
		}
		TemplateRenderer renderer = RendererFactory.getRenderer(renderType.getDefaultRenderer());

		renderType.push(this);
		try {
			return renderer.render(renderResult, ObjectTransformer.getString(template.getSource(), ""));
		} finally {
			renderType.pop();
		}
	}

	@Override
	protected boolean isLockable() {
		return true;
	}

	@Override
	public Page reload() throws NodeException {
		return (Page) super.reload();
	}

	/**
	 * Get the tags of the page by name: its content tags and the tags of its template, that are no content tags
	 * @return tags
	 * @throws NodeException
	 */
	public Map<String, Tag> getTags() throws NodeException {
		Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
		Template template = getTemplate();

		if (template != null) {
			tags.putAll(template.getTags());
		}
		tags.putAll(getContent().getContentTags());
		return tags;
	}

	/**
	 * Get the tag with the name (content tag, else template tag)
	 * @param name tag name
	 * @return tag or null
	 * @throws NodeException
	 */
	public Tag getTag(String name) throws NodeException {
		return getTags().get(name);
	}

	/**
	 * Get the status (1: to be published, 2: published, 3: offline, 6: planned)
	 * @return status
	 */
	public int getStatus() {
		return ObjectTransformer.getInt(getField("status"), 0);
	}

	/**
	 * Set the status of the (saved) page at once; status 1 (to be published) puts it online, published by the user
	 * @param status status
	 * @param user user setting the status
	 * @throws NodeException
	 */
	public void setStatus(int status, SystemUser user) throws NodeException {
		updateState("UPDATE page SET status = ? WHERE id = ?", "status", status);
		if (status == 1) {
			updateState("UPDATE page SET online = 1 WHERE id = ?", "online", 1);
			setPublished(user != null ? user.getId() : 0);
		}
	}

	/**
	 * Record the time and user of publishing the (saved) page
	 * @param userId user id
	 * @throws NodeException
	 */
	private void setPublished(int userId) throws NodeException {
		int now = t().getUnixTimestamp();

		DBUtils.executeUpdate("UPDATE page SET pdate = ?, publisher = ? WHERE id = ?", now, userId, id);
		data.put("pdate", now);
		data.put("publisher", userId);
	}

	/**
	 * Get the date of the last publishing
	 * @return date (timestamp 0 for never)
	 */
	public ContentNodeDate getPDate() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("pdate"), 0));
	}

	/**
	 * Get the user, who published the page last
	 * @return user or null
	 * @throws NodeException
	 */
	public SystemUser getPublisher() throws NodeException {
		return t().getObject(SystemUser.class, getField("publisher"));
	}

	/**
	 * Get the custom creation date, if set, else the creation date
	 * @return date
	 */
	public ContentNodeDate getCustomOrDefaultCDate() {
		return getCustomCDate().getIntTimestamp() > 0 ? getCustomCDate() : getCDate();
	}

	/**
	 * Get the custom edit date, if set, else the edit date
	 * @return date
	 */
	public ContentNodeDate getCustomOrDefaultEDate() {
		return getCustomEDate().getIntTimestamp() > 0 ? getCustomEDate() : getEDate();
	}

	/**
	 * Check whether publishing or taking offline was requested by a user and awaits approval
	 * @return true if queued
	 */
	public boolean isQueued() {
		return ObjectTransformer.getInt(getField("pub_queue"), 0) > 0 || ObjectTransformer.getInt(getField("off_queue"), 0) > 0;
	}

	/**
	 * Get the time of the queued publishing
	 * @return date (timestamp 0 for none)
	 */
	public ContentNodeDate getTimePubQueue() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("time_pub_queue"), 0));
	}

	/**
	 * Get the time of the queued taking offline
	 * @return date (timestamp 0 for none)
	 */
	public ContentNodeDate getTimeOffQueue() {
		return new ContentNodeDate(ObjectTransformer.getInt(getField("time_off_queue"), 0));
	}

	/**
	 * Remove the queued requests for publishing and taking offline (on {@link #save()})
	 */
	public void clearQueue() {
		setField("pub_queue", 0);
		setField("time_pub_queue", 0);
		setField("off_queue", 0);
		setField("time_off_queue", 0);
	}

	/**
	 * Remove the planned publishing (on {@link #save()})
	 */
	public void clearTimePub() {
		setField("time_pub", 0);
		setField("planned", getTimeOff().getIntTimestamp() > 0 ? 1 : 0);
	}

	/**
	 * Remove the planned taking offline (on {@link #save()})
	 */
	public void clearTimeOff() {
		setField("time_off", 0);
		setField("planned", getTimePub().getIntTimestamp() > 0 ? 1 : 0);
	}

	/**
	 * Move the (saved) page, with its language variants if requested, into the folder (and channel). Localized and
	 * inherited pages are not moved, neither without permission to delete the page and create pages in the folder.
	 * @param target target folder
	 * @param targetChannelId id of the target channel (0 for none)
	 * @param allLanguages true to move the language variants too
	 * @return result
	 * @throws NodeException
	 */
	public OpResult move(Folder target, int targetChannelId, boolean allLanguages) throws NodeException {
		List<Page> pages = new ArrayList<Page>();

		pages.add(this);
		if (allLanguages) {
			pages.addAll(getLanguageVariants(false));
		}
		for (Page page : pages) {
			OpResult check = page.checkMove(target, page.getLanguage());

			if (!check.isOK()) {
				return check;
			}
			Object folderId = page.getField("folder_id");

			page.setField("folder_id", target.getId());
			NodeObject obstructor = PageFactory.isFilenameAvailable(page);

			page.setField("folder_id", folderId);
			if (obstructor != null) {
				return OpResult.fail("The filename " + page.getFilename() + " of " + page + " is used by " + obstructor + " in " + target);
			}
		}
		for (Page page : pages) {
			page.setFolderId(target.getId());
			if (targetChannelId != ObjectTransformer.getInt(page.getField("channel_id"), 0)) {
				page.modifyChannelId(targetChannelId);
			}
			page.save();
		}
		return OpResult.OK;
	}

	/**
	 * Get the name of the page with the names of its folders, starting with the root folder of its node
	 * @return qualified name, like "Node/Folder/Page"
	 * @throws NodeException
	 */
	public String getQualifiedName() throws NodeException {
		StringBuilder name = new StringBuilder(getName());

		for (Folder folder = getFolder(); folder != null; folder = folder.getMother()) {
			name.insert(0, folder.getName() + "/");
		}
		return name.toString();
	}

	/**
	 * Get the publish path of the page (its folder's publish directory, or in a node publishing folders as
	 * segments the segments of the folder and its mothers), with the language code as first segment, when the
	 * node puts it into the path (node setting page_language_code "PATH")
	 * @param trailingSlash true to end the path with a slash
	 * @return path
	 * @throws NodeException
	 */
	public String getFullPublishPath(boolean trailingSlash) throws NodeException {
		Folder folder = getFolder();
		Node node = getNode();
		ContentLanguage language = getLanguage();
		StringBuilder path = new StringBuilder("/");

		if (node != null && language != null && "PATH".equals(ObjectTransformer.getString(node.getField("page_language_code"), null))) {
			path.append(language.getCode()).append('/');
		}
		for (String segment : folder.getPublishPath().split("/")) {
			if (!segment.isEmpty()) {
				path.append(segment).append('/');
			}
		}
		return trailingSlash || path.length() == 1 ? path.toString() : path.substring(0, path.length() - 1);
	}

	/**
	 * Set the folder
	 * @param folderId folder id
	 */
	public void setFolderId(Integer folderId) {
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
		setField("content_id", contentId);
	}

	/**
	 * Set the template
	 * @param templateId template id
	 * @param syncTags true to add content tags (same name, construct, enabled flag, copied values) for the editable tags of the template,
	 *        that the content does not have (stored by {@link #save()})
	 * @throws NodeException
	 */
	public void setTemplateId(Object templateId, boolean syncTags) throws NodeException {
		setField("template_id", ObjectTransformer.getInteger(templateId, 0));
		if (syncTags && getTemplate() != null) {
			for (TemplateTag tag : getTemplate().getTags().values()) {
				if (tag.isPublic() && !getContent().getContentTags().containsKey(tag.getName())) {
					ContentTag contentTag = new ContentTag();

					tag.copyValuesTo(contentTag);
					getContent().getContentTags().put(tag.getName(), contentTag);
				}
			}
		}
	}

	/**
	 * Set the template
	 * @param templateId template id
	 * @throws NodeException
	 */
	public void setTemplateId(Integer templateId) throws NodeException {
		setTemplateId(templateId, true);
	}

	/**
	 * Get the template id
	 * @return template id
	 */
	public Integer getTemplateId() {
		return ObjectTransformer.getInteger(getField("template_id"), 0);
	}

	/**
	 * Get the folder id
	 * @return folder id
	 */
	public Integer getFolderId() {
		return ObjectTransformer.getInteger(getField("folder_id"), 0);
	}

	/**
	 * Get the content id
	 * @return content id
	 */
	private int getContentId() {
		return ObjectTransformer.getInt(getField("content_id"), 0);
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
	 * Set the filename
	 * @param filename filename
	 * @return the former filename
	 */
	public String setFilename(String filename) {
		String old = getFilename();

		setField("filename", filename);
		return old;
	}

	/**
	 * Set the filename
	 * @param filename filename
	 * @return the former filename
	 */
	public String setFileName(String filename) {
		return setFilename(filename);
	}

	/**
	 * Get the filename
	 * @return filename
	 */
	public String getFileName() {
		return getFilename();
	}

	/**
	 * Set the priority
	 * @param priority priority
	 * @return the former priority
	 */
	public int setPriority(int priority) {
		int old = getPriority();

		setField("priority", priority);
		return old;
	}

	/**
	 * Set the language
	 * @param language language
	 */
	public void setLanguage(ContentLanguage language) {
		setField("contentgroup_id", language.getId());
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
	 * @return language variants
	 * @throws NodeException
	 */
	public List<Page> getLanguageVariants() throws NodeException {
		return getLanguageVariants(false);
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
	 * Publish the (saved) page now: the published version is created and the page's tasks that complete on publish are
	 * marked when the transaction is committed
	 * @throws NodeException
	 */
	public void publish() throws NodeException {
		updateState("UPDATE page SET online = 1, modified = 0, planned = 0, status = 1 WHERE id = ?", "online", 1);
		setPublished(t().getUserId());
		t().addTransactional(new TransactionalCreatePageVersion(this, true, null));
		t().addTransactional(new OnPublish(id));
		data.put("modified", 0);
		data.put("planned", 0);
		data.put("status", 1);
	}

	/**
	 * Get the versions of the page, the current version first
	 * @return versions
	 * @throws NodeException
	 */
	public NodeObjectVersion[] getVersions() throws NodeException {
		return loadVersions(TYPE_PAGE);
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
		data.put("planned", 1);
		data.put("status", 6);
		PageFactory.publishVersion(TYPE_PAGE, id, null);
	}

	/**
	 * Take the (saved) page offline now
	 * @throws NodeException
	 */
	public void takeOffline() throws NodeException {
		updateState("UPDATE page SET online = 0, status = 3 WHERE id = ?", "online", 0);
		data.put("status", 3);
		PageFactory.setPublishedVersion(TYPE_PAGE, id, false);
	}

	/**
	 * Plan taking the (saved) page offline at the time
	 * @param timestamp time of taking offline
	 * @throws NodeException
	 */
	public void takeOffline(int timestamp) throws NodeException {
		updateState("UPDATE page SET time_off = ?, planned = 1 WHERE id = ?", "time_off", timestamp);
		data.put("planned", 1);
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
		return save(true);
	}

	/**
	 * Save the page with its object tags
	 * @param createVersion true to create a version of the page, when anything was written
	 * @return true if anything was written
	 * @throws NodeException
	 */
	public boolean save(boolean createVersion) throws NodeException {
		boolean contentModified = false;

		if (isEmptyId(id) || modifiedData.containsKey("filename") || modifiedData.containsKey("folder_id")) {
			makeFilenameUnique();
		}

		if (newContent != null || isEmptyId(id)) {
			contentModified = getContent().save();
			setContentId(ObjectTransformer.getInt(newContent.getId(), 0));
			newContent = null;
		}
		boolean modified = super.save();

		modified = saveObjectTags(TYPE_PAGE) || modified || contentModified;
		if (modified && createVersion) {
			PageFactory.createPageVersion(this, false, null);
			PageFactory.recalculateModifiedFlag(this);
			data.put("modified", DBUtils.select("SELECT modified FROM page WHERE id = ?", st -> st.setInt(1, id), DBUtils.firstInt("modified")));
		}
		return modified;
	}

	/**
	 * Make the filename of the page unique under the publish path of its folder: a page without filename gets a
	 * suggested one, a used filename gets a number added to its first part (e.g. page1.html)
	 * @throws NodeException
	 */
	protected void makeFilenameUnique() throws NodeException {
		String filename = getFilename();

		if (getFolder() == null) {
			return;
		}
		if (ObjectTransformer.isEmpty(filename)) {
			if (!ObjectTransformer.isEmpty(getName())) {
				setFilename(PageFactory.suggestFilename(this));
			}
			return;
		}
		int dot = filename.indexOf('.') > 0 ? filename.indexOf('.') : filename.length();

		for (int i = 1; PageFactory.isFilenameAvailable(this) != null; i++) {
			setFilename(filename.substring(0, dot) + i + filename.substring(dot));
		}
	}

	/**
	 * Get the content of the page
	 * @return content
	 */
	public Content getContent() {
		return newContent != null ? newContent : (newContent = new Content(getContentId()));
	}

	/**
	 * Get the channel, the page was created in
	 * @return channel or null
	 * @throws NodeException
	 */
	public Node getChannel() throws NodeException {
		return Disinheritable.super.getChannel();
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
		return ObjectTransformer.getString(getField("name"), null);
	}

	public String getFilename() {
		return ObjectTransformer.getString(getField("filename"), null);
	}

	/**
	 * Get the folder
	 * @return folder
	 * @throws NodeException
	 */
	public Folder getFolder() throws NodeException {
		return t().getObject(Folder.class, getFolderId());
	}

	/**
	 * Get the template
	 * @return template
	 * @throws NodeException
	 */
	public Template getTemplate() throws NodeException {
		return t().getObject(Template.class, getTemplateId());
	}

	/**
	 * Get the language id
	 * @return language id, 0 for none
	 */
	public Integer getLanguageId() {
		return ObjectTransformer.getInteger(getField("contentgroup_id"), 0);
	}

	/**
	 * Get the language
	 * @return language or null
	 * @throws NodeException
	 */
	public ContentLanguage getLanguage() throws NodeException {
		return getLanguageId() > 0 ? t().getObject(ContentLanguage.class, getLanguageId()) : null;
	}

	/**
	 * Get the content tags of the page
	 * @return content tags
	 * @throws NodeException
	 */
	public List<ContentTag> getContentTags() throws NodeException {
		return loadObjects(ContentTag.class, "SELECT id FROM contenttag WHERE content_id = ? ORDER BY id", getContentId());
	}

	/**
	 * Get the content tag with the given name
	 * @param tagName tag name
	 * @return content tag or null
	 * @throws NodeException
	 */
	public ContentTag getContentTag(String tagName) throws NodeException {
		return getContent().getContentTag(tagName);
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
	 * Delete the page at once with its object tags, versions and its content tags (unless other pages share its content)
	 * @throws NodeException
	 */
	@Override
	protected void performDelete() throws NodeException {
		int sharing = DBUtils.select("SELECT COUNT(*) c FROM page WHERE content_id = ? AND id != ?", st -> {
			st.setInt(1, getContentId());
			st.setInt(2, id);
		}, DBUtils.firstInt("c"));

		if (sharing == 0) {
			for (ContentTag tag : getContentTags()) {
				tag.delete();
			}
			DBUtils.executeUpdate("DELETE FROM content WHERE id = ?", getContentId());
		}
		for (ObjectTag tag : getObjectTags().values()) {
			tag.delete();
		}
		DBUtils.executeUpdate("DELETE FROM nodeversion WHERE o_type = ? AND o_id = ?", TYPE_PAGE, id);
		super.performDelete();
	}

	@Override
	public boolean isWastebinType() {
		return true;
	}

	@Override
	public Object getProperty(String key) {
		try {
			switch (key) {
			case "name":
				return getName();
			case "filename":
				return getFilename();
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
