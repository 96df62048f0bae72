package com.elbedor.contentnode.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.ContentNodeFixture;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test that a {@link Trx} on the content server database commits on success and rolls back
 * otherwise.
 */
public class TrxTest {

	private final static String COMMITTED = "trxtest.committed";

	private final static String ROLLED_BACK = "trxtest.rolledback";

	/**
	 * Point the configuration at the webapp's conf folder, create the schema and remove old rows
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		if (System.getProperty("com.elbedor.portalnode.confpath") == null) {
			System.setProperty("com.elbedor.portalnode.confpath", "001_elbedor/src/main/webapp/WEB-INF/conf");
		}
		try (Trx trx = new Trx()) {
			ContentNodeFixture.loadSchema();
			DBUtils.executeUpdate("DELETE FROM nodesetup WHERE name IN (?, ?)", COMMITTED, ROLLED_BACK);
			trx.success();
		}
	}

	/**
	 * A successful Trx commits its row, one without success() is rolled back
	 */
	@Test
	public void testCommitAndRollback() throws Exception {
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("INSERT INTO nodesetup (name, intvalue) VALUES (?, ?)", COMMITTED, 1);
			trx.success();
		}
		try (Trx trx = new Trx()) {
			DBUtils.executeUpdate("INSERT INTO nodesetup (name, intvalue) VALUES (?, ?)", ROLLED_BACK, 2);
		}
		assertNull("No transaction must be left current", TransactionManager.getCurrentTransactionOrNull());

		try (Trx trx = new Trx()) {
			Set<String> names = DBUtils.select("SELECT name FROM nodesetup WHERE name IN (?, ?)", st -> {
				st.setString(1, COMMITTED);
				st.setString(2, ROLLED_BACK);
			}, rs -> {
				Set<String> found = new HashSet<>();
				while (rs.next()) {
					found.add(rs.getString("name"));
				}
				return found;
			});
			assertEquals(Collections.singleton(COMMITTED), names);
			trx.success();
		}
	}
}
