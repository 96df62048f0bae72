package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.object.Content;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.MarkupLanguage;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Template;
import com.elbedor.lib.db.SimpleResultProcessor;
import com.elbedor.lib.db.TableVersion;

import java.util.List;
import com.elbedor.contentnode.object.Page;

/**
 * Factory of pages.
 */
public class PageFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public PageFactory(String configKey) {
		super(configKey);
		provide(Page.class, Page.TYPE_PAGE, "page", Page::new);
		provide(Content.class, Content.TYPE_CONTENT, "content", Content::new);
	}

	/**
	 * Suggest an available filename for the page: its name (characters other than letters, digits, ".", "_"
	 * and "-" become "-"), the code of its language and the extension of its template's markup language,
	 * with a number added to the name, while the filename is not available
	 * @param page page
	 * @return filename
	 * @throws NodeException
	 */
	public static String suggestFilename(Page page) throws NodeException {
		String name = ObjectTransformer.getString(page.getName(), "").trim().replaceAll("[^A-Za-z0-9._\\-]+", "-");
		ContentLanguage language = page.getLanguage();
		Template template = page.getTemplate();
		MarkupLanguage ml = template != null ? template.getMarkupLanguage() : null;
		String suffix = (language != null ? "." + language.getCode() : "") + (ml != null && ml.getExtension() != null ? "." + ml.getExtension() : "");
		String oldFilename = page.getFilename();

		try {
			String filename = name + suffix;

			for (int i = 1; ; i++) {
				page.setFilename(filename);
				if (isFilenameAvailable(page) == null) {
					return filename;
				}
				filename = name + i + suffix;
			}
		} finally {
			page.setFilename(oldFilename);
		}
	}

	/**
	 * Check whether the filename of the page is available: no other page or file is published under the same
	 * path (the publish directory of its folder in the same node) with the same filename (ignoring the case)
	 * @param page page
	 * @return the object using the filename, null if it is available
	 * @throws NodeException
	 */
	public static NodeObject isFilenameAvailable(Page page) throws NodeException {
		Folder folder = page.getFolder();

		return folder != null && page.getFilename() != null ? FolderFactory.getObjectUsingFilename(folder, page.getFilename(), page) : null;
	}

	/**
	 * Create a version of the page: the rows of the page and of its content (tags, values, overviews) that changed are
	 * copied into their version tables, and the version is written to nodeversion: a published version gets the next
	 * major number (e.g. 2.0) and is marked as published, another version the next minor number (e.g. 1.1)
	 * @param page page
	 * @param publishedVersion true for a published version
	 * @param userId user creating the version, null for the user of the transaction
	 * @throws NodeException
	 */
	public static void createPageVersion(Page page, boolean publishedVersion, Integer userId) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		String user = String.valueOf(userId != null ? userId : t.getUserId());
		TableVersion[] versions = getPageTableVersions();

		versions[0].createVersion(page.getId(), t.getUnixTimestamp(), user);
		for (int i = 1; i < versions.length; i++) {
			versions[i].createVersion(ObjectTransformer.getInt(page.getField("content_id"), 0), t.getUnixTimestamp(), user);
		}
		createVersion(Page.TYPE_PAGE, page.getId(), publishedVersion, userId);
		if (publishedVersion) {
			setPublishedVersion(Page.TYPE_PAGE, page.getId(), true);
		}
	}

	/**
	 * Restore the version of the page that was valid at the time: the tags, values and overviews of its content are set
	 * back through their table versions (keeping their global ids), and the page gets the name of the version
	 * @param page page
	 * @param timestamp time of the version
	 * @return false if the page has no version at that time
	 * @throws NodeException
	 */
	public static boolean restorePageVersion(Page page, int timestamp) throws NodeException {
		TableVersion[] versions = getPageTableVersions();
		SimpleResultProcessor pageVersion = versions[0].getVersionData(page.getId(), timestamp);

		if (pageVersion.size() == 0) {
			return false;
		}
		for (int i = 1; i < versions.length; i++) {
			// tags and values have global ids (the overviews have none)
			if (i < 3) {
				versions[i].addRestoreProcessor(new PreserveGlobalIdRestoreProcessor());
			}
			versions[i].restoreVersion(ObjectTransformer.getInt(page.getField("content_id"), 0), timestamp);
		}
		DBUtils.executeUpdate("UPDATE page SET name = ? WHERE id = ?", pageVersion.iterator().next().getString("name"), page.getId());
		return true;
	}

	/**
	 * Get the table versions of a page: the page (selected by the page's id), then the tags, values and overviews
	 * (ds, ds_obj) of its content (selected by the content's id)
	 * @return table versions working in the current transaction
	 */
	protected static TableVersion[] getPageTableVersions() {
		String[][] tables = { { "page", null, "elbedor_main.id = ?" }, { "contenttag", null, "elbedor_main.content_id = ?" },
				{ "value", "contenttag", "contenttag.content_id = ?" }, { "ds", "contenttag", "contenttag.content_id = ?" },
				{ "ds_obj", "contenttag", "contenttag.content_id = ?" } };
		TableVersion[] versions = new TableVersion[tables.length];

		for (int i = 0; i < tables.length; i++) {
			versions[i] = new TableVersion(true);
			versions[i].setTable(tables[i][0]);
			if (tables[i][1] != null) {
				versions[i].setJoin(tables[i][1], "id", "contenttag_id");
			}
			versions[i].setWherePart(tables[i][2]);
		}
		return versions;
	}

	/**
	 * Create a version of an object (table nodeversion) at the time of the transaction: a major version gets the
	 * next major number (e.g. 2.0), another version the next minor number (e.g. 1.1). A version of the object
	 * with the same time is replaced.
	 * @param ttype T_TYPE of the object
	 * @param objectId id of the object
	 * @param major true for a major version
	 * @param userId user creating the version, null for the user of the transaction
	 * @return number of the created version
	 * @throws NodeException
	 */
	public static String createVersion(int ttype, int objectId, boolean major, Integer userId) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		int now = t.getUnixTimestamp();

		DBUtils.executeUpdate("DELETE FROM nodeversion WHERE o_type = ? AND o_id = ? AND timestamp = ?", ttype, objectId, now);
		String last = DBUtils.select("SELECT nodeversion FROM nodeversion WHERE o_type = ? AND o_id = ? ORDER BY timestamp DESC, id DESC LIMIT 1", st -> {
			st.setInt(1, ttype);
			st.setInt(2, objectId);
		}, rs -> rs.next() ? rs.getString(1) : null);
		int majorNumber = 0;
		int minorNumber = 0;
		if (last != null && last.matches("\\d+\\.\\d+")) {
			majorNumber = Integer.parseInt(last.substring(0, last.indexOf('.')));
			minorNumber = Integer.parseInt(last.substring(last.indexOf('.') + 1));
		}
		String number = major ? (majorNumber + 1) + ".0" : majorNumber + "." + (minorNumber + 1);
		DBUtils.executeUpdate("INSERT INTO nodeversion (timestamp, user_id, o_type, o_id, nodeversion) VALUES (?, ?, ?, ?, ?)", now,
				userId != null ? userId : t.getUserId(), ttype, objectId, number);
		return number;
	}

	/**
	 * Make the current version of the object a major version (creating one, if the last version is no major
	 * version) and mark it as published
	 * @param ttype T_TYPE of the object
	 * @param objectId id of the object
	 * @param online true if the object is published now, false if it is offline, null to leave the published version
	 * @throws NodeException
	 */
	public static void publishVersion(int ttype, int objectId, Boolean online) throws NodeException {
		String last = DBUtils.select("SELECT nodeversion FROM nodeversion WHERE o_type = ? AND o_id = ? ORDER BY timestamp DESC, id DESC LIMIT 1", st -> {
			st.setInt(1, ttype);
			st.setInt(2, objectId);
		}, rs -> rs.next() ? rs.getString(1) : null);

		if (last == null || !last.endsWith(".0")) {
			createVersion(ttype, objectId, true, null);
		}
		if (online != null) {
			setPublishedVersion(ttype, objectId, online);
		}
	}

	/**
	 * Mark the last version of the object as the published one (or, when taken offline, none)
	 * @param ttype T_TYPE of the object
	 * @param objectId id of the object
	 * @param online true when the object is online
	 * @throws NodeException
	 */
	public static void setPublishedVersion(int ttype, int objectId, boolean online) throws NodeException {
		DBUtils.executeUpdate("UPDATE nodeversion SET published = 0 WHERE o_type = ? AND o_id = ?", ttype, objectId);
		if (online) {
			DBUtils.executeUpdate("UPDATE nodeversion SET published = 1 WHERE o_type = ? AND o_id = ? ORDER BY timestamp DESC, id DESC LIMIT 1", ttype, objectId);
		}
	}

	/**
	 * Set the modified flag of the page: modified when its last version is no published (major) version
	 * @param page page
	 * @throws NodeException
	 */
	public static void recalculateModifiedFlag(Page page) throws NodeException {
		String last = DBUtils.select("SELECT nodeversion FROM nodeversion WHERE o_type = ? AND o_id = ? ORDER BY timestamp DESC, id DESC LIMIT 1", st -> {
			st.setInt(1, Page.TYPE_PAGE);
			st.setInt(2, page.getId());
		}, rs -> rs.next() ? rs.getString(1) : null);
		boolean modified = last != null && !last.endsWith(".0");
		DBUtils.executeUpdate("UPDATE page SET modified = ? WHERE id = ?", modified ? 1 : 0, page.getId());
	}
}
