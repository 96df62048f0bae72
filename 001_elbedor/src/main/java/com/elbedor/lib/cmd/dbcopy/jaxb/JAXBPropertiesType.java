package com.elbedor.lib.cmd.dbcopy.jaxb;

/**
 * Bound interface of the &lt;properties&gt; of a table.
 */
public interface JAXBPropertiesType {
	PropertyType[] getProperty();
	void setProperty(PropertyType[] values);

	/**
	 * Bound interface of a &lt;property id="..."&gt;value&lt;/property&gt;.
	 */
	public interface PropertyType {
		String getId();
		void setId(String value);
		String getValue();
		void setValue(String value);
	}
}
