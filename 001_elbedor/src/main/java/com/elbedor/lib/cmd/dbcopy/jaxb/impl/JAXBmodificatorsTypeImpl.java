/*
 * Holds a table's modificator class names in an array that starts empty; setModificator keeps the
 * caller's array itself rather than a copy.
 */
package com.elbedor.lib.cmd.dbcopy.jaxb.impl;

import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBmodificatorsType;

/**
 * The &lt;modificators&gt; of a table.
 */
public class JAXBmodificatorsTypeImpl implements JAXBmodificatorsType {
	protected String[] _Modificator = new String[0];

	public String[] getModificator() {
		return _Modificator;
	}

	public void setModificator(String[] values) {
		_Modificator = values;
	}
}
