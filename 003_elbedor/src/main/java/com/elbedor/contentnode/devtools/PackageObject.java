package com.elbedor.contentnode.devtools;

import com.elbedor.contentnode.object.NodeObject;

import java.util.Objects;

/**
 * Object contained in a devtools package
 * @param <T> type of the object
 */
public class PackageObject<T extends NodeObject> {

	/**
	 * Object
	 */
	protected T object;

	/**
	 * Create an instance
	 * @param object object
	 */
	public PackageObject(T object) {
		this.object = object;
	}

	/**
	 * Get the object
	 * @return object
	 */
	public T getObject() {
		return object;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PackageObject && Objects.equals(object, ((PackageObject<?>) obj).object);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(object);
	}

	@Override
	public String toString() {
		return "PackageObject of " + object;
	}
}
