package com.elbedor.contentnode.rest.model.request;

import com.elbedor.contentnode.rest.model.ContentMaintenanceAction;
import com.elbedor.contentnode.rest.model.ContentMaintenanceType;
import java.io.Serializable;
import java.util.Set;

/**
 * Request for a content maintenance action
 */
public class ContentMaintenanceActionRequest implements Serializable {
	private static final long serialVersionUID = 3835252628L;

	private ContentMaintenanceAction action;

	private Set<ContentMaintenanceType> types;

	private Set<Integer> nodes;

	private boolean clearPublishCache;

	private Integer start;

	private Integer end;

	private Set<String> attributes;

	private Set<Integer> contentRepositories;

	/**
	 * Get the action
	 * @return action
	 */
	public ContentMaintenanceAction getAction() {
		return action;
	}

	/**
	 * Set the action
	 * @param action action
	 * @return fluent API
	 */
	public ContentMaintenanceActionRequest setAction(ContentMaintenanceAction action) {
		this.action = action;
		return this;
	}

	/**
	 * Get the types of objects
	 * @return types of objects
	 */
	public Set<ContentMaintenanceType> getTypes() {
		return types;
	}

	/**
	 * Set the types of objects
	 * @param types types of objects
	 * @return fluent API
	 */
	public ContentMaintenanceActionRequest setTypes(Set<ContentMaintenanceType> types) {
		this.types = types;
		return this;
	}

	/**
	 * Get the ids of the nodes
	 * @return ids of the nodes
	 */
	public Set<Integer> getNodes() {
		return nodes;
	}

	/**
	 * Set the ids of the nodes
	 * @param nodes ids of the nodes
	 * @return fluent API
	 */
	public ContentMaintenanceActionRequest setNodes(Set<Integer> nodes) {
		this.nodes = nodes;
		return this;
	}

	/**
	 * Get the flag whether the publish cache is cleared
	 * @return flag whether the publish cache is cleared
	 */
	public boolean isClearPublishCache() {
		return clearPublishCache;
	}

	/**
	 * Set the flag whether the publish cache is cleared
	 * @param clearPublishCache flag whether the publish cache is cleared
	 * @return fluent API
	 */
	public ContentMaintenanceActionRequest setClearPublishCache(boolean clearPublishCache) {
		this.clearPublishCache = clearPublishCache;
		return this;
	}

	/**
	 * Get the start timestamp of the objects' time range
	 * @return start timestamp of the objects' time range
	 */
	public Integer getStart() {
		return start;
	}

	/**
	 * Set the start timestamp of the objects' time range
	 * @param start start timestamp of the objects' time range
	 * @return fluent API
	 */
	public ContentMaintenanceActionRequest setStart(Integer start) {
		this.start = start;
		return this;
	}

	/**
	 * Get the end timestamp of the objects' time range
	 * @return end timestamp of the objects' time range
	 */
	public Integer getEnd() {
		return end;
	}

	/**
	 * Set the end timestamp of the objects' time range
	 * @param end end timestamp of the objects' time range
	 * @return fluent API
	 */
	public ContentMaintenanceActionRequest setEnd(Integer end) {
		this.end = end;
		return this;
	}

	/**
	 * Get the names of the attributes that are dirted (empty for all)
	 * @return names of the attributes that are dirted (empty for all)
	 */
	public Set<String> getAttributes() {
		return attributes;
	}

	/**
	 * Set the names of the attributes that are dirted (empty for all)
	 * @param attributes names of the attributes that are dirted (empty for all)
	 * @return fluent API
	 */
	public ContentMaintenanceActionRequest setAttributes(Set<String> attributes) {
		this.attributes = attributes;
		return this;
	}

	/**
	 * Get the ids of the content repositories whose nodes are treated
	 * @return ids of the content repositories whose nodes are treated
	 */
	public Set<Integer> getContentRepositories() {
		return contentRepositories;
	}

	/**
	 * Set the ids of the content repositories whose nodes are treated
	 * @param contentRepositories ids of the content repositories whose nodes are treated
	 * @return fluent API
	 */
	public ContentMaintenanceActionRequest setContentRepositories(Set<Integer> contentRepositories) {
		this.contentRepositories = contentRepositories;
		return this;
	}
}
