package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.ContentRepositoryModel;

/**
 * Response holding one content repository
 */
public class ContentRepositoryResponse extends GenericResponse {
	private static final long serialVersionUID = 2070552825L;

	private ContentRepositoryModel contentRepository;

	/**
	 * Get the content repository
	 * @return content repository
	 */
	public ContentRepositoryModel getContentRepository() {
		return contentRepository;
	}

	/**
	 * Set the content repository
	 * @param contentRepository content repository
	 */
	public void setContentRepository(ContentRepositoryModel contentRepository) {
		this.contentRepository = contentRepository;
	}
}
