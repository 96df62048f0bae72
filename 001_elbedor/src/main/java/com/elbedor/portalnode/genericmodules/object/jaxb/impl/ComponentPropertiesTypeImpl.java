/*
 * Keeps a list of id/value property entries and hands them out as a PropertyType array.
 * setPropertyList replaces the whole list.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType.PropertyType;

/**
 * Binding of the element properties.
 */
public class ComponentPropertiesTypeImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType {

	@XmlElement(name = "property", type = ComponentPropertiesTypeImpl.PropertyTypeImpl.class)
	protected java.util.List property = new java.util.ArrayList();

	/**
	 * Copies the list into a new array of the same size, keeping the order. With two entries the
	 * result has length 2, and changing the array does not touch the list.
	 */
	public PropertyType[] getPropertyList() {
		return (PropertyType[]) property.toArray(new PropertyType[property.size()]);
	}

	/**
	 * Wraps the given array in a new ArrayList so the list can still grow. A null array throws
	 * NullPointerException from Arrays.asList.
	 */
	public void setPropertyList(PropertyType[] properties) {
		property = new java.util.ArrayList(java.util.Arrays.asList(properties));
	}

	/**
	 * Binding of the element property (attributes id, value).
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PropertyTypeImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType.PropertyType {
		@XmlAttribute(name = "id")
		protected String id;

		@XmlAttribute(name = "value")
		protected String value;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
