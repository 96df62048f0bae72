/*
 * Specializes AbstractListResponse with ExternalLink as its type argument and adds no members of
 * its own.
 */
package com.elbedor.contentnode.rest.model.linkchecker;

import com.elbedor.contentnode.rest.model.response.AbstractListResponse;

/**
 * List of external links
 */
public class ExternalLinkList extends AbstractListResponse<ExternalLink> {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -2950186389436853106L;
}
