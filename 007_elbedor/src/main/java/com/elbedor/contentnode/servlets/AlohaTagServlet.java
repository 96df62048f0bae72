/*
 * Renders a template fragment in the context of a page and returns JSON holding the rendered
 * content plus the editables and blocks collected in the RenderResult. A proxyprefix parameter
 * that passes validation is prepended to the stag and portletapp prefix preferences for the
 * request, and the outer finally unsets both properties again. The page must exist and pass the
 * permission handler's view check, and the links parameter chooses between dynamic backend URLs
 * and static frontend URLs.
 */
package com.elbedor.contentnode.servlets;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.aloha.AlohaRenderer;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.url.DynamicUrlFactory;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.render.RenderResult;
import com.elbedor.contentnode.render.RenderType;
import com.elbedor.contentnode.render.RendererFactory;
import com.elbedor.contentnode.render.TemplateRenderer;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class AlohaTagServlet extends ContentNodeUserServlet {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 2446685420176165040L;

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response, ContentNodeFactory factory,
			Transaction t) throws ServletException, IOException {
		NodePreferences nodePreferences = t.getNodeConfig().getDefaultPreferences();

		boolean prefixSet = false;
		String prefix = ObjectTransformer.getString(request.getParameter("proxyprefix"), null);
		// The prefix must be one or more slash-led segments of word characters, dot, tilde,
		// percent or hyphen, with an optional trailing slash: /proxy/cms passes, while //host or a
		// value without a leading slash is rejected and the preferences stay untouched.
		if (!StringUtils.isEmpty(prefix) && prefix.matches("(/[\\w.~%-]+)+/?")) {
			prefixSet = true;
			// Each property becomes the prefix followed by its current value, e.g. /p with a stag
			// prefix of /x gives /p/x.
			nodePreferences.setProperty("contentnode.global.config.stag_prefix",
					prefix + nodePreferences.getProperty("contentnode.global.config.stag_prefix"));
			nodePreferences.setProperty("contentnode.global.config.portletapp_prefix",
					prefix + nodePreferences.getProperty("contentnode.global.config.portletapp_prefix"));
		}

		boolean backendUrls = true;
		// Only the exact value frontend switches to frontend links; an absent or any other value
		// keeps backend URLs.
		if ("frontend".equals(ObjectTransformer.getString(request.getParameter("links"), null))) {
			backendUrls = false;
		}

		try {
			PrintWriter writer = response.getWriter();
			// A missing or non-numeric realid, or a missing template, ends the request with a bare
			// 404 status and no body.
			Integer pageId = ObjectTransformer.getInteger(request.getParameter("realid"), null);
			if (pageId == null) {
				response.setStatus(404);
				return;
			}
			String template = ObjectTransformer.getString(request.getParameter("template"), null);
			if (template == null) {
				response.setStatus(404);
				return;
			}
			String real = request.getParameter("real");
			// real=view selects render mode 9; any other value, including an absent parameter,
			// selects 8.
			int renderMode = 9;
			if (!"view".equals(real)) {
				renderMode = 8;
			}

			Page page = null;
			try {
				page = t.getObject(Page.class, pageId);
				if (page == null) {
					response.setStatus(404);
					return;
				}

				// The content type is set from the template's markup language before the
				// permission check, so it is already set when the request is halted for missing
				// permission.
				response.setContentType(page.getTemplate().getMarkupLanguage().getContentType());

				if (!t.getPermHandler().canView(page)) {
					halt("You don't have the permission to view this page.", response);
					return;
				}
			} catch (NodeException e) {
				halt("Could not load the page, probably you have provided an invalid pageId.", response);
				logger.error("Could not load Page with id { " + pageId + " }", e);
				return;
			}

			try {
				NodePreferences preferences = NodeConfigRuntimeConfiguration.getPreferences();
				RenderType renderType = RenderType.getDefaultRenderType(preferences, renderMode, t.getSessionId(), 0);
				if (backendUrls) {
					renderType.setRenderUrlFactory(new DynamicUrlFactory(t.getSessionId()));
					renderType.setParameter("aloha_links", "backend");
				} else {
					renderType.setRenderUrlFactory(new StaticUrlFactory(16, 16, null));
					renderType.setParameter("aloha_links", "frontend");
				}
				// Script includes are switched off and the aloha renderer is added before the
				// render type is installed on the transaction.
				renderType.setParameter("add_script_includes", Boolean.FALSE);

				renderType.addRenderer("aloha");
				renderType.setParameter("language", page.getLanguage());
				t.setRenderType(renderType);

				RenderResult renderResult = new RenderResult();
				TemplateRenderer renderer = RendererFactory.getRenderer(renderType.getDefaultRenderer());

				String renderedTag;

				// The page becomes the render context for the template and is popped in finally,
				// so the render type's stack stays balanced even when rendering throws.
				renderType.push(page);

				try {
					renderedTag = renderer.render(renderResult, template);
				} finally {
					renderType.pop();
				}

				ObjectMapper mapper = new ObjectMapper();
				StringWriter sw = new StringWriter();
				try {
					JsonGenerator jg = new JsonFactory().createJsonGenerator(sw);
					jg.useDefaultPrettyPrinter();
					ObjectNode responseObject = mapper.createObjectNode();
					responseObject.put("content", renderedTag);

					ArrayNode editablesNode = mapper.createArrayNode();
					// Editables and blocks are read from the RenderResult that the render call
					// filled, so this must run after rendering.
					List editables = AlohaRenderer.getEditables(renderResult, mapper);
					for (Object node : editables) {
						editablesNode.add((JsonNode) node);
					}
					responseObject.put("editables", editablesNode);

					ArrayNode blocksNode = mapper.createArrayNode();
					List blocks = AlohaRenderer.getBlocks(renderResult, mapper);
					for (Object node : blocks) {
						blocksNode.add((JsonNode) node);
					}
					responseObject.put("blocks", blocksNode);
					// The JSON is pretty-printed into a StringWriter and written to the response
					// in one piece; any failure here is wrapped in a NodeException, which the
					// outer catch turns into a halt with a generic message.
					mapper.writeValue(jg, responseObject);
					writer.write(sw.toString());

					writer.close();
				} catch (Exception e) {
					throw new NodeException("Error while writing aloha settings", e);
				}
			} catch (Exception e) {
				halt("Error while rendering page", response);
				logger.error("Error while rendering template", e);
				return;
			}
		} finally {
			// Runs only when a prefix was applied; both properties are removed rather than set
			// back to the values they had before the request.
			if (prefixSet) {
				nodePreferences.unsetProperty("contentnode.global.config.stag_prefix");
				nodePreferences.unsetProperty("contentnode.global.config.portletapp_prefix");
			}
		}
	}
}
