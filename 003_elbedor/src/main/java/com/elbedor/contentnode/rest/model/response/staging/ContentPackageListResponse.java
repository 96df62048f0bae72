/*
 * Holds a list of staged content packages as a response, with item storage and accessors inherited
 * from the generic list response.
 */
package com.elbedor.contentnode.rest.model.response.staging;

import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.model.staging.StagedContentPackage;

/**
 * List of content packages
 */
public class ContentPackageListResponse extends AbstractListResponse<StagedContentPackage> {
	/**
	 * Java serialization checks this value, so changing it breaks reading previously serialized
	 * instances.
	 */
	private static final long serialVersionUID = 2209892424L;

	/**
	 * Create an empty list
	 */
	public ContentPackageListResponse() {
	}
}
