package com.elbedor.lib.cmd.dbcopy.jaxb;

/**
 * Bound interface of the &lt;modificators&gt; of a table: class names of object modificators.
 */
public interface JAXBmodificatorsType {
	String[] getModificator();
	void setModificator(String[] values);
}
