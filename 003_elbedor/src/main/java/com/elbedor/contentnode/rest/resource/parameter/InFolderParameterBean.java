package com.elbedor.contentnode.rest.resource.parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for lists of objects in a folder
 */
public class InFolderParameterBean {
	/**
	 * Id of the folder (local or global)
	 */
	@QueryParam("folderId")
	public String folderId;

	/**
	 * True to list the objects of the subfolders too
	 */
	@QueryParam("recursive")
	@DefaultValue("false")
	public boolean recursive = false;

	/**
	 * Name of a content package: the staging status of the listed objects in it is added to the response
	 */
	@QueryParam("package")
	public String stagingPackageName;

	/**
	 * Set the folder id
	 * @param folderId folder id (local or global)
	 * @return fluent API
	 */
	public InFolderParameterBean setFolderId(String folderId) {
		this.folderId = folderId;
		return this;
	}

	/**
	 * Set the recursive flag
	 * @param recursive true to list the objects of the subfolders too
	 * @return fluent API
	 */
	public InFolderParameterBean setRecursive(boolean recursive) {
		this.recursive = recursive;
		return this;
	}

	/**
	 * Set the content package name
	 * @param stagingPackageName name of the content package
	 * @return fluent API
	 */
	public InFolderParameterBean setStagingPackageName(String stagingPackageName) {
		this.stagingPackageName = stagingPackageName;
		return this;
	}
}
