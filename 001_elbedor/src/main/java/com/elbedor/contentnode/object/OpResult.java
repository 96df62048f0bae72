package com.elbedor.contentnode.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Result of an operation on objects (like moving): its status and the messages telling why it failed.
 */
public class OpResult {

	/**
	 * Status of an operation
	 */
	public enum Status {
		OK, FAILURE
	}

	/**
	 * Result of a successful operation without messages
	 */
	public final static OpResult OK = new OpResult(Status.OK);

	/**
	 * Status
	 */
	private Status status;

	/**
	 * Messages
	 */
	private List<String> messages;

	/**
	 * Create a result
	 * @param status status
	 * @param messages messages
	 */
	public OpResult(Status status, String... messages) {
		this.status = status;
		this.messages = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(messages)));
	}

	/**
	 * Create the result of a failed operation
	 * @param message message telling why it failed
	 * @return result
	 */
	public static OpResult fail(String message) {
		return new OpResult(Status.FAILURE, message);
	}

	/**
	 * Get the status
	 * @return status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Check whether the operation succeeded
	 * @return true for status OK
	 */
	public boolean isOK() {
		return status == Status.OK;
	}

	/**
	 * Get the messages
	 * @return messages
	 */
	public List<String> getMessages() {
		return messages;
	}

	@Override
	public String toString() {
		return status + " " + messages;
	}
}
