package com.elbedor.contentnode.publish;

import com.elbedor.lib.render.RenderResult;

/**
 * Information about a publish run, collected while it runs
 */
public class SimplePublishInfo implements PublishInfo {

	/**
	 * Render result of the run
	 */
	protected RenderResult renderResult;

	/**
	 * Number of written pages
	 */
	protected int publishedPages;

	/**
	 * Number of pages still to write
	 */
	protected int remainingPages;

	/**
	 * Create an instance
	 * @param renderResult render result of the run
	 */
	public SimplePublishInfo(RenderResult renderResult) {
		this.renderResult = renderResult;
	}

	@Override
	public int getReturnCode() {
		return RenderResult.RETURN_ERROR.equals(renderResult.getReturnCode()) ? RETURN_CODE_ERROR : RETURN_CODE_SUCCESS;
	}

	@Override
	public RenderResult getRenderResult() {
		return renderResult;
	}

	@Override
	public synchronized int getPublishedPages() {
		return publishedPages;
	}

	/**
	 * Count a written page
	 */
	public synchronized void pagePublished() {
		publishedPages++;
		if (remainingPages > 0) {
			remainingPages--;
		}
	}

	/**
	 * Set the number of pages still to write
	 * @param remainingPages number of pages
	 */
	public synchronized void setRemainingPages(int remainingPages) {
		this.remainingPages = remainingPages;
	}

	/**
	 * Get the number of pages still to write
	 * @return number of pages
	 */
	public synchronized int getRemainingPages() {
		return remainingPages;
	}
}
