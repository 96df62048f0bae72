package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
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

/**
 * A page: its content tags, rendered with its template, in a folder and a language.
 */
public class Page extends AbstractContentObject implements IndexableNodeObject {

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
