package com.elbedor.contentnode.rest.model.request;

import com.elbedor.contentnode.rest.model.Page;
import java.io.Serializable;

/**
 * Request to render the preview of a (possibly unsaved) page
 */
public class PagePreviewRequest implements Serializable {
	private static final long serialVersionUID = 4181896527L;

	private Page page;

	private Integer nodeId;

	/**
	 * Get the page
	 * @return page
	 */
	public Page getPage() {
		return page;
	}

	/**
	 * Set the page
	 * @param page page
	 */
	public void setPage(Page page) {
		this.page = page;
	}

	/**
	 * Get the id of the node (channel)
	 * @return id of the node (channel)
	 */
	public Integer getNodeId() {
		return nodeId;
	}

	/**
	 * Set the id of the node (channel)
	 * @param nodeId id of the node (channel)
	 */
	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}
}
