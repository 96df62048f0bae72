package com.elbedor.contentnode.nodecopy;

/**
 * Analysis of the object structure of a main object: number of objects and the latest udate.
 */
public class MainObjectData {

	protected int maxUdate;

	protected int numObjects;

	/**
	 * Create an empty analysis
	 */
	public MainObjectData() {
	}

	/**
	 * Create an analysis with the given values
	 * @param maxUdate latest udate
	 * @param numObjects number of objects
	 */
	public MainObjectData(int maxUdate, int numObjects) {
		this.maxUdate = maxUdate;
		this.numObjects = numObjects;
	}

	/**
	 * Add the udate of an object
	 * @param udate udate
	 */
	public void addUdateSample(int udate) {
		maxUdate = Math.max(maxUdate, udate);
	}

	public void incNumObjects() {
		numObjects++;
	}

	public int getMaxUdate() {
		return maxUdate;
	}

	public int getNumObjects() {
		return numObjects;
	}

	public boolean equals(Object obj) {
		return obj instanceof MainObjectData && ((MainObjectData) obj).maxUdate == maxUdate && ((MainObjectData) obj).numObjects == numObjects;
	}

	public int hashCode() {
		return maxUdate * 31 + numObjects;
	}
}
