package com.elbedor.contentnode.job;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Localizes a page in a channel (in the current transaction), optionally with its language variants
 */
public class LocalizePageCallable implements Callable<GenericResponse> {

	/**
	 * Page id
	 */
	protected int pageId;

	/**
	 * Channel id
	 */
	protected int channelId;

	/**
	 * True to localize the language variants of the page too
	 */
	protected boolean withLanguageVariants;

	/**
	 * Create an instance
	 * @param pageId page id
	 * @param channelId channel id
	 * @param withLanguageVariants true to localize the language variants too
	 */
	public LocalizePageCallable(int pageId, int channelId, boolean withLanguageVariants) {
		this.pageId = pageId;
		this.channelId = channelId;
		this.withLanguageVariants = withLanguageVariants;
	}

	@Override
	public GenericResponse call() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.getObject(Page.class, pageId);
		Node channel = t.getObject(Node.class, channelId);
		if (page == null) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.NOTFOUND, "Page " + pageId + " does not exist"));
		}
		if (channel == null || !channel.isChannel()) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.INVALIDDATA, "Node " + channelId + " is no channel"));
		}
		List<Page> pages = new ArrayList<>();
		pages.add(page);
		if (withLanguageVariants) {
			for (Page variant : page.getLanguageVariants(false)) {
				if (!variant.getId().equals(page.getId())) {
					pages.add(variant);
				}
			}
		}
		for (Page p : pages) {
			LocalizeJob.localize(p, channel);
		}
		return new GenericResponse(null, ResponseInfo.ok("Localized page " + pageId));
	}
}
