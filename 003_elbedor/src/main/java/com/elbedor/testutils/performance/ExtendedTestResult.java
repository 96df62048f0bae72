package com.elbedor.testutils.performance;

import java.util.Map;
import java.util.TreeMap;

/**
 * Result of a test (or of a part of it) with named values and the snapshots taken over time
 */
public class ExtendedTestResult {

	/**
	 * Name of the result
	 */
	protected String name;

	/**
	 * Values
	 */
	protected Map<?, ?> values;

	/**
	 * Snapshots by time
	 */
	protected Map<Long, TestSnapshot> snapshots = new TreeMap<>();

	/**
	 * Create a result
	 * @param name name
	 * @param values values
	 */
	public ExtendedTestResult(String name, Map<?, ?> values) {
		this.name = name;
		this.values = values;
	}

	/**
	 * Add a snapshot
	 * @param time time in ms
	 * @param snapshot snapshot
	 */
	public synchronized void addTestSnapshot(long time, TestSnapshot snapshot) {
		snapshots.put(time, snapshot);
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the values
	 * @return values
	 */
	public Map<?, ?> getValues() {
		return values;
	}

	/**
	 * Get the snapshots by time
	 * @return snapshots
	 */
	public synchronized Map<Long, TestSnapshot> getTestSnapshots() {
		return new TreeMap<>(snapshots);
	}

	@Override
	public String toString() {
		return name + " " + values;
	}
}
