package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * Properties (id, value) of a component or view (element properties).
 */
public interface ComponentPropertiesType {

	/**
	 * @return the properties
	 */
	PropertyType[] getPropertyList();

	/**
	 * @param properties the properties
	 */
	void setPropertyList(PropertyType[] properties);

	/**
	 * One property.
	 */
	public interface PropertyType {
		String getId();

		void setId(String id);

		String getValue();

		void setValue(String value);
	}
}
