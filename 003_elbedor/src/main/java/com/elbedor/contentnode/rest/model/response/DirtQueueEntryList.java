package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.DirtQueueEntry;

/**
 * List of dirt queue entries
 */
public class DirtQueueEntryList extends AbstractListResponse<DirtQueueEntry> {
	private static final long serialVersionUID = 3343663121L;

	/**
	 * Create an empty list
	 */
	public DirtQueueEntryList() {
	}
}
