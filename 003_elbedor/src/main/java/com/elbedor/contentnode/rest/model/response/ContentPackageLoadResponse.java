package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.staging.StagedContentPackage;

/**
 * Response holding one content package
 */
public class ContentPackageLoadResponse extends GenericResponse {
	private static final long serialVersionUID = 3064961590L;

	private StagedContentPackage contentPackage;

	/**
	 * Get the content package
	 * @return content package
	 */
	public StagedContentPackage getContentPackage() {
		return contentPackage;
	}

	/**
	 * Set the content package
	 * @param contentPackage content package
	 */
	public void setContentPackage(StagedContentPackage contentPackage) {
		this.contentPackage = contentPackage;
	}
}
