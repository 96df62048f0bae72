package com.elbedor.contentnode.rest.resource.impl.internal;

import java.io.Serializable;

/**
 * Progress of a background job: number of done and total items, start and finish time (in seconds)
 */
public class JobProgress implements Serializable {
	private static final long serialVersionUID = 4409203342519873551L;

	private int done;

	private int total;

	private int started;

	private int finished;

	/**
	 * Get the number of done items
	 * @return done items
	 */
	public int getDone() {
		return done;
	}

	/**
	 * Set the number of done items
	 * @param done done items
	 * @return fluent API
	 */
	public JobProgress setDone(int done) {
		this.done = done;
		return this;
	}

	/**
	 * Get the total number of items
	 * @return total
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * Set the total number of items
	 * @param total total
	 * @return fluent API
	 */
	public JobProgress setTotal(int total) {
		this.total = total;
		return this;
	}

	/**
	 * Get the start time
	 * @return start time in seconds
	 */
	public int getStarted() {
		return started;
	}

	/**
	 * Set the start time
	 * @param started start time in seconds
	 * @return fluent API
	 */
	public JobProgress setStarted(int started) {
		this.started = started;
		return this;
	}

	/**
	 * Get the finish time
	 * @return finish time in seconds, 0 while running
	 */
	public int getFinished() {
		return finished;
	}

	/**
	 * Set the finish time
	 * @param finished finish time in seconds
	 * @return fluent API
	 */
	public JobProgress setFinished(int finished) {
		this.finished = finished;
		return this;
	}

	/**
	 * Increase the number of done items by one
	 * @return fluent API
	 */
	public synchronized JobProgress incDone() {
		done++;
		return this;
	}
}
