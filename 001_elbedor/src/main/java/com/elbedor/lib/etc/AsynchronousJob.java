package com.elbedor.lib.etc;

/**
 * A job run by an {@link AsynchronousWorker}.
 */
public interface AsynchronousJob {

	/**
	 * Do the job
	 * @throws Exception
	 */
	void process() throws Exception;
}
