/*
 * Performance test that starts publishing through the controller built in setUp, logs a failed
 * start instead of failing, and then constructs a PerformanceDataCollector with the controller and
 * the test properties. None of the four property hooks supplies settings; each returns null.
 */
package com.elbedor.contentnode.tests.productivepublisher;

import com.elbedor.contentnode.tests.productivepublisher.control.PublishControllerException;
import com.elbedor.contentnode.tests.productivepublisher.performance.PerformanceDataCollector;

import java.util.Properties;

import org.junit.Ignore;

@Ignore("This seems to be an unfinished test")
public class ProductivePublisherPerformanceTest extends ProductivePublisherAbstractTest {
	public void testFullPublishPerformance() {
		try {
			// A PublishControllerException is logged and the collector is still created.
			publishController.start();
		} catch (PublishControllerException e) {
			logger.error("Error while starting publishing process: ", e);
		}

		// The collector instance is not kept, and no assertion follows.
		new PerformanceDataCollector(publishController, this.getTestProperties());
	}

	/* (non-Javadoc)
	 * @see com.elbedor.contentnode.tests.productivepublisher.ProductivePublisherAbstractTest#getCRProperties()
	 */
	@Override
	public Properties getCRProperties() {
		// This null and the other three below are what the inherited setUp, doFullPublish and
		// clearCR would receive.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.contentnode.tests.productivepublisher.ProductivePublisherAbstractTest#getCRReferenceProperties()
	 */
	@Override
	public Properties getCRReferenceProperties() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.contentnode.tests.productivepublisher.ProductivePublisherAbstractTest#getNodeProperties()
	 */
	@Override
	public Properties getNodeProperties() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.contentnode.tests.productivepublisher.ProductivePublisherAbstractTest#getTestProperties()
	 */
	@Override
	public Properties getTestProperties() {
		return null;
	}

}
