package com.elbedor.contentnode.tests.productivepublisher;

import com.elbedor.lib.db.DB;
import com.elbedor.lib.db.DBHandle;

import java.sql.SQLException;

/**
 * Helper utils for changing published to to-be-published marks and vica-versa.
 */
public class ProductivePublisherTestUtils {
	private DBHandle dbHandle;

	public ProductivePublisherTestUtils(DBHandle dbHandle) {
		this.dbHandle = dbHandle;
	}

	/**
	 * Makes all pages in the database to be published next. This corresponds to
	 * the result of a content-import.
	 * 
	 * @throws SQLException
	 */
	public void markRepublishAll() throws SQLException {
		// Status 2 becomes 1, meaning published becomes to-be-published. Pages in other states are
		// left unchanged.
		DB.update(dbHandle, "UPDATE page SET status=1 WHERE status=2", null);
	}

	/**
	 * Marks count pages to be to-be-published again.
	 * 
	 * @param count
	 * @throws SQLException
	 */
	public void markRepublish(int count) throws SQLException {
		// With no ORDER BY, which pages LIMIT picks is unspecified. The count is concatenated into
		// the SQL text.
		DB.update(dbHandle, "UPDATE page SET status=1 WHERE status=2 limit " + count, null);
	}

	/**
	 * Unmarks all pages.
	 * 
	 * @throws SQLException
	 */
	public void unmarkRepublish() throws SQLException {
		// Every status-1 page is reset, including pages marked before the test ran.
		DB.update(dbHandle, "UPDATE page SET status=2 WHERE status=1", null);
	}

	/**
	 * Clears the publish table.
	 * @throws SQLException
	 */
	public void clearPublishTable() throws SQLException {
		// Deletes all rows, with no filter.
		DB.update(dbHandle, "DELETE FROM publish", null);
	}

	/**
	 * Removes all dependencies.
	 * 
	 * @throws SQLException
	 */
	public void clearDependencyMap2() throws SQLException {
		DB.update(dbHandle, "DELETE FROM dependencymap2", null);
	}
}
