/*
 * Bound interface of one ref entry of the db copy configuration. Each scalar property comes as a
 * get, set, isSet and unset group, so a caller can tell an absent value from a given one.
 * Parameters are an array of ParameterType, each pairing an id with a text value.
 */
package com.elbedor.lib.cmd.dbcopy.jaxb;

/**
 * Bound interface of a &lt;ref&gt; of the db copy configuration.
 */
public interface JAXBreferenceType {
	String getCol();
	void setCol(String value);
	boolean isSetCol();
	void unsetCol();
	String getForeigndeepcopy();
	void setForeigndeepcopy(String value);
	boolean isSetForeigndeepcopy();
	void unsetForeigndeepcopy();
	String getDeepcopy();
	void setDeepcopy(String value);
	boolean isSetDeepcopy();
	void unsetDeepcopy();
	String getImplementationClass();
	void setImplementationClass(String value);
	boolean isSetImplementationClass();
	void unsetImplementationClass();
	/**
	 * Beside the whole-array accessors, indexed ones read or replace a single parameter, and
	 * getParameterLength gives their count.
	 */
	ParameterType[] getParameter();
	ParameterType getParameter(int idx);
	int getParameterLength();
	void setParameter(ParameterType[] values);
	ParameterType setParameter(int idx, ParameterType value);
	boolean isSetParameter();
	void unsetParameter();
	String getTarget();
	void setTarget(String value);
	boolean isSetTarget();
	void unsetTarget();

	/**
	 * Bound interface of a &lt;parameter id="..."&gt;value&lt;/parameter&gt; of a reference.
	 */
	public interface ParameterType {
		String getValue();
		void setValue(String value);
		boolean isSetValue();
		void unsetValue();
		String getId();
		void setId(String value);
		boolean isSetId();
		void unsetId();
	}
}
