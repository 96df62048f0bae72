/*
 * A parameterized base for instant publishing sandbox tests: each run gets an online status,
 * inheritance kind and object type, turns on instant_cr_publishing before each test, and predicts
 * whether the object belongs in master or channel.
 */
package com.elbedor.contentnode.tests.publish.mccr;

import com.elbedor.contentnode.testutils.LicenseHelper;

import java.util.Collection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runners.Parameterized;

/**
 * Abstract base class for Test classes in mccr tests.
 */
public class AbstractInstantPublishingSandboxTest extends AbstractMCCRPublishingSandboxTest {

	/**
	 * The name pattern labels runs by the three constructor arguments, in constructor order.
	 */
	@Parameterized.Parameters(name = "{index}: onlineStatus {0}, inheritance {1}, objectType {2}")
	public static Collection<Object[]> data() {
		return getTestParameters();
	}

	@BeforeClass
	public static void setupLicense() throws Exception {
		LicenseHelper.init();
	}

	@Before
	public void setUp() throws Exception {
		// set the preference
		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature("instant_cr_publishing", true);

		// Runs after the feature is set, so the test data is built with it on.
		setUpTestData(false, true);
	}

	protected MCSetting onlineStatus;

	protected Inheritance inheritance;

	protected ObjectType objectType;

	public AbstractInstantPublishingSandboxTest(MCSetting onlineStatus, Inheritance inheritance, ObjectType objectType) {
		this.onlineStatus = onlineStatus;
		this.inheritance = inheritance;
		this.objectType = objectType;
	}

	protected boolean isObjectExpectedInMaster(MCSetting onlineStatus, Inheritance inheritance, boolean delete) {
		switch (inheritance) {
		case INHERITED:
			if (delete) {
				return false;
			} else {
				// An inherited object is expected in the master when it is online there (MASTER or
				// BOTH); CHANNEL gives false.
				return onlineStatus == MCSetting.MASTER || onlineStatus == MCSetting.BOTH;
			}
		// A local object is never expected in the master.
		case LOCAL:
			return false;
		// Unlike INHERITED, the delete flag is ignored here.
		case LOCALIZED:
			return onlineStatus == MCSetting.MASTER || onlineStatus == MCSetting.BOTH;
		}
		return false;
	}

	protected boolean isObjectExpectedInChannel(MCSetting onlineStatus, Inheritance inheritance, boolean delete) {
		switch (inheritance) {
		case INHERITED:
			return false;
		case LOCAL:
			if (delete) {
				return false;
			} else {
				return onlineStatus == MCSetting.CHANNEL;
			}
		// Deleting a localized object flips channel expectations: MASTER and CHANNEL swap, while
		// BOTH stays true.
		case LOCALIZED:
			if (delete) {
				return onlineStatus == MCSetting.MASTER || onlineStatus == MCSetting.BOTH;
			} else {
				return onlineStatus == MCSetting.CHANNEL || onlineStatus == MCSetting.BOTH;
			}
		}
		return false;
	}
}
