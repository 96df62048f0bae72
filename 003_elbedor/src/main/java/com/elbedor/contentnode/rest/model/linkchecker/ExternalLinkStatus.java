package com.elbedor.contentnode.rest.model.linkchecker;

/**
 * Status of an external link, with the code stored in the database
 */
public enum ExternalLinkStatus {
	unchecked(0), valid(1), invalid(2);

	private final int code;

	/**
	 * Create a status
	 * @param code code
	 */
	ExternalLinkStatus(int code) {
		this.code = code;
	}

	/**
	 * Get the code
	 * @return code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Get the status with the code
	 * @param code code
	 * @return status or null
	 */
	public static ExternalLinkStatus getForCode(int code) {
		for (ExternalLinkStatus status : values()) {
			if (status.code == code) {
				return status;
			}
		}
		return null;
	}
}
