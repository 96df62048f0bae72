/*
 * Partial-publish comparison test: it marks five published pages for republishing, clears the
 * publish and dependency tables, empties the content repository, runs a multithreaded publish and
 * then compares the results. It differs from the full-compare test only in its test-database and
 * reference-CR property files.
 */
package com.elbedor.contentnode.tests.productivepublisher;

import com.elbedor.contentnode.tests.productivepublisher.comparator.PublishComparator;
import com.elbedor.contentnode.tests.publish.CRComparator;

import java.util.Properties;

import org.junit.Ignore;

/**
 * Tests the content repository after a partial published run.
 */
@Ignore("This test is not runnable since it required a remote tool on dev6.")
public class ProductivePublisherPartialCompareTest extends ProductivePublisherAbstractTest {
	/**
	 * False makes doFullPublish use getCRProperties and passes false to the comparator.
	 */
	private static final boolean RECORD_REFERENCE_FLAG = false;

	@Override
	public Properties getTestProperties() {
		return loadProperties("partialCompareTestNodeDB.properties");
	}

	@Override
	public Properties getCRReferenceProperties() {
		return loadProperties("partialCustomCRReferenceDB.properties");
	}

	@Override
	public Properties getNodeProperties() {
		return loadProperties("node.conf.properties");
	}

	@Override
	public Properties getCRProperties() {
		return loadProperties("customCRDB.properties");
	}
	

	public void testMultiThreadFullPublish() throws Exception {
		// Only five pages are set back to status 1, so the run republishes a subset.
		this.preparePartialPublish(5);
		clearCR(getCRProperties());

		// Despite the method name, this publishes only the pages marked above.
		doFullPublish(getTestProperties(), true, RECORD_REFERENCE_FLAG);

		// comparing data
		PublishComparator comparator = new PublishComparator(getTestProperties());

		comparator.start(RECORD_REFERENCE_FLAG);

		Properties crComparatorProperties = new Properties();
		// The CRComparator gets an empty reference file name and empty extra properties.
		String currentReferenceFile = "";
		CRComparator crComparator = new CRComparator(getCRProperties(), getCRReferenceProperties(),
				crComparatorProperties, currentReferenceFile);
		crComparator.doFullCompare();
	}
}
