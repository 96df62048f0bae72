package com.elbedor.contentnode.rest.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Number of dirt queue entries with one action label
 */
public class DirtQueueSummaryEntry implements Serializable {
	private static final long serialVersionUID = 2532881581L;

	private String label;

	private int count;

	/**
	 * Get the label of the action
	 * @return label of the action
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set the label of the action
	 * @param label label of the action
	 * @return fluent API
	 */
	public DirtQueueSummaryEntry setLabel(String label) {
		this.label = label;
		return this;
	}

	/**
	 * Get the number of entries
	 * @return number of entries
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Set the number of entries
	 * @param count number of entries
	 * @return fluent API
	 */
	public DirtQueueSummaryEntry setCount(int count) {
		this.count = count;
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
		DirtQueueSummaryEntry other = (DirtQueueSummaryEntry) obj;
		return Objects.equals(label, other.label) && Objects.equals(count, other.count);
	}

	@Override
	public int hashCode() {
		return Objects.hash(label, count);
	}

	@Override
	public String toString() {
		return "DirtQueueSummaryEntry [" + "label=" + label + ", " + "count=" + count + "]";
	}
}
