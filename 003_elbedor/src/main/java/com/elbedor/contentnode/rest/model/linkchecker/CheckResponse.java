package com.elbedor.contentnode.rest.model.linkchecker;

import com.elbedor.contentnode.rest.model.response.GenericResponse;

/**
 * Result of checking a URL: valid (null when it could not be checked) and the reason
 */
public class CheckResponse extends GenericResponse {
	private static final long serialVersionUID = 942654438853522939L;

	private Boolean valid;

	private String reason;

	/**
	 * Get the validity
	 * @return validity
	 */
	public Boolean getValid() {
		return valid;
	}

	/**
	 * Set the validity
	 * @param valid validity
	 * @return fluent API
	 */
	public CheckResponse setValid(Boolean valid) {
		this.valid = valid;
		return this;
	}

	/**
	 * Get the reason
	 * @return reason
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Set the reason
	 * @param reason reason
	 * @return fluent API
	 */
	public CheckResponse setReason(String reason) {
		this.reason = reason;
		return this;
	}

}
