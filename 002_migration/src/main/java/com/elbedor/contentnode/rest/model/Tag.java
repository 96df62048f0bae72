package com.elbedor.contentnode.rest.model;

import java.io.Serializable;
import java.util.Map;

/**
 * REST model of a tag: its id, name and construct.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private String name;

	private Integer constructId;

	private Type type;

	private boolean active;

	private Map<String, Property> properties;

	/**
	 * Types of tags
	 */
	public static enum Type {
		CONTENTTAG, TEMPLATETAG, OBJECTTAG
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getConstructId() {
		return constructId;
	}

	public void setConstructId(Integer constructId) {
		this.constructId = constructId;
	}

	/**
	 * Get the type of the tag
	 * @return type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Set the type of the tag
	 * @param type type
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Check whether the tag is active (enabled)
	 * @return true for active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Set whether the tag is active (enabled)
	 * @param active true for active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Get the properties (values of the parts) by part keyname
	 * @return properties
	 */
	public Map<String, Property> getProperties() {
		return properties;
	}

	/**
	 * Set the properties (values of the parts) by part keyname
	 * @param properties properties
	 */
	public void setProperties(Map<String, Property> properties) {
		this.properties = properties;
	}
}
