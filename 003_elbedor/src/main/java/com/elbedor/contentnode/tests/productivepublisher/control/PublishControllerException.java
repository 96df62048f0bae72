/*
 * Checked exception that every IPublishController method declares; it may carry a message.
 */
package com.elbedor.contentnode.tests.productivepublisher.control;

public class PublishControllerException extends Exception {
	
	public PublishControllerException() {
		super();
	}
	
	public PublishControllerException(String message) {
		super(message);
	}

	
	
}
