package com.elbedor.portalnode.genericmodules.object.actions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Response of a callable action: text or binary data with a mime type.
 */
public class CallableActionResponse {

	private String mimeType;

	private StringBuilder response;

	private byte[] data;

	/**
	 * Create a text response
	 * @param mimeType mime type
	 * @param response text
	 */
	public CallableActionResponse(String mimeType, String response) {
		this.mimeType = mimeType;
		this.response = new StringBuilder(response != null ? response : "");
	}

	/**
	 * Create a binary response
	 * @param mimeType mime type
	 * @param data data
	 */
	public CallableActionResponse(String mimeType, byte[] data) {
		this.mimeType = mimeType;
		this.data = data;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @return true for binary data
	 */
	public boolean isBinary() {
		return data != null;
	}

	/**
	 * @return the text (null for binary responses)
	 */
	public String getResponse() {
		return response != null ? response.toString() : null;
	}

	/**
	 * @return stream of the data (of the text in UTF-8 for text responses)
	 */
	public InputStream getResponseStream() {
		return new ByteArrayInputStream(data != null ? data : getResponse().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Append the text of another text response with the same mime type
	 * @param other other response
	 * @throws IncompatibleCallableActionResponseException if one is binary or the mime types differ
	 */
	public void mergeResponse(CallableActionResponse other) throws IncompatibleCallableActionResponseException {
		if (isBinary() || other.isBinary() || (mimeType != null && !mimeType.equals(other.getMimeType()))) {
			throw new IncompatibleCallableActionResponseException("cannot merge responses of type " + mimeType + " and " + other.getMimeType());
		}
		response.append(other.getResponse());
	}
}
