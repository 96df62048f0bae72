package com.elbedor.contentnode.rest.model.linkchecker;

import java.io.Serializable;
import java.util.List;

/**
 * Request to set the status of links
 */
public class UpdateExternalLinkStatusRequest implements Serializable {
	private static final long serialVersionUID = 519969912225293595L;

	private List<ExternalLink> items;

	/**
	 * Get the links with their new status
	 * @return links with their new status
	 */
	public List<ExternalLink> getItems() {
		return items;
	}

	/**
	 * Set the links with their new status
	 * @param items links with their new status
	 * @return fluent API
	 */
	public UpdateExternalLinkStatusRequest setItems(List<ExternalLink> items) {
		this.items = items;
		return this;
	}

}
