/*
 * Holds one object type of the content repository (its number, name and attribute types) and
 * exposes the same three fields in two ways: through getters and setters, and by key through
 * getProperty and get. Views that resolve "type", "name" or "attributetypes" therefore read the
 * same values the setters stored.
 */
package com.elbedor.portalnode.genericmodules.admin;

import com.elbedor.api.lib.resolving.Resolvable;

import java.io.Serializable;

/**
 * Definition of an object type of the content repository: number, name and attribute types.
 * Resolvable (type, name, attributetypes) to be listed by the administration's views.
 */
public class ObjectTypeBean implements Serializable, Resolvable {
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
		// A null array is replaced by an empty one, so the attribute types are never returned as
		// null; any other array is kept as passed.
		this.attributeTypes = attributeTypes != null ? attributeTypes : new ObjectAttributeBean[0];
	}

	public String toString() {
		// For example, name "Article" and type 10 give "Article (10)"; unset fields print as
		// "null".
		return name + " (" + type + ")";
	}

	public Object getProperty(String key) {
		if ("type".equals(key)) {
			return type;
		} else if ("name".equals(key)) {
			return name;
		} else if ("attributetypes".equals(key)) {
			return attributeTypes;
		}
		// Keys must match exactly and are case-sensitive; any other key, including null, resolves
		// to null.
		return null;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}
}
