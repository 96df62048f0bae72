/*
 * Holds a table's properties as an array of PropertyTypeImpl, each a plain id and value pair with
 * no checks on either.
 */
package com.elbedor.lib.cmd.dbcopy.jaxb.impl;

import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBPropertiesType;

/**
 * The &lt;properties&gt; of a table.
 */
public class JAXBPropertiesTypeImpl implements JAXBPropertiesType {
	/**
	 * Starts empty, so getProperty gives no null until setProperty stores one; the given array is
	 * kept as is, not copied.
	 */
	protected PropertyType[] _Property = new PropertyType[0];

	public PropertyType[] getProperty() {
		return _Property;
	}

	public void setProperty(PropertyType[] values) {
		_Property = values;
	}

	/**
	 * One property
	 */
	public static class PropertyTypeImpl implements PropertyType {
		protected String _Id;
		protected String _Value;

		public String getId() {
			return _Id;
		}

		public void setId(String value) {
			_Id = value;
		}

		public String getValue() {
			return _Value;
		}

		public void setValue(String value) {
			_Value = value;
		}
	}
}
