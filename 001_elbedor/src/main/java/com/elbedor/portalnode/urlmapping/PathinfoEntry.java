package com.elbedor.portalnode.urlmapping;

import java.io.Serializable;

/**
 * One segment of a mapped path: a static value or a parameter (greedy parameters take several
 * segments).
 */
public class PathinfoEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean greedy;

	private String staticValue;

	private String parameterName;

	private int index;

	/**
	 * @param greedy true if the parameter takes all remaining segments
	 * @param staticValue static value (null for parameters)
	 * @param parameterName parameter name (null for static segments)
	 * @param index index of the segment
	 */
	public PathinfoEntry(boolean greedy, String staticValue, String parameterName, int index) {
		this.greedy = greedy;
		this.staticValue = staticValue;
		this.parameterName = parameterName;
		this.index = index;
	}

	public boolean isStatic() {
		return parameterName == null;
	}

	public boolean isGreedy() {
		return greedy;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getStaticValue() {
		return staticValue;
	}

	public int getIndex() {
		return index;
	}
}
