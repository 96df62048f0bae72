package com.elbedor.contentnode.tests.productivepublisher.performance;

import com.elbedor.contentnode.publish.PublishThreadInfo;
import com.elbedor.contentnode.tests.productivepublisher.control.PublishControllerException;
import com.elbedor.contentnode.tests.productivepublisher.control.RemotePublishController;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.performance.ExtendedTestResult;
import com.elbedor.testutils.performance.PerformanceDataHandle;
import com.elbedor.testutils.performance.StorableTest;
import com.elbedor.testutils.performance.TestSnapshot;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * PerformanceDataCollector connects to the publisher via <code>RemotePublishController</code> and fetches
 * performance data from the running publishing process. The fetched data is collected as snapshots
 * of a <code>StorableTest</code>.
 * 
 */
public class PerformanceDataCollector extends Thread {

	private RemotePublishController controller;
	PerformanceDataHandle pdh;
	/**
	 * Logger
	 */
	static NodeLogger logger = NodeLogger.getNodeLogger(PerformanceDataCollector.class);
	
	/**
	 * Constructor for DataCollector.
	 * @param controller The controller from where the test result data will be collected.
	 * @param performanceHandlerConfig configuration for the performance data handle
	 */
	public PerformanceDataCollector(RemotePublishController controller, Properties performanceHandlerConfig) {
		this.controller = controller;
		
		pdh = new PerformanceDataHandle(performanceHandlerConfig);
	}

	/**
	 * Continuously fetch performance data from the publish controller and add it as
	 * snapshots to the test result, until fetching fails, then store the test result.
	 */
	@Override
	public void run() {
		
		String testSessionID = "";
		StorableTest test = new StorableTest("PublishPerformanceTest", testSessionID);

		long snapshotTime;
		
		try {
			// Snapshots are taken back to back with no pause between them. The loop ends only when
			// the controller throws PublishControllerException; any other exception ends the
			// thread uncaught.
			while (true) {
				// One timestamp keys the snapshot in the test result and is also stored inside the
				// snapshot.
				snapshotTime = System.currentTimeMillis();
				test.getTestResult().addTestSnapshot(snapshotTime, createSnapshot(snapshotTime, testSessionID));			
			}
		} catch (PublishControllerException ex) {
			logger.error("Failure while fetching data from publishing process", ex);
		}
		try {
			pdh.store(test);
		} catch (IOException ex) {
			logger.error("Failure while storing the performance data", ex);
		}
	}

	/**
	 * Creates a snapshot of performance and publishing related data.
	 * @param snapshotTime the timestamp
	 * @param testSessionID the session id of the test
	 * @return the snapshot
	 */
	private TestSnapshot createSnapshot (long snapshotTime, String testSessionID) throws PublishControllerException{
		TestSnapshot currentSnapshot = new TestSnapshot(snapshotTime, testSessionID);

		// get and add basic system performance data 
		float cpuUsage = this.controller.getCurrentCpuUsage();
		currentSnapshot.put("cpuUsage", new Float(cpuUsage));

		long memoryUsage = this.controller.getCurrentHeapMemoryUsage();
		currentSnapshot.put("memoryUsage", new Long(memoryUsage));

		long nThreads = this.controller.getCurrentThreadCount();
		currentSnapshot.put("threadCount", new Long(nThreads));

		// Get and add publishing data
		long eta = this.controller.getEta();
		currentSnapshot.put("eta", new Long(eta));

		float loadAverage = this.controller.getLoadAverage();
		currentSnapshot.put("loadAverage", new Float(loadAverage));

		float loadLimit = this.controller.getLoadLimit();
		currentSnapshot.put("loadLimit", new Float(loadLimit));
		
		long pagesLeft = this.controller.getPagesLeft();
		currentSnapshot.put("pagesLeft", new Long(pagesLeft));
		
		int status = this.controller.getPublishStatus();
		// The int status is widened and stored as a Long.
		currentSnapshot.put("pubStatus", new Long(status));

		Map threadInfos = this.controller.getThreadInfos();
		// The remote controller answers null (no thread infos over http); then no thread details are added.
		Iterator it = threadInfos != null ? threadInfos.keySet().iterator() : Collections.emptyIterator();
		while (it.hasNext()) {
			// Thread infos are read from the map's keys, not its values. Every key must be a
			// PublishThreadInfo, or the cast throws ClassCastException.
			PublishThreadInfo publisherThreadInfo = (PublishThreadInfo)it.next();
			Map ptiValues = GenericTestUtils.objectToHashMap(publisherThreadInfo);
			ExtendedTestResult extendedResults = new ExtendedTestResult(String.valueOf(publisherThreadInfo.getState()), ptiValues);
			
			// Each thread's details are stored under its publish time, with its state as the
			// result name. Two threads that report the same publish time therefore share one key.
			currentSnapshot.put(new Long(publisherThreadInfo.getTimePublish()), extendedResults);
		}
		
		
		return currentSnapshot;
	}
}
