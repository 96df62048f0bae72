package com.elbedor.contentnode.tests.publish.mccr;

import com.elbedor.contentnode.testutils.DBTestContext;

import org.junit.ClassRule;

/**
 * Base of the tests of publishing into multichannelling content repositories: the test data of
 * {@link PublishingTestDataHelper} (master and channel with objects for every combination of
 * online status, inheritance and object type), made in the database of the test context
 */
public class AbstractMCCRPublishingSandboxTest extends PublishingTestDataHelper {

	/**
	 * Context of the tests
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Set up the test data in the database of the test context
	 * @param runPublishProcess true to run the initial publish process
	 * @param instantPublishing true for instant publishing
	 * @throws Exception
	 */
	@Override
	public void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {
		context = testContext.getContext();
		super.setUpTestData(runPublishProcess, instantPublishing);
	}
}
