package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;

/**
 * Request to create a page
 */
public class PageCreateRequest implements Serializable {
	private static final long serialVersionUID = 1695195474L;

	private String folderId;

	private Integer templateId;

	private Integer nodeId;

	private String language;

	private String pageName;

	private String fileName;

	private String description;

	private String priority;

	private Integer variantId;

	private Integer variantChannelId;

	private Integer contentSetId;

	private boolean failOnDuplicate;

	/**
	 * Get the id of the folder (local or global)
	 * @return id of the folder (local or global)
	 */
	public String getFolderId() {
		return folderId;
	}

	/**
	 * Set the id of the folder (local or global)
	 * @param folderId id of the folder (local or global)
	 * @return fluent API
	 */
	public PageCreateRequest setFolderId(String folderId) {
		this.folderId = folderId;
		return this;
	}

	/**
	 * Get the id of the template
	 * @return id of the template
	 */
	public Integer getTemplateId() {
		return templateId;
	}

	/**
	 * Set the id of the template
	 * @param templateId id of the template
	 * @return fluent API
	 */
	public PageCreateRequest setTemplateId(Integer templateId) {
		this.templateId = templateId;
		return this;
	}

	/**
	 * Get the id of the node (channel) in which the page is created
	 * @return id of the node (channel) in which the page is created
	 */
	public Integer getNodeId() {
		return nodeId;
	}

	/**
	 * Set the id of the node (channel) in which the page is created
	 * @param nodeId id of the node (channel) in which the page is created
	 * @return fluent API
	 */
	public PageCreateRequest setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
		return this;
	}

	/**
	 * Get the language code of the page
	 * @return language code of the page
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Set the language code of the page
	 * @param language language code of the page
	 * @return fluent API
	 */
	public PageCreateRequest setLanguage(String language) {
		this.language = language;
		return this;
	}

	/**
	 * Get the name of the page
	 * @return name of the page
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * Set the name of the page
	 * @param pageName name of the page
	 * @return fluent API
	 */
	public PageCreateRequest setPageName(String pageName) {
		this.pageName = pageName;
		return this;
	}

	/**
	 * Get the filename of the page
	 * @return filename of the page
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Set the filename of the page
	 * @param fileName filename of the page
	 * @return fluent API
	 */
	public PageCreateRequest setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	/**
	 * Get the description of the page
	 * @return description of the page
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the page
	 * @param description description of the page
	 * @return fluent API
	 */
	public PageCreateRequest setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Get the priority of the page
	 * @return priority of the page
	 */
	public String getPriority() {
		return priority;
	}

	/**
	 * Set the priority of the page
	 * @param priority priority of the page
	 * @return fluent API
	 */
	public PageCreateRequest setPriority(String priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * Get the id of the page of which a language variant is created
	 * @return id of the page of which a language variant is created
	 */
	public Integer getVariantId() {
		return variantId;
	}

	/**
	 * Set the id of the page of which a language variant is created
	 * @param variantId id of the page of which a language variant is created
	 * @return fluent API
	 */
	public PageCreateRequest setVariantId(Integer variantId) {
		this.variantId = variantId;
		return this;
	}

	/**
	 * Get the id of the channel of the variant source page
	 * @return id of the channel of the variant source page
	 */
	public Integer getVariantChannelId() {
		return variantChannelId;
	}

	/**
	 * Set the id of the channel of the variant source page
	 * @param variantChannelId id of the channel of the variant source page
	 * @return fluent API
	 */
	public PageCreateRequest setVariantChannelId(Integer variantChannelId) {
		this.variantChannelId = variantChannelId;
		return this;
	}

	/**
	 * Get the content set id of the page
	 * @return content set id of the page
	 */
	public Integer getContentSetId() {
		return contentSetId;
	}

	/**
	 * Set the content set id of the page
	 * @param contentSetId content set id of the page
	 * @return fluent API
	 */
	public PageCreateRequest setContentSetId(Integer contentSetId) {
		this.contentSetId = contentSetId;
		return this;
	}

	/**
	 * Get the flag whether creation fails on a duplicate name or filename
	 * @return flag whether creation fails on a duplicate name or filename
	 */
	public boolean isFailOnDuplicate() {
		return failOnDuplicate;
	}

	/**
	 * Set the flag whether creation fails on a duplicate name or filename
	 * @param failOnDuplicate flag whether creation fails on a duplicate name or filename
	 * @return fluent API
	 */
	public PageCreateRequest setFailOnDuplicate(boolean failOnDuplicate) {
		this.failOnDuplicate = failOnDuplicate;
		return this;
	}
}
