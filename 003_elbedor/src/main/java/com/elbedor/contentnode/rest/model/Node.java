package com.elbedor.contentnode.rest.model;

import java.util.List;

/**
 * REST model of a node (or channel).
 */
public class Node extends ContentNodeItem {
	private static final long serialVersionUID = 2734216196L;

	private Integer folderId;

	private String host;

	private String publishDir;

	private String binaryPublishDir;

	private boolean pubDirSegment;

	private boolean https;

	private Boolean publishFs;

	private Boolean publishContentMap;

	private Integer contentRepositoryId;

	private Integer defaultFileFolderId;

	private Integer defaultImageFolderId;

	private PageLanguageCode pageLanguageCode;

	private Boolean omitPageExtension;

	private Integer urlRenderWayPages;

	private Integer urlRenderWayFiles;

	private Integer editorVersion;

	private Integer inheritedFromId;

	private Integer masterNodeId;

	private List<Integer> languagesId;

	/**
	 * Get the id of the root folder
	 * @return id of the root folder
	 */
	public Integer getFolderId() {
		return folderId;
	}

	/**
	 * Set the id of the root folder
	 * @param folderId id of the root folder
	 */
	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	/**
	 * Get the hostname
	 * @return hostname
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Set the hostname
	 * @param host hostname
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Get the publish directory of pages
	 * @return publish directory of pages
	 */
	public String getPublishDir() {
		return publishDir;
	}

	/**
	 * Set the publish directory of pages
	 * @param publishDir publish directory of pages
	 */
	public void setPublishDir(String publishDir) {
		this.publishDir = publishDir;
	}

	/**
	 * Get the publish directory of files
	 * @return publish directory of files
	 */
	public String getBinaryPublishDir() {
		return binaryPublishDir;
	}

	/**
	 * Set the publish directory of files
	 * @param binaryPublishDir publish directory of files
	 */
	public void setBinaryPublishDir(String binaryPublishDir) {
		this.binaryPublishDir = binaryPublishDir;
	}

	/**
	 * Get the flag whether the folders' publish directories are segments
	 * @return flag whether the folders' publish directories are segments
	 */
	public boolean isPubDirSegment() {
		return pubDirSegment;
	}

	/**
	 * Set the flag whether the folders' publish directories are segments
	 * @param pubDirSegment flag whether the folders' publish directories are segments
	 */
	public void setPubDirSegment(boolean pubDirSegment) {
		this.pubDirSegment = pubDirSegment;
	}

	/**
	 * Get the flag whether the node is served with https
	 * @return flag whether the node is served with https
	 */
	public boolean isHttps() {
		return https;
	}

	/**
	 * Set the flag whether the node is served with https
	 * @param https flag whether the node is served with https
	 */
	public void setHttps(boolean https) {
		this.https = https;
	}

	/**
	 * Get the flag for publishing into the filesystem
	 * @return flag for publishing into the filesystem
	 */
	public Boolean getPublishFs() {
		return publishFs;
	}

	/**
	 * Set the flag for publishing into the filesystem
	 * @param publishFs flag for publishing into the filesystem
	 */
	public void setPublishFs(Boolean publishFs) {
		this.publishFs = publishFs;
	}

	/**
	 * Get the flag for publishing into the content repository
	 * @return flag for publishing into the content repository
	 */
	public Boolean getPublishContentMap() {
		return publishContentMap;
	}

	/**
	 * Set the flag for publishing into the content repository
	 * @param publishContentMap flag for publishing into the content repository
	 */
	public void setPublishContentMap(Boolean publishContentMap) {
		this.publishContentMap = publishContentMap;
	}

	/**
	 * Get the id of the content repository
	 * @return id of the content repository
	 */
	public Integer getContentRepositoryId() {
		return contentRepositoryId;
	}

	/**
	 * Set the id of the content repository
	 * @param contentRepositoryId id of the content repository
	 */
	public void setContentRepositoryId(Integer contentRepositoryId) {
		this.contentRepositoryId = contentRepositoryId;
	}

	/**
	 * Get the id of the default upload folder for files
	 * @return id of the default upload folder for files
	 */
	public Integer getDefaultFileFolderId() {
		return defaultFileFolderId;
	}

