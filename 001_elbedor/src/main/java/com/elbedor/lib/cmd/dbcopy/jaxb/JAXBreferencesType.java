package com.elbedor.lib.cmd.dbcopy.jaxb;

/**
 * Bound interface of the &lt;references&gt; of a table.
 */
public interface JAXBreferencesType {
	JAXBreferenceType[] getRef();
	void setRef(JAXBreferenceType[] values);
}
