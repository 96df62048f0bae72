/*
 * Holds a table's ref entries in an array that starts empty, so getRef gives no null until setRef
 * stores one; the array is shared, not copied.
 */
package com.elbedor.lib.cmd.dbcopy.jaxb.impl;

import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferencesType;

/**
 * The &lt;references&gt; of a table.
 */
public class JAXBreferencesTypeImpl implements JAXBreferencesType {
	protected JAXBreferenceType[] _Ref = new JAXBreferenceType[0];

	public JAXBreferenceType[] getRef() {
		return _Ref;
	}

	public void setRef(JAXBreferenceType[] values) {
		_Ref = values;
	}
}
