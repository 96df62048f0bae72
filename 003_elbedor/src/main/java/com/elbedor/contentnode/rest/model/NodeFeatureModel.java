package com.elbedor.contentnode.rest.model;

import java.io.Serializable;

/**
 * Feature that can be activated per node, with its name and description
 */
public class NodeFeatureModel implements Serializable {
	private static final long serialVersionUID = 1948499724L;

	private NodeFeature id;

	private String name;

	private String description;

	/**
	 * Get the feature
	 * @return feature
	 */
	public NodeFeature getId() {
		return id;
	}

	/**
	 * Set the feature
	 * @param id feature
	 * @return fluent API
	 */
	public NodeFeatureModel setId(NodeFeature id) {
		this.id = id;
		return this;
	}

	/**
	 * Get the name of the feature
	 * @return name of the feature
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the feature
	 * @param name name of the feature
	 * @return fluent API
	 */
	public NodeFeatureModel setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Get the description of the feature
	 * @return description of the feature
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the feature
	 * @param description description of the feature
	 * @return fluent API
	 */
	public NodeFeatureModel setDescription(String description) {
		this.description = description;
		return this;
	}
}
