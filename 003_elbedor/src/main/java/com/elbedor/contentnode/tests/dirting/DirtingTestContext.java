package com.elbedor.contentnode.tests.dirting;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.testutils.database.SQLUtils;

import java.util.Properties;

/**
 * Context of the dirting tests: the test context on the content server database
 */
public class DirtingTestContext extends ContentNodeTestContext {

	/**
	 * Create an instance
	 * @param startTransaction true to start a transaction
	 * @throws NodeException
	 */
	public DirtingTestContext(boolean startTransaction) throws NodeException {
		super(startTransaction, new Properties());
	}

	/**
	 * Create utils of the content server database
	 * @return SQL utils
	 */
	public SQLUtils createNodeDBSQLUtils() {
		return getDBSQLUtils();
	}
}
