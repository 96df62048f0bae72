package com.elbedor.contentnode.tests.productivepublisher;

import com.elbedor.contentnode.tests.productivepublisher.comparator.PublishComparator;
import com.elbedor.contentnode.tests.publish.CRComparator;

import java.util.Properties;

import org.junit.Ignore;

/**
 * Performs some tests on the content repositories
 * containing a full publish run.
 */
@Ignore("This test is disabled because it needs an obsolete tool running on dev6.")
public class ProductivePublisherCompareTest extends ProductivePublisherAbstractTest {
	/**
	 * With true, doFullPublish writes into the reference CR instead of the test CR. The same flag
	 * is passed to PublishComparator.start.
	 */
	private static final boolean RECORD_REFERENCE_FLAG = false;

	@Override
	public Properties getNodeProperties() {
		return loadProperties("node.conf.properties");
	}

	@Override
	public Properties getTestProperties() {
		return loadProperties("compareTestNodeDB.properties");
	}

	@Override
	public Properties getCRProperties() {
		return loadProperties("customCRDB.properties");
	}

	@Override
	public Properties getCRReferenceProperties() {
		return loadProperties("customCRReferenceDB.properties");
	}

	/**
	 * Performs a full publish-run on all pages in the system, compares the
	 * created content repository with a reference content repository
	 */
	public void testMultiThreadFullPublish() throws Exception {
		// Every published page is set back to to-be-published, and the CR is emptied before the
		// run.
		prepareFullCleanPublish();
		clearCR(getCRProperties());

		doFullPublish(getTestProperties(), true, RECORD_REFERENCE_FLAG);

		// comparing data
		PublishComparator comparator = new PublishComparator(getTestProperties());

		comparator.start(RECORD_REFERENCE_FLAG);

		Properties crComparatorProperties = new Properties();
		String currentReferenceFile = "";
		// Compares the CR written by this run against the reference CR.
		CRComparator crComparator = new CRComparator(getCRProperties(), getCRReferenceProperties(),
				crComparatorProperties, currentReferenceFile);

		crComparator.doFullCompare();
	}
}
