package com.elbedor.contentnode.rest.model;

import java.util.Map;

/**
 * REST model of a template.
 */
public class Template extends ContentNodeItem {
	private static final long serialVersionUID = 1215399880L;

	private String description;

	private Integer folderId;

	private String source;

	private boolean inherited;

	private boolean master;

	private Integer channelId;

	private Map<String, Tag> objectTags;

	private Map<String, Tag> templateTags;

	/**
	 * Get the description
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description
	 * @param description description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the id of the folder
	 * @return id of the folder
	 */
	public Integer getFolderId() {
		return folderId;
	}

	/**
	 * Set the id of the folder
	 * @param folderId id of the folder
	 */
	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	/**
	 * Get the source
	 * @return source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Set the source
	 * @param source source
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Get the flag whether the template is inherited from a master node
	 * @return flag whether the template is inherited from a master node
	 */
	public boolean isInherited() {
		return inherited;
	}

	/**
	 * Set the flag whether the template is inherited from a master node
	 * @param inherited flag whether the template is inherited from a master node
	 */
	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	/**
	 * Get the flag whether the template is a master object
	 * @return flag whether the template is a master object
	 */
	public boolean isMaster() {
		return master;
	}

	/**
	 * Set the flag whether the template is a master object
	 * @param master flag whether the template is a master object
	 */
	public void setMaster(boolean master) {
		this.master = master;
	}

	/**
	 * Get the id of the channel of the object
	 * @return id of the channel of the object
	 */
	public Integer getChannelId() {
		return channelId;
	}

	/**
	 * Set the id of the channel of the object
	 * @param channelId id of the channel of the object
	 */
	public void setChannelId(Integer channelId) {
		this.channelId = channelId;
	}

	/**
	 * Get the object tags by name
	 * @return object tags by name
	 */
	public Map<String, Tag> getObjectTags() {
		return objectTags;
	}

	/**
	 * Set the object tags by name
	 * @param objectTags object tags by name
	 */
	public void setObjectTags(Map<String, Tag> objectTags) {
		this.objectTags = objectTags;
	}

	/**
	 * Get the template tags by name
	 * @return template tags by name
	 */
	public Map<String, Tag> getTemplateTags() {
		return templateTags;
	}

	/**
	 * Set the template tags by name
	 * @param templateTags template tags by name
	 */
	public void setTemplateTags(Map<String, Tag> templateTags) {
		this.templateTags = templateTags;
	}
}
