package com.elbedor.contentnode.tests.productivepublisher;

import com.elbedor.contentnode.tests.productivepublisher.comparator.ProductivePublishAbortComparator;
import com.elbedor.contentnode.tests.productivepublisher.control.PublishControllerException;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.db.ResultProcessor;
import com.elbedor.lib.log.NodeLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import junit.framework.TestCase;

import org.junit.Ignore;

/**
 * Test, if the publisher clear all publish entries after an aborting publish run
 */
@Ignore
public class ProductivePublisherAbortTest extends ProductivePublisherAbstractTest {

	private static NodeLogger logger = NodeLogger.getNodeLogger(ProductivePublisherAbortTest.class);

	public void testPublisherAbort() throws Exception {
		// preprare the comparator
		ProductivePublishAbortComparator comparator = new ProductivePublishAbortComparator(getTestProperties());

		// prepare the data set
		prepareFullCleanPublish();
		clearCR(getCRProperties());

		// this is white box testing, so we need the reference. (we have to also use the same properties as the testdb
		logger.info("Recording DB-state before publisher starts, this may take a while.");
		// The reference is recorded after the data set is prepared and the CR cleared, but before
		// publishing, so the comparison checks that the aborted run left the page, publish and
		// dependencymap2 tables as they were.
		comparator.recordTempReference();

		// start a thread with the aborter
		Thread aborterThread = new Thread(new Aborter());
		aborterThread.setDaemon(true);

		// now create a publish job that will be aborted after it started
		aborterThread.start();

		// The aborter thread is started first so that it is already polling when page rendering
		// begins.
		doFullPublish(getTestProperties(), true, false);
		// Waits ten seconds before the checks, so the checks run no sooner than that after
		// doFullPublish returns.
		Thread.sleep(10000);

		// test the data set of the database (are there some missing records)
		comparator.compareWithReference();

		// check the contents of the content repository. It should be empty
		SQLHandle crSQLHandle = new SQLHandle("cr");

		crSQLHandle.init(getCRProperties());

		DB.query(crSQLHandle.getDBHandle(), "select count(*) c from contentmap", new ResultProcessor() {

			public void takeOver(ResultProcessor processor) {
			}

			public void process(ResultSet rs) throws SQLException {
				// A count(*) query always yields exactly one row, so first() returning false means
				// the result could not be read at all.
				TestCase.assertTrue("Cannot check content repository after an aborted publish run.", rs.first());
				TestCase.assertEquals("Content repository must be empty after an aborted publish.", 0, rs.getInt("c"));
			}

		});

		comparator.removeTempReferences();
		unmarkRepublish();
	}

	/**
	 * Aborts a publish run, once it starts to render the pages
	 */
	private class Aborter implements Runnable {

		@Override
		public void run() {
			try {
				// The loop ends only when the count is positive and lower than at the previous
				// poll, meaning at least one page has been rendered. A count that is unchanged,
				// zero or negative keeps it polling once a second.
				long pagesLeft = publishController.getPagesLeft();
				long pagesLeftOld = pagesLeft;

				while (true) {
					pagesLeftOld = pagesLeft;
					pagesLeft = publishController.getPagesLeft();
					// when there is something to render and it was decreased we can stop
					if (pagesLeft > 0 && pagesLeft < pagesLeftOld) {
						break;
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt ends the polling, but stop() below is still sent.
						break;
					}
				}

				publishController.stop();
			} catch (PublishControllerException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public Properties getCRProperties() {
		return loadProperties("customCRDB.properties");
	}

	@Override
	public Properties getCRReferenceProperties() {
		return loadProperties("customCRReferenceDB.properties");
	}

	@Override
	public Properties getNodeProperties() {
		return loadProperties("node.conf.properties");
	}

	@Override
	public Properties getTestProperties() {
		return loadProperties("abortTestNodeDB.properties");
	}

}
