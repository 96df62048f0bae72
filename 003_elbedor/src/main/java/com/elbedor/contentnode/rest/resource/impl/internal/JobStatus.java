package com.elbedor.contentnode.rest.resource.impl.internal;

import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

/**
 * Status of a background job: whether it is running, and its progress
 */
public class JobStatus extends GenericResponse {
	private static final long serialVersionUID = -1474318520815305722L;

	private boolean running;

	private JobProgress progress;

	/**
	 * Create an OK status
	 */
	public JobStatus() {
		super(null, ResponseInfo.ok(""));
	}

	/**
	 * Check whether the job is running
	 * @return true when running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Set whether the job is running
	 * @param running true when running
	 * @return fluent API
	 */
	public JobStatus setRunning(boolean running) {
		this.running = running;
		return this;
	}

	/**
	 * Get the progress
	 * @return progress, may be null
	 */
	public JobProgress getProgress() {
		return progress;
	}

	/**
	 * Set the progress
	 * @param progress progress
	 * @return fluent API
	 */
	public JobStatus setProgress(JobProgress progress) {
		this.progress = progress;
		return this;
	}
}
