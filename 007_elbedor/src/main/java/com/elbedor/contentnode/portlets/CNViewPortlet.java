package com.elbedor.contentnode.portlets;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.portalnode.action.PluggableActionInvoker;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.portalnode.genericmodules.ViewPortlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.Cookie;

/**
 * Extended ViewPortlet that picks up the GCN_SESSION_SECRET cookie.
 * When loading the content frame from the source url, this cookie is sent as header.
 */
public class CNViewPortlet extends ViewPortlet {

	/**
	 * The name of the session secret cookie
	 */
	public final static String SESSION_SECRET_COOKIE = "GCN_SESSION_SECRET";

	/**
	 * Create an instance of the portlet
	 * @param baseModuleID portlet module id
	 * @throws PortletException
	 */
	public CNViewPortlet(String baseModuleID) throws PortletException {
		super(baseModuleID);
	}

	/* (non-Javadoc)
	 * @see com.elbedor.portalnode.genericmodules.ViewPortlet#afterProcessPluginAction(java.lang.String, javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	@Override
	public void afterProcessPluginAction(String pluginId,
			ActionRequest actionRequest, ActionResponse actionResponse) {
		super.afterProcessPluginAction(pluginId, actionRequest, actionResponse);

		// update the stored SID
		updateSID(actionRequest);
	}

	/**
	 * Update the sid
	 * @param request portlet or action request
	 */
	protected void updateSID(PortletRequest request) {
		// check the "sid" request parameter that may be handed over from the action
		String sid = request.getParameter("sid");

		if (!StringUtils.isEmpty(sid)) {
			request.getPortletSession().setAttribute("sid", sid, PortletSession.APPLICATION_SCOPE);
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.portalnode.genericmodules.ViewPortlet#doView(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	@Override
	protected void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
		ElbedorPortletContext context = (ElbedorPortletContext) getPortletContext();
		String theDo = context.getStringModuleParameter("do");
		String gcnSessionSecret = getGCNSessionSecret(renderRequest);

		// update the sid
		updateSID(renderRequest);

		// get the sid
		String sid = ObjectTransformer.getString(renderRequest.getPortletSession().getAttribute("sid", PortletSession.APPLICATION_SCOPE), null);

		// get the url for CN internal requests
		String internalGCNUrl;
		try {
			internalGCNUrl = ObjectTransformer.getString(context.getPortalResolver().resolve("portal.properties.contentnode_url_internal", false), null);
		} catch (UnknownPropertyException e) {
			throw new PortletException("Error while rendering " + this, e);
		}

		if (StringUtils.isEmpty(internalGCNUrl)) {
			throw new PortletException("Error while rendering portlet: contentnode_url_internal is empty");
		}

		// create the do url
		String doURL = internalGCNUrl + "?do=" + theDo + "&sid=" + sid + "&clip=1";
		String renderedView = renderPlugin("viewplugin", renderRequest, renderResponse);

		// call the generic io action
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();

		request.setParameter("url", doURL);
		if (gcnSessionSecret != null) {
			request.setParameter("headers", getHeadersMap(gcnSessionSecret));
		}

		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();
		String contentFrame = null;

		if (PluggableActionInvoker.invokeAction("URLLoaderAction", request,
				response)) {
			contentFrame = ObjectTransformer.getString(response.getParameter("content"), null);
		}
		logger.debug(contentFrame);
		if (contentFrame != null && contentFrame.indexOf("$content") >= 0) {
			logger.debug("Rendering into contentFrame");

			// Process the contentFrame using the template processor
			TemplateProcessor proc = getElbedorPortletContext().getTemplateProcessor(this, getPortletConfig(),
					renderRequest, renderResponse);

			try {
				proc.put("content", renderedView);
				renderResponse.getWriter().print(proc.getOutputForSource(contentFrame, this));
			} catch (Exception e) {
				throw new PortletException("Error while clipping portlet", e);
			}
		} else {
			logger.debug("Rendering directly to the output");
			renderResponse.getWriter().print(renderedView);
		}
	}

	/**
	 * Extract the session secret cookie value from the given request.
	 * @param request request
	 * @return cookie value or null.
	 */
	protected String getGCNSessionSecret(RenderRequest request) {
		Cookie[] cookies = request.getCookies();

		// the request may carry no cookies at all
		if (cookies == null) {
			return null;
		}

		for (Cookie cookie: cookies) {
			if (SESSION_SECRET_COOKIE.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}

		return null;
	}

	/**
	 * Get a map of headers with the given session secret
	 * @param sessionSecret session secret
	 * @return map of headers
	 */
	protected Map<String, String> getHeadersMap(String sessionSecret) {
		Map<String, String> headersMap = new HashMap<String, String>(1);

		headersMap.put("Cookie", SESSION_SECRET_COOKIE + "=" + sessionSecret);
		return headersMap;
	}
}
