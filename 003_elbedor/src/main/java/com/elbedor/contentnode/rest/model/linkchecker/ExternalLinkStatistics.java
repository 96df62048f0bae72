package com.elbedor.contentnode.rest.model.linkchecker;

import com.elbedor.contentnode.rest.model.response.GenericResponse;

/**
 * Numbers of valid, invalid and unchecked external links and the time of the last run of the link checker
 */
public class ExternalLinkStatistics extends GenericResponse {
	private static final long serialVersionUID = 494611497234751119L;

	private int valid;

	private int invalid;

	private int unchecked;

	private int lastRun;

	/**
	 * Get the number of valid links
	 * @return number of valid links
	 */
	public int getValid() {
		return valid;
	}

	/**
	 * Set the number of valid links
	 * @param valid number of valid links
	 * @return fluent API
	 */
	public ExternalLinkStatistics setValid(int valid) {
		this.valid = valid;
		return this;
	}

	/**
	 * Get the number of invalid links
	 * @return number of invalid links
	 */
	public int getInvalid() {
		return invalid;
	}

	/**
	 * Set the number of invalid links
	 * @param invalid number of invalid links
	 * @return fluent API
	 */
	public ExternalLinkStatistics setInvalid(int invalid) {
		this.invalid = invalid;
		return this;
	}

	/**
	 * Get the number of unchecked links
	 * @return number of unchecked links
	 */
	public int getUnchecked() {
		return unchecked;
	}

	/**
	 * Set the number of unchecked links
	 * @param unchecked number of unchecked links
	 * @return fluent API
	 */
	public ExternalLinkStatistics setUnchecked(int unchecked) {
		this.unchecked = unchecked;
		return this;
	}

	/**
	 * Get the time of the last run
	 * @return time of the last run
	 */
	public int getLastRun() {
		return lastRun;
	}

	/**
	 * Set the time of the last run
	 * @param lastRun time of the last run
	 * @return fluent API
	 */
	public ExternalLinkStatistics setLastRun(int lastRun) {
		this.lastRun = lastRun;
		return this;
	}

}
