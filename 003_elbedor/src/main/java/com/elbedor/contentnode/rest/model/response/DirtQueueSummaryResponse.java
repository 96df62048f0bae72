package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.DirtQueueSummaryEntry;

/**
 * Summary of the dirt queue: number of entries per action label
 */
public class DirtQueueSummaryResponse extends AbstractListResponse<DirtQueueSummaryEntry> {
	private static final long serialVersionUID = 814603500L;

	/**
	 * Create an empty summary
	 */
	public DirtQueueSummaryResponse() {
	}
}
