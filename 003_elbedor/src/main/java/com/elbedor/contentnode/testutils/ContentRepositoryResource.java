package com.elbedor.contentnode.testutils;

import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.database.TestDatabase;
import com.elbedor.testutils.database.pool.TestDatabaseRepository;

import org.junit.rules.ExternalResource;

/**
 * JUnit rule providing a new content repository database (with the content repository schema)
 * on the test database server for the test; the database is removed after the test
 */
public class ContentRepositoryResource extends ExternalResource {

	/**
	 * Utils of the content repository database
	 */
	protected SQLUtils crTestUtils;

	@Override
	protected void before() throws Throwable {
		TestDatabase database = TestDatabaseRepository.getMySQLNewStableDatabase();
		database.setRandomDatabasename("cr");
		crTestUtils = SQLUtilsFactory.getSQLUtils(database);
		crTestUtils.connectWithoutSelectingDatabase();
		crTestUtils.createCRDatabase(getClass());
	}

	@Override
	protected void after() {
		if (crTestUtils != null) {
			try {
				try {
					crTestUtils.removeDatabase();
				} finally {
					crTestUtils.disconnectDatabase();
				}
			} catch (Exception e) {
				throw new IllegalStateException("Could not remove the content repository database", e);
			} finally {
				crTestUtils = null;
			}
		}
	}

	/**
	 * Get the utils of the content repository database
	 * @return utils
	 */
	public SQLUtils getCRTestUtils() {
		return crTestUtils;
	}
}
