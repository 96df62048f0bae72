package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Content;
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
	 * Create a version of the page (table nodeversion): a published version gets the next major
	 * number (e.g. 2.0), another version the next minor number (e.g. 1.1)
	 * @param page page
	 * @param publishedVersion true for a published version
	 * @param userId user creating the version, null for the user of the transaction
	 * @throws NodeException
	 */
	public static void createPageVersion(Page page, boolean publishedVersion, Integer userId) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		String last = DBUtils.select("SELECT nodeversion FROM nodeversion WHERE o_type = ? AND o_id = ? ORDER BY timestamp DESC, id DESC LIMIT 1", st -> {
			st.setInt(1, Page.TYPE_PAGE);
			st.setInt(2, page.getId());
		}, rs -> rs.next() ? rs.getString(1) : null);
		int major = 0;
		int minor = 0;
		if (last != null && last.matches("\\d+\\.\\d+")) {
			major = Integer.parseInt(last.substring(0, last.indexOf('.')));
			minor = Integer.parseInt(last.substring(last.indexOf('.') + 1));
		}
		String number = publishedVersion ? (major + 1) + ".0" : major + "." + (minor + 1);
		DBUtils.executeUpdate("INSERT INTO nodeversion (timestamp, user_id, o_type, o_id, nodeversion) VALUES (?, ?, ?, ?, ?)", t.getUnixTimestamp(),
				userId != null ? userId : t.getUserId(), Page.TYPE_PAGE, page.getId(), number);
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
