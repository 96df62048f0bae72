package com.elbedor.contentnode.cluster;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Serializable carrier of a {@link WebApplicationException} thrown by a call on another cluster
 * member (whose response is not serializable): holds the status and the message
 */
public class ClusterWebApplicationException extends Exception {
	private static final long serialVersionUID = -5121994960418785049L;

	private int status;

	/**
	 * Create the carrier of the exception
	 * @param e exception
	 */
	public ClusterWebApplicationException(WebApplicationException e) {
		super(e.getMessage());
		this.status = e.getResponse() != null ? e.getResponse().getStatus() : Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
	}

	/**
	 * Rebuild the exception
	 * @return exception
	 */
	public WebApplicationException transform() {
		return new WebApplicationException(getMessage(), status);
	}
}
