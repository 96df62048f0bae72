package com.elbedor.contentnode.tests.productivepublisher.control;

import java.util.Map;

/**
 * Interface for controlling a publisher (does not matter how the publisher
 * is implemented locally or remotely) 
 */
public interface IPublishController {
	
	/**
	 * Return values of getPublishStatus; no constant for 1 is defined. RemotePublishController
	 * reports PUBLISH_DONE only when the remote PhaseNumber is "-1" and PUBLISH_RUNNING for
	 * anything else.
	 */
	public final static int PUBLISH_RUNNING = 0;
	public final static int PUBLISH_DONE = 2;
	
	/**
	 * Start the publish process
	 */
	public void start() throws PublishControllerException;

	/**
	 * Stop the publish process
	 */
	public void stop() throws PublishControllerException;
	
	/**
	 * Get the status of publish process (return values: PUBLISH_RUNNING, PUBLISH_DONE)
	 */
	public int getPublishStatus() throws PublishControllerException;
	
	/**
	 * Get the thread limit
	 */
	public long getThreadLimit() throws PublishControllerException;
	
	/**
	 * Get the load limit of the publisher
	 */
	public float getLoadLimit() throws PublishControllerException;
	
	/**
	 * Get CPU usage in percent
	 */
	public float getCurrentCpuUsage() throws PublishControllerException;
	
	/**
	 * Get the current load
	 */
	public float getLoadAverage() throws PublishControllerException;
	
	/**
	 * Get the current thread count
	 */
	public long getCurrentThreadCount() throws PublishControllerException;

	/**
	 * Get information about the left over pages to be rendered for publishing
	 */
	public long getPagesLeft() throws PublishControllerException;
	
	/**
	 * Get information about the estimated rest time
	 */
	public long getEta() throws PublishControllerException;
	
	/**
	 * Returns the current heap Memory usage in MB
	 * @return current heap Memory usage in MB
	 */
	public long getCurrentHeapMemoryUsage() throws PublishControllerException;

	/**
	 * Get information about Threads running in the publisher webapp.
	 */
	public Map getThreadInfos() throws PublishControllerException;
	
	/**
	 * Reload the configuration (if supported)
	 */
	public void reloadConfiguration() throws PublishControllerException;
}
