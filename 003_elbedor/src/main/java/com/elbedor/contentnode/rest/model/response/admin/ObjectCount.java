package com.elbedor.contentnode.rest.model.response.admin;

import java.io.Serializable;
import java.util.Objects;

/**
 * Counts of objects of one type in the publish queue
 */
public class ObjectCount implements Serializable {
	private static final long serialVersionUID = 510810736L;

	private int toPublish;

	private int delayed;

	/**
	 * Get the number of objects to publish
	 * @return number of objects to publish
	 */
	public int getToPublish() {
		return toPublish;
	}

	/**
	 * Set the number of objects to publish
	 * @param toPublish number of objects to publish
	 * @return fluent API
	 */
	public ObjectCount setToPublish(int toPublish) {
		this.toPublish = toPublish;
		return this;
	}

	/**
	 * Get the number of delayed objects
	 * @return number of delayed objects
	 */
	public int getDelayed() {
		return delayed;
	}

	/**
	 * Set the number of delayed objects
	 * @param delayed number of delayed objects
	 * @return fluent API
	 */
	public ObjectCount setDelayed(int delayed) {
		this.delayed = delayed;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ObjectCount other = (ObjectCount) obj;
		return Objects.equals(toPublish, other.toPublish) && Objects.equals(delayed, other.delayed);
	}

	@Override
	public int hashCode() {
		return Objects.hash(toPublish, delayed);
	}

	@Override
	public String toString() {
		return "ObjectCount [" + "toPublish=" + toPublish + ", " + "delayed=" + delayed + "]";
	}
}
