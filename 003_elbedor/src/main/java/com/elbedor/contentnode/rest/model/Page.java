package com.elbedor.contentnode.rest.model;

import java.util.Map;

/**
 * REST model of a page, as the content server's REST API answers it.
 */
public class Page extends ContentNodeItem {
	private static final long serialVersionUID = 864914017L;

	private String fileName;

	private String description;

	private Integer templateId;

	private Integer folderId;

	private Integer contentSetId;

	private String language;

	private String languageName;

	private int priority;

	private int status;

	private PageStatus pageStatus;

	private boolean online;

	private boolean modified;

	private boolean inherited;

	private boolean master;

	private Integer masterNodeId;

	private Integer channelId;

	private Integer channelSetId;

	private String liveUrl;

	private String path;

	private Map<String, Tag> tags;

	private Map<Integer, Page> languageVariants;

	private Template template;

	private Folder folder;

	/**
	 * Get the filename
	 * @return filename
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Set the filename
	 * @param fileName filename
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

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
	 * Get the id of the template
	 * @return id of the template
	 */
	public Integer getTemplateId() {
		return templateId;
	}

	/**
	 * Set the id of the template
	 * @param templateId id of the template
	 */
	public void setTemplateId(Integer templateId) {
		this.templateId = templateId;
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
	 * Get the content set id (shared by the language variants)
	 * @return content set id (shared by the language variants)
	 */
	public Integer getContentSetId() {
		return contentSetId;
	}

	/**
	 * Set the content set id (shared by the language variants)
	 * @param contentSetId content set id (shared by the language variants)
	 */
	public void setContentSetId(Integer contentSetId) {
		this.contentSetId = contentSetId;
	}

	/**
	 * Get the language code
	 * @return language code
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Set the language code
	 * @param language language code
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Get the name of the language
	 * @return name of the language
	 */
	public String getLanguageName() {
		return languageName;
	}

	/**
	 * Set the name of the language
	 * @param languageName name of the language
	 */
	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	/**
	 * Get the priority
	 * @return priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Set the priority
	 * @param priority priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Get the status code of the page
	 * @return status code of the page
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Set the status code of the page
	 * @param status status code of the page
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Get the status of the page
	 * @return status of the page
	 */
	public PageStatus getPageStatus() {
		return pageStatus;
	}

	/**
	 * Set the status of the page
	 * @param pageStatus status of the page
	 */
	public void setPageStatus(PageStatus pageStatus) {
		this.pageStatus = pageStatus;
	}

	/**
	 * Get the flag whether the page is online
	 * @return flag whether the page is online
	 */
	public boolean isOnline() {
		return online;
	}

	/**
	 * Set the flag whether the page is online
	 * @param online flag whether the page is online
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * Get the flag whether the page was modified since it was last published
	 * @return flag whether the page was modified since it was last published
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * Set the flag whether the page was modified since it was last published
	 * @param modified flag whether the page was modified since it was last published
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Get the flag whether the page is inherited from a master node
	 * @return flag whether the page is inherited from a master node
	 */
	public boolean isInherited() {
		return inherited;
	}

	/**
	 * Set the flag whether the page is inherited from a master node
	 * @param inherited flag whether the page is inherited from a master node
	 */
	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	/**
	 * Get the flag whether the page is a master object
	 * @return flag whether the page is a master object
	 */
	public boolean isMaster() {
		return master;
	}

	/**
	 * Set the flag whether the page is a master object
	 * @param master flag whether the page is a master object
	 */
	public void setMaster(boolean master) {
		this.master = master;
	}

	/**
	 * Get the id of the node of the master object
	 * @return id of the node of the master object
	 */
	public Integer getMasterNodeId() {
		return masterNodeId;
	}

	/**
	 * Set the id of the node of the master object
	 * @param masterNodeId id of the node of the master object
	 */
	public void setMasterNodeId(Integer masterNodeId) {
		this.masterNodeId = masterNodeId;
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
	 * Get the channel set id
	 * @return channel set id
	 */
	public Integer getChannelSetId() {
		return channelSetId;
	}

	/**
	 * Set the channel set id
	 * @param channelSetId channel set id
	 */
	public void setChannelSetId(Integer channelSetId) {
		this.channelSetId = channelSetId;
	}

	/**
	 * Get the live URL
	 * @return live URL
	 */
	public String getLiveUrl() {
		return liveUrl;
	}

	/**
	 * Set the live URL
	 * @param liveUrl live URL
	 */
	public void setLiveUrl(String liveUrl) {
		this.liveUrl = liveUrl;
	}

	/**
	 * Get the publish path
	 * @return publish path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Set the publish path
	 * @param path publish path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Get the tags by name
	 * @return tags by name
	 */
	public Map<String, Tag> getTags() {
		return tags;
	}

	/**
	 * Set the tags by name
	 * @param tags tags by name
	 */
	public void setTags(Map<String, Tag> tags) {
		this.tags = tags;
	}

	/**
	 * Get the language variants by language id
	 * @return language variants by language id
	 */
	public Map<Integer, Page> getLanguageVariants() {
		return languageVariants;
	}

	/**
	 * Set the language variants by language id
	 * @param languageVariants language variants by language id
	 */
	public void setLanguageVariants(Map<Integer, Page> languageVariants) {
		this.languageVariants = languageVariants;
	}

	/**
	 * Get the template
	 * @return template
	 */
	public Template getTemplate() {
		return template;
	}

	/**
	 * Set the template
	 * @param template template
	 */
	public void setTemplate(Template template) {
		this.template = template;
	}

	/**
	 * Get the folder
	 * @return folder
	 */
	public Folder getFolder() {
		return folder;
	}

	/**
	 * Set the folder
	 * @param folder folder
	 */
	public void setFolder(Folder folder) {
		this.folder = folder;
	}
}
