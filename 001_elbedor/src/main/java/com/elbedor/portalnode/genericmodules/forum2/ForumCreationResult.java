package com.elbedor.portalnode.genericmodules.forum2;

/**
 * Result of creating a forum object: the message for the user and the id of the new object
 * (null if nothing was created).
 */
public class ForumCreationResult {

	private String message;

	private String objectId;

	/**
	 * @param message message for the user
	 * @param objectId id of the created object or null
	 */
	public ForumCreationResult(String message, String objectId) {
		this.message = message;
		this.objectId = objectId;
	}

	public String getMessage() {
		return message;
	}

	public String getObjectId() {
		return objectId;
	}
}
