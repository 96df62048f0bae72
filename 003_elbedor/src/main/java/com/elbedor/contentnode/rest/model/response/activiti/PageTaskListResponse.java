package com.elbedor.contentnode.rest.model.response.activiti;

import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import java.util.List;

/**
 * Response with the pages assigned to a task
 */
public class PageTaskListResponse extends GenericResponse {
	private static final long serialVersionUID = -7207335935400553208L;

	private List<Page> pages;

	/**
	 * Create an empty response
	 */
	public PageTaskListResponse() {
	}

	/**
	 * Create a response
	 * @param message message, may be null
	 * @param responseInfo response info
	 */
	public PageTaskListResponse(Message message, ResponseInfo responseInfo) {
		super(message, responseInfo);
	}

	/**
	 * Get the pages
	 * @return pages
	 */
	public List<Page> getPages() {
		return pages;
	}

	/**
	 * Set the pages
	 * @param pages pages
	 */
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}
}
