package com.elbedor.portalnode.genericmodules.admin;

import java.io.Serializable;

/**
 * Definition of an object type of the content repository: number, name and attribute types.
 */
public class ObjectTypeBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer type;

	private String name;

	private ObjectAttributeBean[] attributeTypes = new ObjectAttributeBean[0];

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ObjectAttributeBean[] getAttributeTypes() {
		return attributeTypes;
	}

	public void setAttributeTypes(ObjectAttributeBean[] attributeTypes) {
		this.attributeTypes = attributeTypes != null ? attributeTypes : new ObjectAttributeBean[0];
	}

	public String toString() {
		return name + " (" + type + ")";
	}
}
