package com.elbedor.contentnode.rest.model;

import java.io.Serializable;

/**
 * REST model of a property of a tag (the value of one part).
 */
public class Property implements Serializable {
	private static final long serialVersionUID = 1424196757L;

	private Integer id;

	private String globalId;

	private Integer partId;

	private Type type;

	private String stringValue;

	private Integer fileId;

	private Integer imageId;

	private Integer folderId;

	private Integer pageId;

	private Integer nodeId;

	private Integer templateId;

	private Integer templateTagId;

	private Integer contentTagId;

	private Integer datasourceId;

	private Overview overview;

	/**
	 * Property types
	 */
	public static enum Type {
		STRING, RICHTEXT, BOOLEAN, FILE, IMAGE, FOLDER, PAGE, TEMPLATETAG, PAGETAG, LIST, ORDEREDLIST, UNORDEREDLIST, SELECT, MULTISELECT,
		DATASOURCE, OVERVIEW, FORM, CMSFORM, VELOCITY, BREADCRUMB, NAVIGATION, LOCALFILE, TABLE, UNKNOWN
	}

	/**
	 * Get the id of the value
	 * @return id of the value
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the id of the value
	 * @param id id of the value
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Get the global id of the value
	 * @return global id of the value
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * Set the global id of the value
	 * @param globalId global id of the value
	 */
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}

	/**
	 * Get the id of the part
	 * @return id of the part
	 */
	public Integer getPartId() {
		return partId;
	}

	/**
	 * Set the id of the part
	 * @param partId id of the part
	 */
	public void setPartId(Integer partId) {
		this.partId = partId;
	}

	/**
	 * Get the property type
	 * @return property type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Set the property type
	 * @param type property type
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Get the string value
	 * @return string value
	 */
	public String getStringValue() {
		return stringValue;
	}

	/**
	 * Set the string value
	 * @param stringValue string value
	 */
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * Get the id of the referenced file
	 * @return id of the referenced file
	 */
	public Integer getFileId() {
		return fileId;
	}

	/**
	 * Set the id of the referenced file
	 * @param fileId id of the referenced file
	 */
	public void setFileId(Integer fileId) {
		this.fileId = fileId;
	}

	/**
	 * Get the id of the referenced image
	 * @return id of the referenced image
	 */
	public Integer getImageId() {
		return imageId;
	}

	/**
	 * Set the id of the referenced image
	 * @param imageId id of the referenced image
	 */
	public void setImageId(Integer imageId) {
		this.imageId = imageId;
	}

	/**
	 * Get the id of the referenced folder
	 * @return id of the referenced folder
	 */
	public Integer getFolderId() {
		return folderId;
	}

	/**
	 * Set the id of the referenced folder
	 * @param folderId id of the referenced folder
	 */
	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	/**
	 * Get the id of the referenced page
	 * @return id of the referenced page
	 */
	public Integer getPageId() {
		return pageId;
	}

	/**
	 * Set the id of the referenced page
	 * @param pageId id of the referenced page
	 */
	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	/**
	 * Get the id of the node of the referenced object
	 * @return id of the node of the referenced object
	 */
	public Integer getNodeId() {
		return nodeId;
	}

	/**
	 * Set the id of the node of the referenced object
	 * @param nodeId id of the node of the referenced object
	 */
	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Get the id of the template of the referenced template tag
	 * @return id of the template of the referenced template tag
	 */
	public Integer getTemplateId() {
		return templateId;
	}

	/**
	 * Set the id of the template of the referenced template tag
	 * @param templateId id of the template of the referenced template tag
	 */
	public void setTemplateId(Integer templateId) {
		this.templateId = templateId;
	}

	/**
	 * Get the id of the referenced template tag
	 * @return id of the referenced template tag
	 */
	public Integer getTemplateTagId() {
		return templateTagId;
	}

	/**
	 * Set the id of the referenced template tag
	 * @param templateTagId id of the referenced template tag
	 */
	public void setTemplateTagId(Integer templateTagId) {
		this.templateTagId = templateTagId;
	}

	/**
	 * Get the id of the referenced content tag
	 * @return id of the referenced content tag
	 */
	public Integer getContentTagId() {
		return contentTagId;
	}

	/**
	 * Set the id of the referenced content tag
	 * @param contentTagId id of the referenced content tag
	 */
	public void setContentTagId(Integer contentTagId) {
		this.contentTagId = contentTagId;
	}

	/**
	 * Get the id of the referenced datasource
	 * @return id of the referenced datasource
	 */
	public Integer getDatasourceId() {
		return datasourceId;
	}

	/**
	 * Set the id of the referenced datasource
	 * @param datasourceId id of the referenced datasource
	 */
	public void setDatasourceId(Integer datasourceId) {
		this.datasourceId = datasourceId;
	}

	/**
	 * Get the overview settings
	 * @return overview settings
	 */
	public Overview getOverview() {
		return overview;
	}

	/**
	 * Set the overview settings
	 * @param overview overview settings
	 */
	public void setOverview(Overview overview) {
		this.overview = overview;
	}
}
