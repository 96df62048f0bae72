package com.elbedor.portalnode.genericmodules.plugins.form;

import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * The request and response a form is rendered for.
 */
public class RenderStyle {
	private RenderRequest renderRequest;

	private RenderResponse renderResponse;

	/**
	 * Create an instance
	 * @param renderRequest render request
	 * @param renderResponse render response
	 */
	public RenderStyle(RenderRequest renderRequest, RenderResponse renderResponse) {
		this.renderRequest = renderRequest;
		this.renderResponse = renderResponse;
	}

	public RenderRequest getRenderRequest() {
		return renderRequest;
	}

	public RenderResponse getRenderResponse() {
		return renderResponse;
	}
}
