package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.NodeObject;

/**
 * Thrown when an object cannot be saved with the value of one of its properties (e.g. a publish
 * directory that another object has already).
 */
public class ObjectModificationException extends NodeException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Object that could not be modified
	 */
	private final NodeObject object;

	/**
	 * Name of the property causing the exception
	 */
	private final String property;

	/**
	 * Create an instance
	 * @param object object that could not be modified
	 * @param property name of the property causing the exception
	 * @param message message
	 */
	public ObjectModificationException(NodeObject object, String property, String message) {
		super(message);
		this.object = object;
		this.property = property;
	}

	/**
	 * Get the object that could not be modified
	 * @return object
	 */
	public NodeObject getObject() {
		return object;
	}

	/**
	 * Get the name of the property causing the exception
	 * @return property name
	 */
	public String getProperty() {
		return property;
	}
}
