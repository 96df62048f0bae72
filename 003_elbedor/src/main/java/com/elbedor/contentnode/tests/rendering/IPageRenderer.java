package com.elbedor.contentnode.tests.rendering;

import com.elbedor.contentnode.object.Page;

/**
 * Renders one page for a given node id and publish type.
 */
public interface IPageRenderer {
	/**
	 * Render the given page in the given mode
	 * @param page
	 * @param nodeId
	 * @param publishType
	 * @return
	 */
	public String renderPage(Page page, int nodeId, int publishType);
}
