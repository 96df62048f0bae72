package com.elbedor.lib.cmd.dbcopy.jaxb;

/**
 * Bound interface of the root &lt;tables&gt; of the db copy configuration.
 */
public interface JAXBtablesType {
	JAXBtableType[] getTable();
	void setTable(JAXBtableType[] values);
}
