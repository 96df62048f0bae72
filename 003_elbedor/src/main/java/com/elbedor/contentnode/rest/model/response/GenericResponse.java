package com.elbedor.contentnode.rest.model.response;

import java.io.Serializable;

/**
 * Base of all REST responses: holds the response info.
 */
public class GenericResponse implements Serializable {
	private static final long serialVersionUID = 2543218950446217734L;

	private ResponseInfo responseInfo;

	/**
	 * Create an empty response
	 */
	public GenericResponse() {
	}

	/**
	 * Get the response info
	 * @return response info
	 */
	public ResponseInfo getResponseInfo() {
		return responseInfo;
	}

	/**
	 * Set the response info
	 * @param responseInfo response info
	 */
	public void setResponseInfo(ResponseInfo responseInfo) {
		this.responseInfo = responseInfo;
	}
}
