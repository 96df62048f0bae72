/*
 * Holds the column children of a columns element as ColumnImpl objects, in a list that starts
 * empty.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element columns.
 */
public class DatasourceListComponentSettingsColumnsTypeImpl {

	@XmlElement(name = "column", type = ColumnImpl.class)
	protected java.util.List column = new java.util.ArrayList();

	public java.util.List getColumn() {
		return column;
	}

	public boolean isSetColumn() {
		return column != null && !column.isEmpty();
	}
}
