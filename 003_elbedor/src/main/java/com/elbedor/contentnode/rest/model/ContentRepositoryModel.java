package com.elbedor.contentnode.rest.model;

import java.io.Serializable;

/**
 * REST model of a content repository
 */
public class ContentRepositoryModel implements Serializable {
	private static final long serialVersionUID = 2382213817L;

	private Integer id;

	private String globalId;

	private String name;

	private Type crType;

	private String url;

	private String username;

	private boolean instantPublishing;

	private boolean languageInformation;

	private boolean permissionInformation;

	private String basepath;

	private Status checkStatus;

	private String checkResult;

	/**
	 * Types of content repositories
	 */
	public static enum Type {
		cr, mccr, mesh
	}

	/**
	 * Check status
	 */
	public static enum Status {
		unchecked, ok, error, queued, running
	}

	/**
	 * Get the id of the content repository
	 * @return id of the content repository
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the id of the content repository
	 * @param id id of the content repository
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Get the global id of the content repository
	 * @return global id of the content repository
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * Set the global id of the content repository
	 * @param globalId global id of the content repository
	 */
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}

	/**
	 * Get the name of the content repository
	 * @return name of the content repository
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the content repository
	 * @param name name of the content repository
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the type of the content repository
	 * @return type of the content repository
	 */
	public Type getCrType() {
		return crType;
	}

	/**
	 * Set the type of the content repository
	 * @param crType type of the content repository
	 */
	public void setCrType(Type crType) {
		this.crType = crType;
	}

	/**
	 * Get the url of the database
	 * @return url of the database
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set the url of the database
	 * @param url url of the database
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Get the database user
	 * @return database user
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Set the database user
	 * @param username database user
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Get the flag for instant publishing
	 * @return flag for instant publishing
	 */
	public boolean isInstantPublishing() {
		return instantPublishing;
	}

	/**
	 * Set the flag for instant publishing
	 * @param instantPublishing flag for instant publishing
	 */
	public void setInstantPublishing(boolean instantPublishing) {
		this.instantPublishing = instantPublishing;
	}

	/**
	 * Get the flag for publishing language information
	 * @return flag for publishing language information
	 */
	public boolean isLanguageInformation() {
		return languageInformation;
	}

	/**
	 * Set the flag for publishing language information
	 * @param languageInformation flag for publishing language information
	 */
	public void setLanguageInformation(boolean languageInformation) {
		this.languageInformation = languageInformation;
	}

	/**
	 * Get the flag for publishing permission information
	 * @return flag for publishing permission information
	 */
	public boolean isPermissionInformation() {
		return permissionInformation;
	}

	/**
	 * Set the flag for publishing permission information
	 * @param permissionInformation flag for publishing permission information
	 */
	public void setPermissionInformation(boolean permissionInformation) {
		this.permissionInformation = permissionInformation;
	}

	/**
	 * Get the base path of the filesystem attributes
	 * @return base path of the filesystem attributes
	 */
	public String getBasepath() {
		return basepath;
	}

	/**
	 * Set the base path of the filesystem attributes
	 * @param basepath base path of the filesystem attributes
	 */
	public void setBasepath(String basepath) {
		this.basepath = basepath;
	}

	/**
	 * Get the status of the last check
	 * @return status of the last check
	 */
	public Status getCheckStatus() {
		return checkStatus;
	}

	/**
	 * Set the status of the last check
	 * @param checkStatus status of the last check
	 */
	public void setCheckStatus(Status checkStatus) {
		this.checkStatus = checkStatus;
	}

	/**
	 * Get the result of the last check
	 * @return result of the last check
	 */
	public String getCheckResult() {
		return checkResult;
	}

	/**
	 * Set the result of the last check
	 * @param checkResult result of the last check
	 */
	public void setCheckResult(String checkResult) {
		this.checkResult = checkResult;
	}
}