	/**
	 * Set the id of the default upload folder for files
	 * @param defaultFileFolderId id of the default upload folder for files
	 */
	public void setDefaultFileFolderId(Integer defaultFileFolderId) {
		this.defaultFileFolderId = defaultFileFolderId;
	}

	/**
	 * Get the id of the default upload folder for images
	 * @return id of the default upload folder for images
	 */
	public Integer getDefaultImageFolderId() {
		return defaultImageFolderId;
	}

	/**
	 * Set the id of the default upload folder for images
	 * @param defaultImageFolderId id of the default upload folder for images
	 */
	public void setDefaultImageFolderId(Integer defaultImageFolderId) {
		this.defaultImageFolderId = defaultImageFolderId;
	}

	/**
	 * Get the way the language code goes into page URLs
	 * @return way the language code goes into page URLs
	 */
	public PageLanguageCode getPageLanguageCode() {
		return pageLanguageCode;
	}

	/**
	 * Set the way the language code goes into page URLs
	 * @param pageLanguageCode way the language code goes into page URLs
	 */
	public void setPageLanguageCode(PageLanguageCode pageLanguageCode) {
		this.pageLanguageCode = pageLanguageCode;
	}

	/**
	 * Get the flag whether page filenames omit the extension
	 * @return flag whether page filenames omit the extension
	 */
	public Boolean getOmitPageExtension() {
		return omitPageExtension;
	}

	/**
	 * Set the flag whether page filenames omit the extension
	 * @param omitPageExtension flag whether page filenames omit the extension
	 */
	public void setOmitPageExtension(Boolean omitPageExtension) {
		this.omitPageExtension = omitPageExtension;
	}

	/**
	 * Get the way URLs to pages are rendered
	 * @return way URLs to pages are rendered
	 */
	public Integer getUrlRenderWayPages() {
		return urlRenderWayPages;
	}

	/**
	 * Set the way URLs to pages are rendered
	 * @param urlRenderWayPages way URLs to pages are rendered
	 */
	public void setUrlRenderWayPages(Integer urlRenderWayPages) {
		this.urlRenderWayPages = urlRenderWayPages;
	}

	/**
	 * Get the way URLs to files are rendered
	 * @return way URLs to files are rendered
	 */
	public Integer getUrlRenderWayFiles() {
		return urlRenderWayFiles;
	}

	/**
	 * Set the way URLs to files are rendered
	 * @param urlRenderWayFiles way URLs to files are rendered
	 */
	public void setUrlRenderWayFiles(Integer urlRenderWayFiles) {
		this.urlRenderWayFiles = urlRenderWayFiles;
	}

	/**
	 * Get the version of the editor
	 * @return version of the editor
	 */
	public Integer getEditorVersion() {
		return editorVersion;
	}

	/**
	 * Set the version of the editor
	 * @param editorVersion version of the editor
	 */
	public void setEditorVersion(Integer editorVersion) {
		this.editorVersion = editorVersion;
	}

	/**
	 * Get the id of the node this channel inherits from
	 * @return id of the node this channel inherits from
	 */
	public Integer getInheritedFromId() {
		return inheritedFromId;
	}

	/**
	 * Set the id of the node this channel inherits from
	 * @param inheritedFromId id of the node this channel inherits from
	 */
	public void setInheritedFromId(Integer inheritedFromId) {
		this.inheritedFromId = inheritedFromId;
	}

	/**
	 * Get the id of the master node
	 * @return id of the master node
	 */
	public Integer getMasterNodeId() {
		return masterNodeId;
	}

	/**
	 * Set the id of the master node
	 * @param masterNodeId id of the master node
	 */
	public void setMasterNodeId(Integer masterNodeId) {
		this.masterNodeId = masterNodeId;
	}

	/**
	 * Get the ids of the languages of the node
	 * @return ids of the languages of the node
	 */
	public List<Integer> getLanguagesId() {
		return languagesId;
	}

	/**
	 * Set the ids of the languages of the node
	 * @param languagesId ids of the languages of the node
	 */
	public void setLanguagesId(List<Integer> languagesId) {
		this.languagesId = languagesId;
	}
}
